package com.tellalin.pro.conf.work.constants

/**
 *  An enum representation of possible device connection states
 */
enum class ConnectionState {
    /**
     * Declaration order sets ordinals, so reordering changes any ordinal-based comparison.
     */
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED,
    DATA_DOWNLOADING,
    DATA_DOWNLOADED,
    CONNECTION_ERROR,
    DISCONNECTING,
    DISCONNECTED
}
