/*
 * Connects to one BLE device over LE transport and passes reads, writes and notifications on a
 * single characteristic to a DeviceCommunication.ConnectionCallback. connect() prepares the
 * adapter and registers a GattCallback. On connection, service discovery starts, and
 * onServicesDiscovered stores the matching service UUID in uuid; the later writes and read-backs
 * look the service up by that UUID. Writes pass through writeQueue one at a time. Each write
 * completion triggers a read, and the read result clears isWriting and sends the next queued
 * value. Failed connections with status ERROR_CONNECTION_NOT_ESTABLISHED are retried by calling
 * connect() again, and retryCounter, which is shared across those calls, limits the number of
 * attempts.
 */
package com.tellalin.pro.conf.work.data.source.remote

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log

import com.tellalin.pro.conf.work.appendLog
import com.tellalin.pro.conf.work.displayPacket
import com.tellalin.pro.conf.work.data.source.DeviceCommunication

import java.util.LinkedList
import java.util.UUID

/**
 * Talks to one GATT device at a time over BLE. All reads, writes and subscriptions use the bar's own
 * service found during discovery and the single characteristic in CHARACTERISTIC.
 */
class BLECommunication(private val context: Context) : DeviceCommunication {
    /**
     * Fetched from the system service on the first successful initialize() and reused afterwards;
     * the adapter below is read again from it on every initialize().
     */
    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * The live GATT connection. It is null before connect() and after close(), and every operation
     * below checks it first and returns without effect when it is null.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Set on every connect(); disconnect() reports through this field, while each GattCallback
     * keeps the callback it was built with.
     */
    private var callback: DeviceCommunication.ConnectionCallback? = null
    /**
     * Writes are queued so that only one write and its follow-up read are in flight at a time.
     * isWriting is cleared in onCharacteristicRead, so the read-back completes each queued write,
     * or at once when a write cannot be sent.
     */
    private val writeQueue = LinkedList<ByteArray>()
    /**
     * True from the moment a queued value is polled until its read-back arrives or the write fails
     * to start; while it is true, writeNextValueFromQueue sends nothing.
     */
    private var isWriting = false
    /**
     * Service UUID chosen during discovery. Writes and the read-back after each write use it, and
     * it is passed to the callback alongside every data packet.
     */
    private var uuid: String = ""
    /**
     * Counts reconnect attempts after failed connections. It is reset to 0 on a connection, on a
     * disconnect with GATT_SUCCESS, and when retries give up.
     */
    private var retryCounter:Int = 0

    companion object {
        private const val TAG = "@@BLECommunication"
        private const val BOSE_WORK_UUID = "0000febe-0000-1000-8000-00805f9b34fb"
        private const val WILLIS_BOSE_WORK_UUID = "0000febf-0000-1000-8000-00805f9b34fb"
        private const val CHARACTERISTIC = "d417c028-9818-4354-99d1-2ac09d074591"
        private const val CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"
        /**
         * Upper bound on retryCounter before onConnectionError is reported instead of another
         * connect().
         */
        private const val CONNECTION_RETRY_MAX_COUNT = 5
        private const val ERROR_CONNECTION_NOT_ESTABLISHED = 133
    }

