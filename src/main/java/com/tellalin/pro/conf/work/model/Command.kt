/*
 * Holds one command definition as twenty String fields; as a data class it gets equality, copy and
 * toString over all of them.
 */
package com.tellalin.pro.conf.work.model

/**
 * Range limits and step are Strings, so callers must parse them before using them as numbers.
 */
data class Command(
    val ACCESS: String,
    val ACTIONS: String,
    val API_VERSION: String,
    val BLE_COMMAND: String,
    val CANONICAL_NAME: String,
    val DATA_TYPE: String,
    val DEFAULT: String,
    val DESCRIPTION: String,
    val DISK_STORED: String,
    val LABEL: String,
    val NAME: String,
    val PROVISION: String,
    val RANGE_MAX: String,
    val RANGE_MIN: String,
    val RANGE_STEP: String,
    val REBOOT: String,
    val REGEX_VALUES: String,
    val SNMP_OID: String,
    val UI_WIDGET: String,
    val VALUES_EXAMPLES: String
)
