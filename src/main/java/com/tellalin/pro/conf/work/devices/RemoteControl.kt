/*
 * Builds and sends control requests to a conference device. Each public method asks commandBuilder
 * for a byte array from a setting key plus either an action constant or one argument byte, then
 * passes it to deviceConnection.writeValue. No method here waits for or reads a reply. The
 * internal MutableLiveData fields let other code in the module post device state, and observers
 * get read-only LiveData views of them. The only state these methods change is
 * isViewUpdateRequired, which the two slider-style update methods set before writing.
 */
package com.tellalin.pro.conf.work.devices

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.tellalin.pro.conf.work.constants.ActivePreset
import com.tellalin.pro.conf.work.constants.ToggleState
import com.tellalin.pro.conf.work.data.source.DeviceCommunication
import com.tellalin.pro.conf.work.remotecontrol.CommandBuilder

/**
 * The class is open, so subclasses can replace individual request methods; all requests share the
 * one builder and connection given here.
 */
open class RemoteControl(private val deviceConnection: DeviceCommunication, private val commandBuilder: CommandBuilder) {

    // Mutable backing live data streams
    internal val _volume = MutableLiveData<Int>()
    internal val _zoom = MutableLiveData<Int>()
    internal val _isMicMute = MutableLiveData<Boolean>()
    internal val _autoFrame = MutableLiveData<Boolean>()
    internal val _isAutoFrameEnabled = MutableLiveData<Boolean>()
    internal val _isMicEnabled = MutableLiveData<Boolean>()
    internal val _isLoudSpeakerMute = MutableLiveData<Boolean>()
    // This tracks that if the view should be notified of the event
    internal var isViewUpdateRequired: Boolean = true
    /**
     * This stream holds an Int, while _isPairingState holds a Boolean, so the two pairing streams
     * carry different value types.
     */
    internal val _isPairingStateToggle = MutableLiveData<Int>()
    internal val _isPairingState = MutableLiveData<Boolean>()

    // Read-only live data exposed to observers
    val volume: LiveData<Int> get() = _volume
    /**
     * Each getter returns the mutable backing object itself, typed as LiveData, so only the type
     * stops outside callers from posting.
     */
    val zoom: LiveData<Int> get() = _zoom
    val isMicMute: LiveData<Boolean> get() = _isMicMute
    val autoFrame: LiveData<Boolean> get() = _autoFrame
    val isAutoFrameEnabled: LiveData<Boolean> get() = _isAutoFrameEnabled
    val isMicEnabled: LiveData<Boolean> get() = _isMicEnabled
    val isLoudSpeakerMute: LiveData<Boolean> get() = _isLoudSpeakerMute
    val isPairingStateToggle: LiveData<Int> get() = _isPairingStateToggle
    val isPairingState: LiveData<Boolean> get() = _isPairingState

    /**
     * Reads go through prepareCommand with ACTION_RETRIEVE. Writes to the same key go through
     * prepareCommandWithArgument instead.
     */
    fun retrieveMicMute() {
        val command: ByteArray = commandBuilder.prepareCommand("micMute", CommandBuilder.ACTION_RETRIEVE)
        // The method returns as soon as the bytes are written; any answer has to reach observers
        // through the backing streams.
        deviceConnection.writeValue(command)
    }

    fun retrieveMuteEnabled() {
        // This key differs from micMute: one reads the mute state, the other whether the mute
        // button is enabled.
        val command: ByteArray = commandBuilder.prepareCommand("muteButtonEnabled", CommandBuilder.ACTION_RETRIEVE)
        deviceConnection.writeValue(command)
    }

    /**
     * Toggles and one-shot actions pass ACTION_PERFORM rather than the ACTION_RETRIEVE used by reads.
     */
    fun performMicMuteToggle() {
        // No current value is sent, so the outcome depends on the device's state, not on what
        // _isMicMute holds.
        val command: ByteArray = commandBuilder.prepareCommand("micMuteToggle", CommandBuilder.ACTION_PERFORM)
        deviceConnection.writeValue(command)
    }

    fun retrieveLoudspeakerVolume() {
        val command: ByteArray = commandBuilder.prepareCommand("loudspeakerVolume", CommandBuilder.ACTION_RETRIEVE)
        deviceConnection.writeValue(command)
    }

    fun updateLoudspeakerVolume(volume: Int, isViewUpdateRequired: Boolean) {
        // The flag is shared and stays set until the next update call; retrieve and perform
        // methods never reset it.
        this.isViewUpdateRequired = isViewUpdateRequired
        // toByte keeps only the low 8 bits with no range check: 300 becomes 44, and -1 is sent as
        // 0xFF.
        val command: ByteArray = commandBuilder.prepareCommandWithArgument("loudspeakerVolume", volume.toByte())
        deviceConnection.writeValue(command)
    }

    fun performLoudspeakerMuteToggle() {
        val command: ByteArray = commandBuilder.prepareCommand("loudspeakerMuteToggle", CommandBuilder.ACTION_PERFORM)
        deviceConnection.writeValue(command)
    }

    fun retrieveLoudspeakerMute() {
        val command: ByteArray = commandBuilder.prepareCommand("loudspeakerMute", CommandBuilder.ACTION_RETRIEVE)
        deviceConnection.writeValue(command)
    }

