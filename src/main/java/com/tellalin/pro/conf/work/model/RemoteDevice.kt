/*
 * Mutable record of a discovered remote device, including its BLE connection state.
 */
package com.tellalin.pro.conf.work.model

import com.tellalin.pro.conf.work.constants.ConnectionState

data class RemoteDevice (
    var serialNumber: String,
    var deviceName: String?,
    var deviceAddress: String,
    var deviceType: Int,
    var bleConnectionState: ConnectionState,
    var uuid: String
)
