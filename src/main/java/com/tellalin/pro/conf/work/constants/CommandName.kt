/*
 * Holds compile-time string constants in a companion object, so they are read as CommandName.X
 * without creating an instance.
 */
package com.tellalin.pro.conf.work.constants

class CommandName {
    companion object {
        const val PAIRING_STATE = "pairingState"
        const val BLUETOOTH_ENABLED = "bluetoothEnabled"
        /**
         * Several values differ from their constant names, such as "pairingStateToggle" here and
         * "applyActivePreset" below, so searches must use the string value.
         */
        const val BLUETOOTH_PAIRING_TOGGLE = "pairingStateToggle"
        const val MIC_MUTE_ENABLED = "muteButtonEnabled"
        const val AUTO_FRAME_ENABLED = "autoframingEnabled"
        const val MIC_MUTE = "micMute"
        const val MIC_MUTE_TOGGLE = "micMuteToggle"
        const val LOUD_SPEAKER_MUTE = "loudspeakerMute"
        const val LOUD_SPEAKER_MUTE_TOGGLE = "loudspeakerMuteToggle"
        const val LOUD_SPEAKER_VOLUME = "loudspeakerVolume"
        const val ACTIVE_PRESET = "activePreset"
        const val PAN_LEFT = "panLeft"
        const val PAN_RIGHT = "panRight"
        const val TILT_UP = "tiltUp"
        const val TILT_DOWN = "tiltDown"
        const val ZOOM = "zoom"

        const val SAVE_PRESET_FIRST = "savePresetFirst"
        const val SAVE_PRESET_SECOND = "savePresetSecond"
        const val APPLY_PRESET = "applyActivePreset"

        /**
         * This uses the generic value "state", unlike AUTO_FRAME_ENABLED's "autoframingEnabled".
         */
        const val AUTO_FRAME = "state"
    }
}