    fun retrieveZoom() {
        val command: ByteArray = commandBuilder.prepareCommand("zoom", CommandBuilder.ACTION_RETRIEVE)
        deviceConnection.writeValue(command)
    }

    fun updateZoom(zoom: Int, isViewUpdateRequired: Boolean) {
        this.isViewUpdateRequired = isViewUpdateRequired
        // Same narrowing as volume: a zoom of 256 is sent as 0.
        val command: ByteArray = commandBuilder.prepareCommandWithArgument("zoom", zoom.toByte())
        deviceConnection.writeValue(command)
    }

    fun performPanLeft() {
        // Pan and tilt requests send a fixed key and carry no amount.
        val command: ByteArray = commandBuilder.prepareCommand("panLeft", CommandBuilder.ACTION_PERFORM)
        deviceConnection.writeValue(command)
    }

    fun performPanRight() {
        val command: ByteArray = commandBuilder.prepareCommand("panRight", CommandBuilder.ACTION_PERFORM)
        deviceConnection.writeValue(command)
    }

    fun performTiltUp() {
        val command: ByteArray = commandBuilder.prepareCommand("tiltUp", CommandBuilder.ACTION_PERFORM)
        deviceConnection.writeValue(command)
    }

    fun performTiltDown() {
        val command: ByteArray = commandBuilder.prepareCommand("tiltDown", CommandBuilder.ACTION_PERFORM)
        deviceConnection.writeValue(command)
    }

    fun performSavePresetFirst() {
        // Saving picks the slot by key name, while selecting a preset uses the single activePreset
        // key with an argument.
        val command: ByteArray = commandBuilder.prepareCommand("savePresetFirst", CommandBuilder.ACTION_PERFORM)
        deviceConnection.writeValue(command)
    }

    fun performSavePresetSecond() {
        val command: ByteArray = commandBuilder.prepareCommand("savePresetSecond", CommandBuilder.ACTION_PERFORM)
        deviceConnection.writeValue(command)
    }

    fun updatePresetHome() {
        // The three preset methods differ only in the ActivePreset value; performApplyPreset sends
        // the separate applyActivePreset action, and none of them calls it.
        val command: ByteArray = commandBuilder.prepareCommandWithArgument("activePreset", ActivePreset.HOME.state)
        deviceConnection.writeValue(command)
    }

    fun updatePreset1() {
        val command: ByteArray = commandBuilder.prepareCommandWithArgument("activePreset", ActivePreset.ONE.state)
        deviceConnection.writeValue(command)
    }

    fun updatePreset2() {
        val command: ByteArray = commandBuilder.prepareCommandWithArgument("activePreset", ActivePreset.TWO.state)
        deviceConnection.writeValue(command)
    }

    fun performApplyPreset() {
        val command: ByteArray = commandBuilder.prepareCommand("applyActivePreset", CommandBuilder.ACTION_PERFORM)
        deviceConnection.writeValue(command)
    }

    fun updatePairingState() {
        // Always sends ON; no method in this class writes OFF for pairingState.
        val command: ByteArray = commandBuilder.prepareCommandWithArgument("pairingState", ToggleState.ON.state)
        deviceConnection.writeValue(command)
    }

    fun retrievePairingstate() {
        val command: ByteArray = commandBuilder.prepareCommand("pairingState", CommandBuilder.ACTION_RETRIEVE)
        deviceConnection.writeValue(command)
    }

    fun retrieveAutoFrame() {
        // Auto framing is read and written under the generic key state, which updateAutoFrameOn
        // and updateAutoFrameOff also use.
        val command: ByteArray = commandBuilder.prepareCommand("state", CommandBuilder.ACTION_RETRIEVE)
        deviceConnection.writeValue(command)
    }

    fun retrieveAutoFramingEnabled() {
        // Whether auto framing is available uses its own key, apart from the on/off state above.
        val command: ByteArray = commandBuilder.prepareCommand("autoframingEnabled", CommandBuilder.ACTION_RETRIEVE)
        deviceConnection.writeValue(command)
    }

    fun updateAutoFrameOn() {
        // Writes ON as an argument rather than sending a toggle action, so calling it twice leaves
        // the same state.
        val command: ByteArray = commandBuilder.prepareCommandWithArgument("state", ToggleState.ON.state)
        deviceConnection.writeValue(command)
    }

    fun updateAutoFrameOff() {
        val command: ByteArray = commandBuilder.prepareCommandWithArgument("state", ToggleState.OFF.state)
        deviceConnection.writeValue(command)
    }

    fun retrieveBluetoothEnabled() {
        val command: ByteArray = commandBuilder.prepareCommand("bluetoothEnabled", CommandBuilder.ACTION_RETRIEVE)
        deviceConnection.writeValue(command)
    }

    /**
     * This is the only request built with ACTION_SUBSCRIBE.
     */
    fun retrieveBluetoothPairingstateToggle() {
        // Unlike every other request, this passes ACTION_SUBSCRIBE for pairingStateToggle rather
        // than a one-time read.
        val command: ByteArray = commandBuilder.prepareCommand("pairingStateToggle", CommandBuilder.ACTION_SUBSCRIBE)
        deviceConnection.writeValue(command)
    }

}