    /**
     * Returns false when no BluetoothManager or adapter can be obtained. connect() stops at that
     * point, after it has already reported onDeviceConnecting.
     */
    private fun initialize(): Boolean {
        if (bluetoothManager == null) {
            bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.")
                appendLog(context,TAG, "Unable to initialize BluetoothManager.")
                return false
            }
        }
        bluetoothAdapter = bluetoothManager?.adapter
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.")
            appendLog(context,TAG, "Unable to obtain a BluetoothAdapter.")
            return false
        }
        return true
    }

    /**
     * Receives the framework's GATT events for one connect() call and forwards them to the
     * callback passed at construction. It also updates the outer instance's uuid, retryCounter and
     * isWriting, so a retry's new GattCallback continues with the same counter.
     */
    inner class GattCallback(private val callback: DeviceCommunication.ConnectionCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Log.d(TAG, "status :$status||newState:$newState||MacAddress:${gatt.device.address}")
            appendLog(context,TAG, "status :$status||newState:$newState||MacAddress:${gatt.device.address}")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    retryCounter = 0
                    callback.onDeviceConnected(gatt.device.address) // connected
                    Log.i(TAG, "Connected to GATT server.")
                    appendLog(context,TAG, "Connected to GATT server.")
                    Log.i(TAG, "Attempting to start service discovery")
                    appendLog(context,TAG, "Attempting to start service discovery")
                    // Discovery is requested on the bluetoothGatt field, not on the gatt argument;
                    // its result arrives in onServicesDiscovered.
                    if (bluetoothGatt?.discoverServices() == false) {
                        Log.e(TAG, "discoverServices failed to start")
                        appendLog(context,TAG, "discoverServices failed to start")
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // A disconnect with GATT_SUCCESS counts as clean: the counter is reset, with
                    // no retry and no error callback.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        retryCounter = 0
                    } else {
                        Log.i(TAG, "calling disconnect() and close() from onConnectionStateChange()...")
                        appendLog(context,TAG, "calling disconnect() and close() from onConnectionStateChange()...")
                        // Dropping the failed connection object first means the connect() below
                        // opens a fresh one instead of reusing it.
                        disconnect()
                        close()
                        Log.d(TAG, "retryCounter:$retryCounter")

                        // Example: the first failure with status ERROR_CONNECTION_NOT_ESTABLISHED
                        // finds retryCounter 0, raises it to 1 and reconnects. After the fifth
                        // such failure the counter is 5, the check fails, the counter returns to 0
                        // and onConnectionError is reported. Any other failing status skips
                        // retrying and reports the error at once.
                        if (retryCounter < CONNECTION_RETRY_MAX_COUNT && status == ERROR_CONNECTION_NOT_ESTABLISHED && newState == BluetoothProfile.STATE_DISCONNECTED) {
                            retryCounter += 1
                            Log.e(TAG, "Reconnecting.... counter:$retryCounter")
                            appendLog(context,TAG, "Reconnecting.... counter:$retryCounter")
                            // connect() clears writeQueue and isWriting, then builds a new
                            // GattCallback that replaces this one for further events.
                            connect(gatt.device.address, callback)
                        } else {
                            retryCounter = 0
                            callback.onConnectionError(gatt.device.address)
                        }
                    }
                    Log.e(TAG, "Disconnected from GATT server.")
                    appendLog(context,TAG, "Disconnected from GATT server.")
                }
                else -> {
                    Log.e(TAG, "Other state")
                    appendLog(context,TAG, "Other state")
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            Log.d(TAG, "onServicesDiscovered")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onServicesDiscovered GATT_SUCCESS received: $status")
                appendLog(context,TAG, "onServicesDiscovered GATT_SUCCESS received: $status")
                // When several listed services match, the last one in list order is kept.
                for (gattService in gatt.services) {  // keeps the UUID of the bar's own service
                    Log.i(TAG, "Service UUID Found: ${gattService?.uuid}")
                    appendLog(context,TAG, "Service UUID Found: ${gattService?.uuid}")
                    // If no listed service is the bar's, uuid keeps its previous value.
                    if (gattService?.uuid.toString() in listOf(BOSE_WORK_UUID, WILLIS_BOSE_WORK_UUID))
                        uuid = gattService?.uuid.toString()
                }
                val mBluetoothGattService = gatt.getService(UUID.fromString(uuid))
                if (mBluetoothGattService != null) {
                    Log.i(TAG, "Service characteristic UUID found: ${mBluetoothGattService.uuid}")
                    appendLog(context,TAG, "Service characteristic UUID found: ${mBluetoothGattService.uuid}")
                } else {
                    Log.i(TAG, "Service characteristic not found for UUID: $BOSE_WORK_UUID")
                    appendLog(context,TAG, "Service characteristic not found for UUID: $BOSE_WORK_UUID")
                }
                // This is reported whether or not the lookup above found the service, and it
                // passes on the current uuid.
                callback.onServicesDiscovered(gatt.device.address, uuid)
            } else {
                Log.w(TAG, "onServicesDiscovered received: $status")
                appendLog(context,TAG, "onServicesDiscovered received: $status")
            }
        }

        /**
         * Handles the read-back started by onCharacteristicWrite, and also any direct
         * readCustomCharacteristic call. Data is passed on only when the status is success and the
         * value is non-empty. Whatever the status, the flag is cleared and the next queued value
         * is sent, which is what moves writeQueue forward.
         */
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            Log.d(TAG, "onCharacteristicRead() callback :${displayPacket(characteristic.value)}")
            appendLog(context,TAG, "onCharacteristicRead() callback :${displayPacket(characteristic.value)}")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val value = characteristic.value
                if (value != null && value.isNotEmpty()) {
                    callback.onCharacteristicDataAvailable(gatt.device.address, value, uuid)
                }
            }
            isWriting = false
            writeNextValueFromQueue()
        }

        /**
         * Notifications are filtered the same way as reads but never touch the write queue, so
         * they can arrive while a write is pending.
         */
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            Log.d(TAG, "onCharacteristicChanged() callback : ${displayPacket(characteristic.value)}")
            appendLog(context,TAG, "onCharacteristicChanged() callback : ${displayPacket(characteristic.value)}")
            val value = characteristic.value
            if (value != null && value.isNotEmpty()) {
                callback.onCharacteristicDataAvailable(gatt.device.address, value, uuid)
            }
        }

        /**
         * Every write completion, whatever its status, starts a read of the same characteristic,
         * and that read's callback releases the queue.
         */
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            Log.d(TAG, "onCharacteristicWrite() callback:${displayPacket(characteristic.value)}")
            appendLog(context,TAG, "onCharacteristicWrite() callback:${displayPacket(characteristic.value)}")
            readCustomCharacteristic(uuid)
        }

        override fun onDescriptorRead(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            Log.d(TAG, "onDescriptorRea()")
            appendLog(context,TAG, "onDescriptorRea()")
            super.onDescriptorRead(gatt, descriptor, status)
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            Log.d(TAG, "onDescriptorWrite()")
            appendLog(context,TAG, "onDescriptorWrite()")
            super.onDescriptorWrite(gatt, descriptor, status)
            // Notifications count as subscribed once the descriptor write from
            // subscribeCustomCharacteristic completes with success.
            if (status == BluetoothGatt.GATT_SUCCESS) callback.onSubscribeSuccess(gatt.device.address)
            else callback.onSubscribeFail(gatt.device.address)
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
            Log.d(TAG, "onReliableWriteCompleted()")
            appendLog(context,TAG, "onReliableWriteCompleted()")
            super.onReliableWriteCompleted(gatt, status)
        }
    }

    /**
     * Queue state is reset before anything else, so values queued for an earlier connection are
     * dropped. Returning true only means the connection request was made; connection, failure and
     * retries arrive later through GattCallback.
     */
    override fun connect(address: String, callback: DeviceCommunication.ConnectionCallback): Boolean {
        Log.d(TAG, "connect()")
        appendLog(context,TAG, "connect()")
        this.callback = callback
        writeQueue.clear() // Clear the write queue on a new connection
        isWriting = false

        callback.onDeviceConnecting(address)
        if (!initialize()) {
            Log.e(TAG, "Unable to initialize Bluetooth")
            appendLog(context,TAG, "Unable to initialize Bluetooth")
            return false
        }

        if (bluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized")
            appendLog(context,TAG, "BluetoothAdapter not initialized")
            return false
        }

        val device = bluetoothAdapter?.getRemoteDevice(address)
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.")
            appendLog(context,TAG, "Device not found.  Unable to connect.")
            return false
        }

        val gattCallback = GattCallback(callback)

        // autoConnect is false, so this is a direct connection attempt. The returned object
        // replaces bluetoothGatt, which close() has already set to null on the retry path.
        bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        Log.d(TAG, "Trying to create a new connection.")
        appendLog(context,TAG, "Trying to create a new connection.")
        return true
    }

    /**
     * Does nothing when setup or connect has not produced a connection. Otherwise it reports
     * disconnecting and disconnected around the disconnect request, without waiting for the
     * framework's state change.
     */
    override fun disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized")
            appendLog(context,TAG, "BluetoothAdapter not initialized")
            return
        }
        bluetoothGatt?.device?.address?.let { callback?.onDeviceDisconnecting(it) }
        bluetoothGatt?.disconnect()
        bluetoothGatt?.device?.address?.let { callback?.onDeviceDisconnected(it) }
    }

    /**
     * After this, bluetoothGatt is null, so reads, writes and subscriptions return early until
     * connect() runs again.
     */
    override fun close() {
        if (bluetoothGatt == null) {
            return
        }
        bluetoothGatt?.close()
        bluetoothGatt = null
    }

    /**
     * The service is looked up from the uuid argument; onCharacteristicWrite passes the stored
     * uuid. The data arrives in onCharacteristicRead, which also clears isWriting.
     */
    override fun readCustomCharacteristic(uuid: String) {
        Log.w(TAG, "calling readCustomCharacteristic()")
        appendLog(context,TAG, "calling readCustomCharacteristic()")
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized")
            appendLog(context,TAG, "BluetoothAdapter not initialized")
            return
        }
        val mCustomService = bluetoothGatt?.getService(UUID.fromString(uuid))
        if (mCustomService == null) {
            Log.w(TAG, "Custom BLE Service not found - 1")
            appendLog(context,TAG, "Custom BLE Service not found - 1")
            return
        }
        val mReadCharacteristic = mCustomService.getCharacteristic(UUID.fromString(CHARACTERISTIC))
        val success = bluetoothGatt?.readCharacteristic(mReadCharacteristic)
        if (success == false) {
            Log.w(TAG, "Failed to read characteristic")
            appendLog(context,TAG, "Failed to read characteristic")
        }
    }

    /**
     * Example: three calls in quick succession send the first value at once and leave two queued;
     * each later read-back sends one more, in order.
     */
    override fun writeValue(valueByteArray: ByteArray) {
        writeQueue.add(valueByteArray)
        writeNextValueFromQueue()
    }


    private fun writeNextValueFromQueue() {
        Log.d(TAG, "writeQueue.size :${writeQueue.size}| isWriting:$isWriting")
        appendLog(context,TAG, "writeQueue.size :${writeQueue.size}| isWriting:$isWriting")
        // Returns when a write is pending or nothing is queued; the value waits until a read-back
        // or another writeValue call comes back here.
        if (isWriting || writeQueue.size == 0)
            return
        isWriting = true

        // The size check above guarantees poll() returns a value here.
        val value = writeQueue.poll()
        writeCustomCharacteristic(value!!)
    }

    /**
     * Each early return clears isWriting, because no write or read-back callback will follow to
     * clear it. Values still queued stay there until the next writeValue call or read callback
     * runs writeNextValueFromQueue.
     */
    private fun writeCustomCharacteristic(value: ByteArray) {
        Log.w(TAG, "calling writeCustomCharacteristic() :${displayPacket(value)}")
        appendLog(context,TAG, "calling writeCustomCharacteristic() :${displayPacket(value)}")
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized")
            appendLog(context,TAG, "BluetoothAdapter not initialized")
            isWriting = false
            return
        }
        val mCustomService = bluetoothGatt?.getService(UUID.fromString(uuid))
        if (mCustomService == null) {
            Log.w(TAG, "Custom BLE Service not found -2 ")
            appendLog(context,TAG, "Custom BLE Service not found -2")
            isWriting = false
            return
        }
        val mWriteCharacteristic = mCustomService.getCharacteristic(UUID.fromString(CHARACTERISTIC))
        // The bytes are set on the characteristic object first, and then the write of that object
        // is requested.
        mWriteCharacteristic.value = value
        val success = bluetoothGatt?.writeCharacteristic(mWriteCharacteristic)
        if (success == false) {
            Log.w(TAG, "Failed to write characteristic")
            appendLog(context,TAG, "Failed to write characteristic")
            isWriting = false
        }
    }

    /**
     * Subscribing takes two steps: first local notifications are enabled, then the client
     * configuration descriptor is written on the device. The outcome is reported from
     * onDescriptorWrite, and the early returns here produce no callback at all.
     */
    override fun subscribeCustomCharacteristic(uuid: String) {
        Log.w(TAG, "subscribeCustomCharacteristic()")
        appendLog(context,TAG, "subscribeCustomCharacteristic()")
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized")
            appendLog(context,TAG, "BluetoothAdapter not initialized")
            return
        }
        val mCustomService = bluetoothGatt?.getService(UUID.fromString(uuid))
        if (mCustomService == null) {
            Log.w(TAG, "Custom BLE Service not found - 3")
            appendLog(context,TAG, "Custom BLE Service not found - 3")
            return
        }
        val mNotifyCharacteristic = mCustomService.getCharacteristic(UUID.fromString(CHARACTERISTIC))
        val successful = bluetoothGatt?.setCharacteristicNotification(mNotifyCharacteristic, true)
        if (successful == false) {
            Log.e(TAG, "Failed to notify characteristic")
            appendLog(context,TAG, "Failed to notify characteristic")
            return
        }
        val mNotifyDescriptor =
            mNotifyCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))
        // ENABLE_NOTIFICATION_VALUE asks the device for notifications, which arrive in
        // onCharacteristicChanged.
        mNotifyDescriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        Log.i(TAG, "writingDescriptor ...")
        appendLog(context,TAG, "writingDescriptor ...")
        bluetoothGatt?.writeDescriptor(mNotifyDescriptor)
    }
}
