/*
 * Holds one scan event: a status, an optional device collection of type T and an optional chirped
 * device. Transitions mutate and return the same instance. Start, stop and error clear devicesMap,
 * timeout and deviceChirped leave it untouched, and only deviceChirped sets chirpedDevice.
 */
package com.tellalin.pro.conf.work.model

import com.tellalin.pro.conf.work.constants.ScanStatus

class ScanData<T> {

    var chirpedDevice: RemoteDevice? = null
        private set

    var status: ScanStatus = ScanStatus.SCAN_CREATED
        private set

    var devicesMap: T? = null
        private set

    fun scanningStarted(): ScanData<T> {
        status = ScanStatus.SCAN_STARTED
        devicesMap = null
        return this
    }

    fun scanningStopped(): ScanData<T> {
        status = ScanStatus.SCAN_STOPPED
        devicesMap = null
        return this
    }

    fun deviceFound(data: T): ScanData<T> {
        status = ScanStatus.SCAN_DEVICE_FOUND
        devicesMap = data
        return this
    }

    /**
     * Records the device that chirped; devicesMap is left as it was.
     */
    fun deviceChirped(device: RemoteDevice): ScanData<T> {
        // Uses the same SCAN_DEVICE_FOUND status as deviceFound, so the status alone does not tell
        // the two apart.
        status = ScanStatus.SCAN_DEVICE_FOUND
        chirpedDevice = device
        return this
    }

    fun timeout(): ScanData<T> {
        status = ScanStatus.SCAN_TIMEOUT
        return this
    }
    fun error(): ScanData<T> {
        status = ScanStatus.SCAN_ERROR
        devicesMap = null
        return this
    }
}
