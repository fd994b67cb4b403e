/*
 * Holds one snapshot of a device connection: a state plus the device it concerns, generic over the
 * device type. Every transition method sets both fields and returns the same instance, so a caller
 * can build a snapshot in one expression, as ConnectionLiveData does. A new instance is
 * NOT_CONNECTED with no device until a transition runs.
 */
package com.tellalin.pro.conf.work.model

import com.tellalin.pro.conf.work.constants.ConnectionState

class ConnectionData<T> {

    /**
     * Writable only through the transition methods below.
     */
    var state: ConnectionState = ConnectionState.NOT_CONNECTED
        private set

    var connectedDevice: T? = null
        private set

    fun connecting(data: T): ConnectionData<T> {
        state = ConnectionState.CONNECTING
        connectedDevice = data
        return this
    }

    fun connected(data: T): ConnectionData<T> {
        state = ConnectionState.CONNECTED
        connectedDevice = data
        return this
    }

    fun dataDownloading(data: T): ConnectionData<T> {
        state = ConnectionState.DATA_DOWNLOADING
        connectedDevice = data
        return this
    }

    fun dataDownloaded(data: T): ConnectionData<T> {
        state = ConnectionState.DATA_DOWNLOADED
        connectedDevice = data
        return this
    }

    fun disconnecting(data: T): ConnectionData<T> {
        state = ConnectionState.DISCONNECTING
        connectedDevice = data
        return this
    }

    fun disconnected(data: T): ConnectionData<T> {
        state = ConnectionState.DISCONNECTED
        connectedDevice = data
        return this
    }

    fun error(data: T): ConnectionData<T> {
        state = ConnectionState.CONNECTION_ERROR
        connectedDevice = data
        return this
    }
}
