/*
 * Publishes scan events, each on a fresh ScanData, so fields a transition leaves alone keep their
 * defaults; a timeout or auto-connect post carries a null devicesMap.
 */
package com.tellalin.pro.conf.work.model

class ScanLiveData<T> : SingleLiveEvent<ScanData<T>>() {

    fun postScanningStarted() = postValue(ScanData<T>().scanningStarted())
    fun postDeviceFound(data: T) = postValue(ScanData<T>().deviceFound(data))
    fun postScanningStopped() = postValue(ScanData<T>().scanningStopped())
    fun postTimeout() = postValue(ScanData<T>().timeout())
    fun postError() = postValue(ScanData<T>().error())
    fun postAutoConnect(device: RemoteDevice) {
        postValue(ScanData<T>().deviceChirped(device))
    }
}
