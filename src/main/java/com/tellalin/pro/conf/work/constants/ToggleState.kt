package com.tellalin.pro.conf.work.constants

/**
 *  An enum representation of possible toggle states
 */
enum class ToggleState(val state: Byte) {
    ON(0x01),
    /**
     * OFF maps to 0x00 and ON to 0x01 as single state bytes.
     */
    OFF(0x00)
}
