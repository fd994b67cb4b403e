package com.tellalin.pro.conf.work.constants

/**
 *  An enum representation of possible scan statuses
 */
enum class ScanStatus {
    SCAN_CREATED,
    SCAN_STARTED,
    SCAN_DEVICE_FOUND,
    SCAN_STOPPED,
    /**
     * SCAN_TIMEOUT and SCAN_ERROR are kept apart from a requested SCAN_STOPPED.
     */
    SCAN_TIMEOUT,
    SCAN_ERROR
}
