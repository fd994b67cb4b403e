/*
 * Builds three-byte frames of action, command code and argument from a name-to-Command map.
 * ResponseParser reads back frames of the same size.
 */
package com.tellalin.pro.conf.work.remotecontrol

import android.util.Log
import com.tellalin.pro.conf.work.model.Command

open class CommandBuilder(private val commandsMap: Map<String, Command>) {

    fun prepareCommand(commandName: String, action: Byte): ByteArray {
        Log.d(TAG, "prepareCommand() :$commandName")

        var command: ByteArray = ByteArray(COMMAND_SIZE)

        // The name must be present in commandsMap. Integer.decode reads decimal, 0x-hex or
        // leading-zero octal, and toByte keeps the low eight bits, so "0x1A" gives 26 and "300"
        // gives 44.
        val commandSpec = commandsMap[commandName]
        val blecommand = commandSpec?.BLE_COMMAND
        when (action) {
            ACTION_PERFORM, ACTION_RETRIEVE, ACTION_SUBSCRIBE -> {
                command = byteArrayOf(
                    action,
                    Integer.decode(blecommand).toByte(),
                    0x00
                )
            }
            else -> {
                // Any other action, ACTION_UPDATE included, returns the zero-filled frame made
                // above, {0, 0, 0}.
                Log.e(TAG, "Unknown Action for prepareCommand()")
            }
        }

        return command
    }

    fun prepareCommandWithArgument(commandName: String, argument: Byte): ByteArray {
        Log.d(TAG, "prepareCommandWithArgument()")

        val commandSpec = commandsMap[commandName]
        val bleCommand = Integer.decode(commandSpec?.BLE_COMMAND).toByte()

        // Update frames put the caller's argument in the third byte, where prepareCommand always
        // writes 0x00.
        return byteArrayOf(
            ACTION_UPDATE,
            bleCommand,
            argument
        )
    }



    companion object {
        const val TAG = "@@CommandBuilder"
        const val COMMAND_SIZE = 3
        const val ACTION_RETRIEVE: Byte = 1
        const val ACTION_UPDATE: Byte = 2
        const val ACTION_PERFORM: Byte = 3
        const val ACTION_SUBSCRIBE: Byte = 9
        const val ACTION_NOTIFY: Byte = 7
        const val ACTION_RETRIEVED: Byte = 4
    }
}
