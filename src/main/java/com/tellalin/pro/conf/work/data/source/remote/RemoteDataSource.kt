/*
 * Scans for Bluetooth LE devices with the system scanner. Init takes the scanner from the
 * BluetoothManager and builds low-latency settings with an empty filter list. Starting wraps the
 * caller's callback in a new DeviceScanCallback and starts a scan, and stopping stops the scan
 * tied to that stored callback. Both steps are skipped when the default adapter is missing or
 * disabled, and nothing happens if the scanner is null.
 */
package com.tellalin.pro.conf.work.data.source.remote

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log
import com.tellalin.pro.conf.work.appendLog
import com.tellalin.pro.conf.work.data.source.DevicesDataSource

open class RemoteDataSource internal constructor(val context: Context) : DevicesDataSource {

    private var bleScanner: BluetoothLeScanner?
    private val filters: MutableList<ScanFilter>
    private val settings: ScanSettings

    private var deviceScanCallback: DeviceScanCallback? = null

    override fun startScanningDevices(callback: DevicesDataSource.ScanDevicesCallback) {
        Log.d(TAG, "startScanningDevices()")
        appendLog(context, TAG, "startScanningDevices()")
        startScanDevices(callback)
    }

    override fun stopScanningDevices() {
        Log.d(TAG, "stopScanningDevices()")
        appendLog(context, TAG, "stopScanningDevices()")
        stopScanDevices()
    }

    private fun startScanDevices(callback: DevicesDataSource.ScanDevicesCallback) {
        Log.d(TAG, "startScanDevices()")
        appendLog(context, TAG, "startScanDevices()")
        // It is stored so stopScanDevices can pass the same instance to stopScan, which identifies
        // the scan by its callback.
        deviceScanCallback = DeviceScanCallback(context, callback)
        if (BluetoothAdapter.getDefaultAdapter()?.isEnabled == true) {
            bleScanner?.startScan(filters, settings, deviceScanCallback)
        }
    }

    private fun stopScanDevices() {
        if (BluetoothAdapter.getDefaultAdapter()?.isEnabled == true && deviceScanCallback != null) {
            Log.d(TAG, "stopScanDevices()")
            appendLog(context, TAG, "stopScanDevices()")
            bleScanner?.stopScan(deviceScanCallback)
        }
    }

    companion object {
        private const val TAG = "RemoteDataSource"
    }

    init {
        settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
        // An empty list places no filter on results, so DeviceScanCallback itself drops devices
        // without the expected manufacturer id.
        filters = ArrayList()
        Log.d(TAG, "init()")
        appendLog(context, TAG, "init()")
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter
        bleScanner = adapter?.bluetoothLeScanner
    }
}
