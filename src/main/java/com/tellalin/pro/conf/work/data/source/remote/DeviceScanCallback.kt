package com.tellalin.pro.conf.work.data.source.remote

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log
import com.tellalin.pro.conf.work.appendLog
import com.tellalin.pro.conf.work.constants.ConnectionState
import com.tellalin.pro.conf.work.data.source.DevicesDataSource
import com.tellalin.pro.conf.work.displayPacket
import com.tellalin.pro.conf.work.model.RemoteDevice

class DeviceScanCallback internal constructor(private val context: Context, private val callback: DevicesDataSource.ScanDevicesCallback) :
    ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {

        val device = result.device
        val record = result.scanRecord
        // The record is asserted non-null. Only the first service UUID is kept, or an empty string
        // when there is none.
        val serviceUuid: String = record!!.serviceUuids?.let { if (it.size > 0) it[0].toString() else "" } ?: ""
        val manufacturerData: ArrayList<ByteArray> = getManufacturerData(record)
        if (manufacturerData.size > 0) {
            // Only the first manufacturer entry is examined. Its hex text begins with the two bytes
            // of the id, low byte first.
            val serialNumberHex = displayPacket(manufacturerData[0]).toString()
            // Implicit broadcast will contain non Bose devices, ignore them
            val prefix = serialNumberHex.substring(0, 5)
            // This is a case-sensitive match against MANUFACTURER_ID, both id bytes.
            if (prefix != MANUFACTURER_ID)
                return
            // With three characters per byte, this skips the two id bytes, which the text always
            // holds.
            val serialNumber = serialNumberHex.substring(6)
            Log.d(TAG, "serialNumber:$serialNumber")
            appendLog(context, TAG, "serialNumber:$serialNumber()")
            val remoteDevice =
                RemoteDevice(serialNumber, device.name, device.address, device.type, ConnectionState.NOT_CONNECTED, serviceUuid)

            callback.onDeviceAvailable(remoteDevice)
        }

    }

    private fun getManufacturerData(record: ScanRecord): ArrayList<ByteArray> {
        val result = arrayListOf<ByteArray>()
        // Each entry is the manufacturer id (little endian) followed by its data
        val manufacturerData = record.manufacturerSpecificData
        // An empty array yields an empty list, so the result is ignored.
        for (i in 0..manufacturerData.size() - 1) {
            val key: Int = manufacturerData.keyAt(i)
            val data: ByteArray = manufacturerData.get(key)
            val value = ByteArray(2 + data.size)
            // The id is rebuilt little endian: key 0x1234 gives bytes 0x34, then 0x12, then the
            // data.
            value[0] = (key and 0xFF).toByte()
            value[1] = ((key shr 8) and 0xFF).toByte()
            System.arraycopy(data, 0, value, 2, data.size)
            result.add(value)
        }
        return result
    }

    /**
     * Batched results are only logged and never forwarded to the callback.
     */
    override fun onBatchScanResults(results: List<ScanResult>) {

        // Log each batched result
        for (result in results) {
            Log.i(TAG, "onBatchScanResults:${result}")
            appendLog(context, TAG, "onBatchScanResults:${result}")
        }
    }

    override fun onScanFailed(errorCode: Int) {

        Log.e(TAG, "Scan Failed Error Code: $errorCode")
        appendLog(context, TAG, "Scan Failed Error Code: $errorCode")
        callback.onDeviceDiscoveryFailed(errorCode)
    }

    companion object {
        private const val TAG = "@@DeviceScanCallback"
        private const val MANUFACTURER_ID = "9E 00"
    }
}
