package com.tellalin.pro.conf.work.constants

/**
 *  An enum representation of possible camera active presets
 */
enum class ActivePreset(val state: Byte) {
    /**
     * Each preset carries a one-byte state value, counting from 0x01.
     */
    HOME(0x01),
    ONE(0x02),
    TWO(0x03)
}
