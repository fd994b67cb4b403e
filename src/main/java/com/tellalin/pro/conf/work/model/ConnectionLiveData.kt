/*
 * Publishes connection snapshots. Each post method builds a fresh ConnectionData, applies one
 * transition with the given device and hands it to postValue, so no two posts share a mutated
 * instance.
 */
package com.tellalin.pro.conf.work.model

class ConnectionLiveData<T> : SingleLiveEvent<ConnectionData<T>>() {

    fun postConnecting(data: T) = postValue(ConnectionData<T>().connecting(data))

    fun postConnected(data: T) = postValue(ConnectionData<T>().connected(data))

    fun postDataDownloading(data: T) = postValue(ConnectionData<T>().dataDownloading(data))

    fun postDataDownloaded(data: T) = postValue(ConnectionData<T>().dataDownloaded(data))

    fun postDisconnecting(data: T) = postValue(ConnectionData<T>().disconnecting(data))

    fun postDisconnected(data: T) = postValue(ConnectionData<T>().disconnected(data))

    fun postError(data: T) = postValue(ConnectionData<T>().error(data))
}
