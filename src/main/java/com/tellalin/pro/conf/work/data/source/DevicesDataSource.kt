package com.tellalin.pro.conf.work.data.source

import com.tellalin.pro.conf.work.model.RemoteDevice

/**
 *  Interface definition for a source that scans for remote devices
 */
interface DevicesDataSource {
    /**
     * Results arrive through the callback, one RemoteDevice per accepted advertisement.
     */
    fun startScanningDevices(callback: ScanDevicesCallback)
    fun stopScanningDevices()

    /**
     *  An interface with methods to run when scanning results change
     */
    interface ScanDevicesCallback {

        fun onDeviceAvailable(device: RemoteDevice)
        // Receives the platform scan error code unchanged.
        fun onDeviceDiscoveryFailed(errorCode: Int)
    }
}
