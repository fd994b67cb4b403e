/*
 * Stand-in for the conference camera/speaker bar, which is a device and is not rebuilt here. It
 * plays the bar over Robolectric's Bluetooth shadows so that the app's own Bluetooth code does the
 * real work: it advertises to the app's running scans, takes the app's GATT connection and answers
 * each 3-byte frame [action, command id, argument] the app writes. Its command names, ids and
 * starting settings come from the app's res/raw/blecommands.json; it has no table of its own.
 */
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class StandInBar(
    val name: String = "LE-Room 1",
    val address: String = "00:11:22:33:44:55",
    serviceUuid: String = FIRST_MODEL_SERVICE,
    private val serialNumber: ByteArray = byteArrayOf(0x01, 0x23, 0x45, 0x67)
) {
    companion object {
        const val FIRST_MODEL_SERVICE = "0000febe-0000-1000-8000-00805f9b34fb"
        const val SECOND_MODEL_SERVICE = "0000febf-0000-1000-8000-00805f9b34fb"
        private const val CHARACTERISTIC = "d417c028-9818-4354-99d1-2ac09d074591"
        private const val CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"
        private const val DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb"
        private const val MANUFACTURER_ID = 0x009E
        private const val ADVERTISING_INTERVAL_MILLIS = 500L
        private const val LINK_LATENCY_MILLIS = 100L
        private const val ERROR_CONNECTION_NOT_ESTABLISHED = 133
        private const val ACTION_RETRIEVE = 1
        private const val ACTION_UPDATE = 2
        private const val ACTION_PERFORM = 3
        private const val ACTION_RETRIEVED = 4
        private const val ACTION_NOTIFY = 7
        private const val ACTION_SUBSCRIBE = 9
    }

    private val commands: Map<String, Map<String, String>> = RuntimeEnvironment.getApplication().let { app ->
        val raw = app.resources.getIdentifier("blecommands", "raw", app.packageName)
        val json = app.resources.openRawResource(raw).bufferedReader().use { it.readText() }
        Gson().fromJson(json, object : TypeToken<Map<String, Map<String, String>>>() {}.type)
    }
    private val idByName = commands.mapValues { Integer.decode(it.value["BLE_COMMAND"]) }
    private val nameById = idByName.entries.associate { it.value to it.key }

    /** The bar's settings by command name, starting from the table's DEFAULT column. */
    val settings: MutableMap<String, Int> = commands.filterValues { !it["DEFAULT"].isNullOrEmpty() }
        .mapValuesTo(mutableMapOf()) { Integer.decode(it.value["DEFAULT"]) }

    /** Every frame the app has written to the bar, in order. */
    val received = mutableListOf<ByteArray>()
    private val subscribed = mutableSetOf<Int>()

    /** While true, every connection the app opens is dropped with status 133. */
    var refusing = false

    private val handler = Handler(Looper.getMainLooper())
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val device = adapter.getRemoteDevice(address)
    private val reachedScans = mutableSetOf<ScanCallback>()
    private var advertising = false
    private var gatt: BluetoothGatt? = null

    private val characteristic = BluetoothGattCharacteristic(
        UUID.fromString(CHARACTERISTIC),
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
    ).apply {
        addDescriptor(
            BluetoothGattDescriptor(
                UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
            )
        )
    }
    /** Robolectric keeps a link's services in a HashSet: the hash sets the order discovery lists them in. */
    private class Listed(uuid: String, private val position: Int) :
        BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY) {
        override fun hashCode() = position
    }

    private val service = Listed(serviceUuid, 0).apply { addCharacteristic(characteristic) }
    /** Like a real device, the bar lists a standard service after its own. */
    private val deviceInformation = Listed(DEVICE_INFORMATION_SERVICE, 1)

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { onNewConnection(it) }
    }

    /** Starts advertising: each scan that is running, now or later, hears the bar once. */
    fun switchOn() {
        advertising = true
        handler.removeCallbacks(beacon)
        handler.post(beacon)
    }

    /** Stops advertising and answering, and drops a link that is up as a lost one. */
    fun switchOff() {
        advertising = false
        handler.removeCallbacks(beacon)
        gatt?.let { shadowOf(it).gattCallback.onConnectionStateChange(it, ERROR_CONNECTION_NOT_ESTABLISHED, BluetoothProfile.STATE_DISCONNECTED) }
        gatt = null
    }

    /** The bar's pairing button: a subscribed app is notified [7, pairingStateToggle's id, 1]. */
    fun pressPairingButton() {
        val id = idByName.getValue("pairingStateToggle")
        val link = gatt ?: return
        if (id in subscribed) {
            value = byteArrayOf(ACTION_NOTIFY.toByte(), id.toByte(), 1)
            characteristic.value = value
            shadowOf(link).gattCallback.onCharacteristicChanged(link, characteristic)
        }
    }

    private val beacon = object : Runnable {
        override fun run() {
            val scanner = adapter.bluetoothLeScanner
            // Each result arrives as a message of its own, after what the app queued when its scan
            // started.
            for (scan in shadowOf(scanner).scanCallbacks) {
                if (reachedScans.add(scan)) handler.post { scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement()) }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MILLIS)
        }
    }

    private fun advertisement(): ScanResult {
        val uuid = (service.uuid.mostSignificantBits ushr 32).toInt()
        val nameBytes = name.toByteArray()
        val bytes = byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf(3, 0x03, uuid.toByte(), (uuid shr 8).toByte()) +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf((serialNumber.size + 3).toByte(), 0xFF.toByte(), MANUFACTURER_ID.toByte(), (MANUFACTURER_ID shr 8).toByte()) +
            serialNumber
        return ScanResult(device, ScanRecord.parseFromBytes(bytes), -50, 0L)
    }

    private fun onNewConnection(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        val app = shadow.gattCallback
        // Like a radio link, the answer comes after connectGatt has returned to the app.
        if (refusing || !advertising) {
            handler.postDelayed({
                app.onConnectionStateChange(newGatt, ERROR_CONNECTION_NOT_ESTABLISHED, BluetoothProfile.STATE_DISCONNECTED)
            }, LINK_LATENCY_MILLIS)
            return
        }
        gatt = newGatt
        shadow.addDiscoverableService(service)
        shadow.addDiscoverableService(deviceInformation)
        shadow.allowCharacteristicNotification(characteristic)
        shadow.setGattCallback(BarSide(app))
        handler.postDelayed({ shadow.notifyConnection(address) }, LINK_LATENCY_MILLIS)
    }

    /** The characteristic's value on the bar's side, which the app's reads fetch. */
    private var value = byteArrayOf()

    /** Answers a frame by setting the value that the app's read-back then reads. */
    private fun answer(frame: ByteArray) {
        received += frame.copyOf()
        val id = frame[1].toInt() and 0xFF
        val name = nameById[id]
        if (name != null) when (frame[0].toInt()) {
            ACTION_RETRIEVE -> reply(id, settings[name] ?: 0)
            ACTION_UPDATE -> {
                settings[name] = frame[2].toInt()
                reply(id, frame[2].toInt())
            }
            ACTION_PERFORM -> if (name.endsWith("Toggle")) {
                val setting = name.removeSuffix("Toggle")
                val flipped = if (settings[setting] == 1) 0 else 1
                settings[setting] = flipped
                reply(idByName.getValue(setting), flipped)
            } else {
                reply(id, 0)
            }
            ACTION_SUBSCRIBE -> subscribed += id
        }
        characteristic.value = value
    }

    private fun reply(id: Int, setting: Int) {
        value = byteArrayOf(ACTION_RETRIEVED.toByte(), id.toByte(), setting.toByte())
    }

    /** The bar's side of the link: sees each write before the app hears of it. */
    private inner class BarSide(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // A link the app has closed is no longer the bar's to drop.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) this@StandInBar.gatt = null
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, descriptor, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, c, value, status)

        @Deprecated("the app listens on this form")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic) =
            app.onCharacteristicChanged(gatt, c)

        @Deprecated("the app listens on this form")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            answer(c.value)
            app.onCharacteristicWrite(gatt, c, status)
        }
    }
}
