/*
 * Declares methods to connect to a device address with a ConnectionCallback, write bytes, read or
 * subscribe to characteristics named by UUID string, and disconnect and close the link, while
 * connection and data events are reported back through the callback, keyed by MAC address.
 */
package com.tellalin.pro.conf.work.data.source

/**
 *  An interface representation of device communication methods
 */
interface DeviceCommunication {
    fun connect(address: String, callback: ConnectionCallback): Boolean
    fun writeValue(valueByteArray: ByteArray)
    fun readCustomCharacteristic(uuid: String)
    fun subscribeCustomCharacteristic(uuid: String)
    fun disconnect()
    fun close()

    /**
     *  An interface with methods to run when device connection changes
     */
    interface ConnectionCallback {
        fun onDeviceConnected(macAddress: String)
        fun onDeviceConnecting(macAddress: String)
        fun onDeviceDisconnected(macAddress: String)
        fun onDeviceDisconnecting(macAddress: String)
        fun onConnectionError(macAddress: String)
        fun onSubscribeFail(macAddress: String)
        fun onSubscribeSuccess(macAddress: String)
        fun onServicesDiscovered(macAddress: String, uuid: String)
        // Unlike the other callbacks, the address and uuid may be null here.
        fun onCharacteristicDataAvailable(
            macAddress: String?,
            valueByteArray: ByteArray,
            uuid: String?
        )
    }
}
