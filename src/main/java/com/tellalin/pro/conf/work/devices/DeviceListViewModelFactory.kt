/*
 * Builds DeviceListViewModel once and returns that same instance on every later create call. It
 * keeps the instance in a companion-object map under MODEL_KEY, so the cache outlives any single
 * factory or ViewModelStore. On a cache miss it parses the BLE API map from the application, feeds
 * it to a CommandBuilder, and passes both to the view model along with the data sources and a
 * ResponseParser. clear() tears down the cached model and empties the map, so the next create
 * builds a fresh one.
 */
package com.tellalin.pro.conf.work.devices

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tellalin.pro.conf.work.data.source.remote.BLECommunication
import com.tellalin.pro.conf.work.data.source.remote.RemoteDataSource
import com.tellalin.pro.conf.work.parseBLEApi
import com.tellalin.pro.conf.work.remotecontrol.CommandBuilder
import com.tellalin.pro.conf.work.remotecontrol.ResponseParser

class DeviceListViewModelFactory(
    val application: Application
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This is true when modelClass is DeviceListViewModel or one of its supertypes. Any other
        // class reaches the exception below.
        if (modelClass.isAssignableFrom(DeviceListViewModel::class.java)) {
            Log.d(TAG, "create()")
            if (hashMapViewModel.containsKey(MODEL_KEY)) {
                return getViewModel(MODEL_KEY) as T
            }
            // Parsing happens only on a cache miss, and the same map goes to both the command
            // builder and the view model.
            val bleApiMap = parseBLEApi(application)
            val commandBuilder = CommandBuilder(bleApiMap)
            val responseParser = ResponseParser()
            addViewModel(
                MODEL_KEY,
                DeviceListViewModel(
                    RemoteDataSource(application),
                    BLECommunication(application),
                    bleApiMap,
                    commandBuilder,
                    responseParser
                )
            )
            return getViewModel(MODEL_KEY) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }

    /*
     * Stops scanning, disconnects and closes the cached view model, then empties the cache.
     */
    fun clear() {
        // The safe cast gives null when nothing is cached. The three teardown calls are then
        // skipped, but the map is still cleared.
        val model = getViewModel(MODEL_KEY) as? DeviceListViewModel
        Log.i(TAG, "Calling stopScanning(),disconnect() and close() from DeviceListViewModelFactory.clear()")
        model?.stopScanning()
        model?.disconnect()
        model?.close()
        hashMapViewModel.clear()
    }

    companion object {
        private const val TAG = "ListViewModelFactory"
        private const val MODEL_KEY = "DeviceListViewModel"
        /**
         * This map is shared across the whole process and is public, so any code can read or
         * replace the cached model.
         */
        val hashMapViewModel = HashMap<String, ViewModel?>()

        fun addViewModel(key: String, viewModel: ViewModel) {
            hashMapViewModel[key] = viewModel
        }

        fun getViewModel(key: String): ViewModel? {
            return hashMapViewModel[key]
        }
    }
}
