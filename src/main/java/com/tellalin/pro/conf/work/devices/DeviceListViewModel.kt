/*
 * Drives discovery of remote devices and the connection to one of them. Found devices are kept in
 * a map keyed by device address, and scan, connection and control state are published as LiveData.
 * A scan first clears earlier state, then starts the data source with a callback that adds each
 * new device to the map, and arms a 30 s timeout on the shared handler. Connection callbacks from
 * the communication layer become ConnectionState values through updateConnectionState. After
 * subscription succeeds, retrieve requests go out through RemoteControl, and each parsed response
 * updates RemoteControl LiveData and a counter that marks the device as downloaded at seven.
 */
package com.tellalin.pro.conf.work.devices

import android.os.Handler
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.tellalin.pro.conf.work.constants.ConnectionState
import com.tellalin.pro.conf.work.constants.ScanStatus
import com.tellalin.pro.conf.work.constants.ToggleState
import com.tellalin.pro.conf.work.data.source.DeviceCommunication
import com.tellalin.pro.conf.work.data.source.DevicesDataSource
import com.tellalin.pro.conf.work.displayPacket
import com.tellalin.pro.conf.work.model.Command
import com.tellalin.pro.conf.work.model.ConnectionLiveData
import com.tellalin.pro.conf.work.model.RemoteDevice
import com.tellalin.pro.conf.work.model.ScanLiveData
import com.tellalin.pro.conf.work.remotecontrol.CommandBuilder
import com.tellalin.pro.conf.work.remotecontrol.ResponseParser

/**
 * Responses are matched against the BLE_COMMAND strings found in commandMap under fixed keys such
 * as loudspeakerVolume. The ViewModel passes itself as the connection callback each time connect
 * starts a connection.
 */
