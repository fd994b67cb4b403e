/*
 * Splits a three-byte frame, the size CommandBuilder produces, into the action, command and value
 * of a Response. Input of any other length returns null.
 */
package com.tellalin.pro.conf.work.remotecontrol

import android.util.Log
import com.tellalin.pro.conf.work.model.Response

private const val TAG = "@@ResponseParser"

open class ResponseParser {
    fun parse(byteArray: ByteArray) : Response? {
        Log.d(TAG, "parse()")
        if (byteArray.size == CommandBuilder.COMMAND_SIZE) {
            val action = byteArray[0]
            val command = byteArray[1]
            val value = byteArray[2]
            return Response(action, command, value)
        }
        return null
    }

}