class DeviceListViewModel(
    private val devicesDataSource: DevicesDataSource,
    private val deviceConnection: DeviceCommunication,
    private val commandMap: Map<String, Command>,
    commandBuilder: CommandBuilder,
    private val responseParser: ResponseParser
) : ViewModel(), DeviceCommunication.ConnectionCallback {

    /**
     * Counts parsed responses that match a known command since the last onServicesDiscovered;
     * reaching FEEDBACK_ITEMS_COUNT triggers the DATA_DOWNLOADED state.
     */
    private var dataCounter = 0
    /**
     * Decides the value posted for pairing-toggle responses: at 0 the next such response posts 1
     * and raises this to 1, after which every later response posts 0. Nothing in this class sets
     * it back to zero.
     */
    var pairingToggleCounter = 0

    companion object {
        private const val TAG = "DeviceListViewModel"
        /**
         * Thirty seconds after a scan starts, scanTimeoutRunnable stops it and reports either a
         * timeout or the found devices.
         */
        private const val DEVICE_DISCOVERY_DELAY_MILLIS = 30L * 1000L
        /**
         * Minimum time, measured from timeWhenScanningStarted, before the first found device is
         * reported when a minimum wait is requested.
         */
        private const val DISCOVERY_ANIMATION_MIN_TIME = 3 * 1000L

        /**
         * A map size of one marks the first new device of a scan, because initScan empties the map
         * before scanning.
         */
        private const val MAP_SIZE_WHEN_FIRST_DEVICE_FOUND = 1
        /**
         * Number of counted responses after which the connected device is marked DATA_DOWNLOADED.
         */
        private const val FEEDBACK_ITEMS_COUNT = 7
    }

    /**
     * Wall-clock time set in initScan; used to work out how much of the minimum animation time is
     * still left.
     */
    private var timeWhenScanningStarted: Long = 0
    /**
     * Carries the scan timeout and the delayed device-found report; startScanning clears all its
     * pending work before arming a new timeout.
     */
    private val handler = Handler()

    /**
     * Set from the service UUID when a pairing-toggle response arrives; it keeps its last value if
     * a later UUID matches neither case.
     */
    var deviceModelName = ""

    /**
     * Devices found in the current scan, keyed by deviceAddress; starts as an empty map rather
     * than null so the first update has something to copy.
     */
    private val _devicesMap = MutableLiveData<Map<String, RemoteDevice>>().apply { value = emptyMap() }
    val devicesMap: LiveData<Map<String, RemoteDevice>> get() = _devicesMap

    private val _scanResultLiveData = ScanLiveData<Map<String, RemoteDevice>>()
    val scanResultLiveData: ScanLiveData<Map<String, RemoteDevice>> get() = _scanResultLiveData

    private val _connectionResultLiveData = ConnectionLiveData<RemoteDevice>()
    val connectionResultLiveData: ConnectionLiveData<RemoteDevice> get() = _connectionResultLiveData

    /**
     * Sends commands over the same deviceConnection; its LiveData fields are filled from responses
     * parsed in onCharacteristicDataAvailable.
     */
    val remoteControl = RemoteControl(deviceConnection, commandBuilder)

    /**
     * With chirping enabled, found devices only go into devicesMap and the callback posts no
     * device-found result. Otherwise the result is posted for each new device or, when a minimum
     * wait is required, once for the first device after the remaining animation time. The
     * scan-started event is posted after the data source has been started.
     */
    fun startScanning(isMinimumWaitRequired: Boolean, isChirpingEnabled: Boolean) {
        Log.d(TAG, "startScanning()")
        initScan()

        // Drops any pending timeout or device-found report from a previous scan, so only this
        // scan's timeout can fire.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(scanTimeoutRunnable, DEVICE_DISCOVERY_DELAY_MILLIS)

        devicesDataSource.startScanningDevices(object : DevicesDataSource.ScanDevicesCallback {
            override fun onDeviceAvailable(device: RemoteDevice) {
               // Returns the map with the device in it even when its address was already known, so
               // the size check below sees the current count.
               val map = updateDeviceDataBindingObservables(device)
                Log.d(TAG,"devicesMap.value?.size:"+ map.size)
                Log.d(TAG,"isChirpingEnabled:"+ isChirpingEnabled)
                if (!isChirpingEnabled) {
                    if (isMinimumWaitRequired) {
                        map.let {
                            if (it.size == MAP_SIZE_WHEN_FIRST_DEVICE_FOUND) {
                                // Example: if the first device appears 1,200 ms after the scan
                                // began, the report waits 3,000 − 1,200 = 1,800 ms; after more
                                // than 3 s the delay is negative and the report runs as soon as
                                // the handler reaches it.
                                val timeToWaitBeforeStartingListScreen = DISCOVERY_ANIMATION_MIN_TIME -
                                        (System.currentTimeMillis() - timeWhenScanningStarted)
                                Log.d(TAG,"timeToWaitBeforeStartingListScreen:"+ timeToWaitBeforeStartingListScreen)
                                // Removing first keeps at most one report pending.
                                handler.removeCallbacks(deviceFoundRunnable)
                                handler.postDelayed(deviceFoundRunnable, timeToWaitBeforeStartingListScreen)
                            }
                        }
                    } else {
                        Log.d(TAG,"postDeviceFound ")
                        _scanResultLiveData.postDeviceFound(map)
                    }
                }
            }

            override fun onDeviceDiscoveryFailed(errorCode: Int) {
                _scanResultLiveData.postError()
            }
        })
        _scanResultLiveData.postScanningStarted()
    }

    /**
     * Resets everything a scan depends on: the start time, any running scan, the current
     * connection, the device map and the last connection result.
     */
    private fun initScan() {
        timeWhenScanningStarted = System.currentTimeMillis()
        Log.i(TAG, "calling stop Scanning() from initScan()...")
        stopScanning()
        Log.i(TAG, "calling disconnect() from initScan()...")
        disconnect()
        clearDevicesMap()
        clearConnectionData()
    }

    private fun clearConnectionData() {
        // Uses setValue, so this must run on the main thread; observers see null until the next
        // connection event.
        _connectionResultLiveData.value = null
    }

    /**
     * Ends with a direct set, so devicesMap is empty as soon as this returns; the posted empty map
     * reaches observers later on the main thread as a separate update.
     */
    fun clearDevicesMap() {
        val map : MutableMap<String,RemoteDevice> = mutableMapOf()
        _devicesMap.value = null
        _devicesMap.postValue(map)
        _devicesMap.value = map
        Log.i(TAG, "clear DevicesMap : " + _devicesMap.value)
    }

    /**
     * Does nothing if the scan LiveData already reports SCAN_STOPPED, so repeated calls from
     * initScan, connect, onDeviceConnected and the timeout stop the data source once; a null
     * value, before any scan event, counts as not stopped.
     */
    fun stopScanning() {
        Log.d(TAG,"Scan Current Status:"+_scanResultLiveData.value?.status)
        if (_scanResultLiveData.value?.status != ScanStatus.SCAN_STOPPED) {
            Log.d(TAG, "stopScanning()")
            devicesDataSource.stopScanningDevices()
            _scanResultLiveData.postScanningStopped()
            // Cancels both pending runnables so no timeout or late device-found report follows a
            // stop.
            handler.removeCallbacks(scanTimeoutRunnable)
            handler.removeCallbacks(deviceFoundRunnable)
        }
    }

    /**
     * Copies the current map and adds the device only when its address is new, setting the
     * LiveData only in that case; a repeated address leaves devicesMap untouched. setValue
     * requires these scan callbacks to run on the main thread.
     */
    private fun updateDeviceDataBindingObservables(device: RemoteDevice): Map<String, RemoteDevice> {
        var map : MutableMap<String,RemoteDevice> = mutableMapOf()
        _devicesMap.value?.let {
            if (it.isNotEmpty()) {
                map = it.toMutableMap()
            }
        }
        if(!map.containsKey(device.deviceAddress)) {
            map[device.deviceAddress] = device
            _devicesMap.value = map
            Log.e(TAG,"updateDeviceDataBindingObservables() : " + _devicesMap.value)
        }
        return map
    }

    /**
     * Synchronized on this ViewModel, as is updateConnectionState. A new connection starts only
     * when the last known state is none of CONNECTING, CONNECTED, DATA_DOWNLOADING or
     * DISCONNECTING, and the current link is disconnected and closed first. For the device already
     * in the connection result, a DATA_DOWNLOADED state is posted again instead of reconnecting.
     */
    @Synchronized
    fun connect(macAddress: String) {
        Log.d(TAG, "#connect()")
        stopScanning()

        // Both values come from the last connection event, which is null after every scan start; a
        // null state passes the checks below.
        val connectionState = _connectionResultLiveData.value?.state
        val connectedDeviceAddress = _connectionResultLiveData.value?.connectedDevice?.deviceAddress
        Log.d(TAG, "#connectionState new macAddress:" + macAddress)
        Log.d(TAG, "#connect() old connectionState :" + connectionState+" ||  connectedDevice old macAddress :"+connectedDeviceAddress)
        // Example: connecting to a device whose data is already downloaded just re-posts
        // DATA_DOWNLOADED, and the same call while that device is CONNECTED does nothing.
        if (_connectionResultLiveData.value?.connectedDevice?.deviceAddress == macAddress) {
            if (connectionState == ConnectionState.DATA_DOWNLOADED) {
                updateConnectionState(macAddress, ConnectionState.DATA_DOWNLOADED)
            } else if (connectionState != ConnectionState.CONNECTING && connectionState != ConnectionState.CONNECTED
                && connectionState != ConnectionState.DATA_DOWNLOADING && connectionState != ConnectionState.DISCONNECTING) {
                Log.i(TAG, "#calling disconnect() from connect() 1...")
                disconnect()
                close()
                deviceConnection.connect(macAddress, this)
            }
        } else {
            if (connectionState != ConnectionState.CONNECTING && connectionState != ConnectionState.CONNECTED
                && connectionState != ConnectionState.DATA_DOWNLOADING && connectionState != ConnectionState.DISCONNECTING) {
                Log.i(TAG, "#calling disconnect() from connect() 2...")
                disconnect()
                close()
                deviceConnection.connect(macAddress, this)
            }
        }
    }

    /**
     * Works on a shallow copy of devicesMap, so the RemoteDevice objects are shared: setting
     * bleConnectionState changes the device already held by the LiveData, and callers post the
     * returned copy. Each state posts its matching event to the connection LiveData only when the
     * address is in the map.
     */
    @Synchronized
    private fun updateConnectionState(macAddress: String, connectionState: ConnectionState): MutableMap<String, RemoteDevice> {
        Log.e(TAG,"#updateConnectionState : connectionState :" + connectionState+"  || macAddress:"+ macAddress)

        val mutableMap = _devicesMap.value?.toMutableMap()
        val item = mutableMap?.get(macAddress)
        item?.bleConnectionState = connectionState
        when (connectionState) {
            ConnectionState.CONNECTING -> {
                item?.let {
                    _connectionResultLiveData.postConnecting(it)
                }
            }
            ConnectionState.CONNECTED -> {
                item?.let {
                    _connectionResultLiveData.postConnected(it)
                }
            }
            ConnectionState.DATA_DOWNLOADING -> {
                item?.let {
                    _connectionResultLiveData.postDataDownloading(it)
                }
            }
            ConnectionState.DATA_DOWNLOADED -> {
                item?.let {
                    _connectionResultLiveData.postDataDownloaded(it)
                }
            }
            ConnectionState.DISCONNECTING -> {
                item?.let {
                    _connectionResultLiveData.postDisconnecting(it)
                }
            }
            ConnectionState.DISCONNECTED -> {
                item?.let {
                    _connectionResultLiveData.postDisconnected(it)
                }
            }
            ConnectionState.CONNECTION_ERROR -> {
                item?.let {
                    _connectionResultLiveData.postError(it)
                }
            }
            else -> {}
        }
        return mutableMap!!
    }

    fun disconnect() {
        Log.d(TAG, "#disconnect()")
        deviceConnection.disconnect()
    }

    fun close() {
        Log.d(TAG, "close()")
        deviceConnection.close()
    }

    private fun subscribe(uuid: String) {
        Log.d(TAG, "subscribe()")
        deviceConnection.subscribeCustomCharacteristic(uuid)
    }

    /**
     * Stops any scan still running before recording CONNECTED and posting the updated map.
     */
    override fun onDeviceConnected(macAddress: String) {
        Log.i(TAG, "#onDeviceConnected()")
        stopScanning()
        _devicesMap.postValue(updateConnectionState(macAddress,ConnectionState.CONNECTED))
    }

    override fun onDeviceConnecting(macAddress: String) {
        Log.i(TAG, "#onDeviceConnecting()")
        _devicesMap.postValue(updateConnectionState(macAddress,ConnectionState.CONNECTING))
    }

    override fun onDeviceDisconnecting(macAddress: String) {
        Log.i(TAG, "#onDeviceDisconnecting()")
        // Only the device object and the connection LiveData change here; unlike the other
        // callbacks, the map is not re-posted.
        updateConnectionState(macAddress,ConnectionState.DISCONNECTING)

    }

    override fun onDeviceDisconnected(macAddress: String) {
        Log.i(TAG, "#onDeviceDisconnected()")
        _devicesMap.postValue(updateConnectionState(macAddress, ConnectionState.DISCONNECTED))
    }

    override fun onConnectionError(macAddress: String) {
        Log.i(TAG, "onConnectionError()")
        _devicesMap.postValue(updateConnectionState(macAddress,ConnectionState.CONNECTION_ERROR))
    }

    /**
     * Only responses whose action is retrieved, notify or subscribe are handled. Each BLE_COMMAND
     * string is parsed with Integer.decode, which takes decimal, 0x or # hex and leading-zero
     * octal, and is cut to its low byte; for example "0x1A" gives 26. On/off arguments are
     * compared with ToggleState.ON.state and posted as booleans.
     */
    override fun onCharacteristicDataAvailable(macAddress: String?, valueByteArray: ByteArray, uuid: String?) {
        Log.d(TAG, "onCharacteristicDataAvailable() response :" + valueByteArray.displayPacket())

        val response = responseParser.parse(valueByteArray)
        if (response != null) {
            if (response.action == CommandBuilder.ACTION_RETRIEVED || response.action == CommandBuilder.ACTION_NOTIFY || response.action == CommandBuilder.ACTION_SUBSCRIBE) {
                Log.d(TAG, "onCharacteristicDataAvailable ACTION_RETRIEVED or ACTION_NOTIFY ")
                // Volume and zoom are posted only when remoteControl.isViewUpdateRequired is set,
                // but they count toward dataCounter either way.
                if (response.commandId == Integer.decode(commandMap["loudspeakerVolume"]?.BLE_COMMAND).toByte()) {
                    Log.d(TAG, "Volume: " + response.argument.toInt())
                    if (remoteControl.isViewUpdateRequired)
                        remoteControl._volume.postValue(response.argument.toInt())
                    dataCounter++
                } else if (response.commandId == Integer.decode(commandMap["zoom"]?.BLE_COMMAND).toByte()) {
                    Log.d(TAG, "Zoom: " + response.argument.toInt())
                    if (remoteControl.isViewUpdateRequired) remoteControl._zoom.postValue(response.argument.toInt())
                    dataCounter++
                } else if (response.commandId == Integer.decode(commandMap["micMute"]?.BLE_COMMAND).toByte()) {
                    Log.d(TAG, "Mute: " + response.argument.toInt())
                    if (response.argument == ToggleState.ON.state) remoteControl._isMicMute.postValue(true)
                    else remoteControl._isMicMute.postValue(false)
                    dataCounter++
                } else if (response.commandId == Integer.decode(commandMap["state"]?.BLE_COMMAND).toByte()) {
                    Log.d(TAG, "Autoframe: " + response.argument.toInt())
                    if (response.argument == ToggleState.ON.state) remoteControl._autoFrame.postValue(true)
                    else remoteControl._autoFrame.postValue(false)
                    dataCounter++
                } else if (response.commandId == Integer.decode(commandMap["autoframingEnabled"]?.BLE_COMMAND).toByte()) {
                    Log.d(TAG, "AutoframeEnabled: " + response.argument.toInt())
                    if (response.argument == ToggleState.ON.state) remoteControl._isAutoFrameEnabled.postValue(true)
                    else remoteControl._isAutoFrameEnabled.postValue(false)
                    dataCounter++
                } else if (response.commandId == Integer.decode(commandMap["muteButtonEnabled"]?.BLE_COMMAND).toByte()) {
                    Log.d(TAG, "MuteEnabled: " + response.argument.toInt())
                    if (response.argument == ToggleState.ON.state) remoteControl._isMicEnabled.postValue(true)
                    else remoteControl._isMicEnabled.postValue(false)
                    dataCounter++
                } else if (response.commandId == Integer.decode(commandMap["loudspeakerMute"]?.BLE_COMMAND).toByte()) {
                    if (response.argument == ToggleState.ON.state) remoteControl._isLoudSpeakerMute.postValue(true)
                    else remoteControl._isLoudSpeakerMute.postValue(false)
                    dataCounter++
                } else if (response.commandId == Integer.decode(commandMap["pairingState"]?.BLE_COMMAND).toByte()) {
                    if (response.argument == ToggleState.ON.state) remoteControl._isPairingState.postValue(true)
                    else remoteControl._isPairingState.postValue(false)
                    dataCounter++
                } else if (response.commandId == Integer.decode(commandMap["pairingStateToggle"]?.BLE_COMMAND).toByte()) {
                    // The service UUID tells which device model is connected
                    if(uuid == "0000febe-0000-1000-8000-00805f9b34fb")
                    {
                        deviceModelName = "Raphael"
                    }else if (uuid == "0000febf-0000-1000-8000-00805f9b34fb")
                    {
                        deviceModelName = "Willis"
                    }
                    // For the model set by the second UUID, the toggle result is handled 5 ms
                    // later through a new Handler; any other model handles it at once. In both
                    // cases the first toggle response posts 1 and later ones post 0, and
                    // pairing-toggle responses never add to dataCounter.
                    if(deviceModelName == "Willis")
                    {
                        val handler = Handler()
                        handler.postDelayed({
                            Log.v(TAG, "pairingstatetoggleresult: " + response.argument.toInt())
                            Log.v(TAG, "pairingToggleCounter: " + pairingToggleCounter)
                            if(pairingToggleCounter == 0) {
                                remoteControl._isPairingStateToggle.postValue(1)
                                pairingToggleCounter = pairingToggleCounter + 1
                                Log.v(TAG, "pairingToggleCounterinsideif: " + pairingToggleCounter)
                            }
                            else
                            {
                                Log.v(TAG, "pairingToggleCounterinsideelse: " + pairingToggleCounter)
                                remoteControl._isPairingStateToggle.postValue(0)
                            }
                        }, 5)

                    }
                    else
                    {
                        Log.v(TAG, "pairingstatetoggleresult: " + response.argument.toInt())
                        Log.v(TAG, "pairingToggleCounter: " + pairingToggleCounter)
                        if(pairingToggleCounter == 0) {
                            remoteControl._isPairingStateToggle.postValue(1)
                            pairingToggleCounter = pairingToggleCounter + 1
                            Log.v(TAG, "pairingToggleCounterinsideif: " + pairingToggleCounter)
                        }
                        else
                        {
                            Log.v(TAG, "pairingToggleCounterinsideelse: " + pairingToggleCounter)
                            remoteControl._isPairingStateToggle.postValue(0) }

                    }



                }
                Log.d(TAG, "data counter:" + dataCounter)
                    val map = _devicesMap.value?.toMutableMap()
                    // Equality means DATA_DOWNLOADED is set when the seventh counted response
                    // arrives; eight response types are counted, so an eighth takes the counter to
                    // 8 and no longer matches. The stored state is checked too so DATA_DOWNLOADED
                    // is not posted twice.
                    if (dataCounter == FEEDBACK_ITEMS_COUNT) {
                        val connectionState = map?.get(macAddress)?.bleConnectionState
                        if (connectionState != ConnectionState.DATA_DOWNLOADED) {
                            // Posting the returned copy makes the DATA_DOWNLOADED state visible to
                            // devicesMap observers.
                            _devicesMap.postValue(updateConnectionState(macAddress!!, ConnectionState.DATA_DOWNLOADED))
                        }
                    }
            }
        }
    }

    /**
     * Subscribes to the discovered service's characteristic and resets dataCounter, so each
     * service discovery starts the count toward DATA_DOWNLOADED again.
     */
    override fun onServicesDiscovered(macAddress: String, uuid: String) {
        Log.i(TAG, "onServicesDiscovered()")
        subscribe(uuid)
        dataCounter = 0
    }

    /**
     * Marks the device DATA_DOWNLOADING, then requests each value; the answers come back through
     * onCharacteristicDataAvailable and drive dataCounter toward FEEDBACK_ITEMS_COUNT.
     */
    override fun onSubscribeSuccess(macAddress: String) {
        Log.i(TAG, "#onSubscribeSuccess()")
        _devicesMap.postValue(updateConnectionState(macAddress,ConnectionState.DATA_DOWNLOADING))

        remoteControl.retrieveLoudspeakerVolume()
        remoteControl.retrieveLoudspeakerMute()
        remoteControl.retrieveZoom()

        remoteControl.retrieveAutoFramingEnabled()
        remoteControl.retrieveAutoFrame()

        remoteControl.retrieveMuteEnabled()
        remoteControl.retrieveMicMute()
        remoteControl.retrievePairingstate()
        remoteControl.retrieveBluetoothPairingstateToggle()
    }

    /**
     * Logs only: the device state does not change and no values are requested.
     */
    override fun onSubscribeFail(macAddress: String) {
        Log.i(TAG, "onSubscribeFail()")
    }

    /**
     * Reports the whole current map; it runs from the minimum-wait path in startScanning and from
     * the timeout when devices were found.
     */
    private val deviceFoundRunnable = Runnable {
        Log.d(TAG, "postDeviceFound from deviceFoundRunnable")
        _scanResultLiveData.postDeviceFound(devicesMap.value!!)
    }

    /**
     * Runs DEVICE_DISCOVERY_DELAY_MILLIS after the scan starts. Example: with no devices found it
     * posts a timeout, and with three found it posts them through deviceFoundRunnable.
     * stopScanning runs first, which also removes any device-found report still waiting from the
     * minimum-wait path before the new one is posted.
     */
    private val scanTimeoutRunnable = Runnable {
        Log.i(TAG, "calling stopScanning() from scanTimeoutRunnable")
        stopScanning()
        val listsize = (devicesMap.value?.size ?: 0)
        Log.d(TAG, "listsize: $listsize")
        if (listsize <= 0) {
            _scanResultLiveData.postTimeout()
        } else {
            Log.d(TAG, "calling deviceFoundRunnable")
            handler.post(deviceFoundRunnable)
        }
    }


}
