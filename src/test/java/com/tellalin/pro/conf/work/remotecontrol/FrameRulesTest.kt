/*
 * Checks the three-byte frames. CommandBuilder writes an action number, the command id from the
 * parsed BLE table and an argument, in that order. ResponseParser accepts only frames of exactly
 * three bytes.
 */
package com.tellalin.pro.conf.work.remotecontrol

import com.tellalin.pro.conf.work.Phone
import com.tellalin.pro.conf.work.model.Response
import com.tellalin.pro.conf.work.parseBLEApi
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FrameRulesTest : Phone() {

    @Test
    fun commandBuilder_framesTheTablesIds_unknownActionGivesZeros() {
        val table = parseBLEApi(app)
        val builder = CommandBuilder(table)
        // Integer.decode reads BLE_COMMAND as decimal, or as hex when it has a 0x prefix.
        val zoom = Integer.decode(table.getValue("zoom").BLE_COMMAND).toByte()
        assertArrayEquals(byteArrayOf(1, zoom, 0), builder.prepareCommand("zoom", 1))
        assertArrayEquals(byteArrayOf(2, zoom, 7), builder.prepareCommandWithArgument("zoom", 7))
        // Action 5 with prepareCommand gives three zero bytes, not a frame.
        assertArrayEquals(byteArrayOf(0, 0, 0), builder.prepareCommand("zoom", 5))
    }

    @Test
    fun responseParser_takesOnlyThreeByteFrames() {
        assertEquals(Response(4, 16, 1), ResponseParser().parse(byteArrayOf(4, 16, 1)))
        assertNull(ResponseParser().parse(byteArrayOf(4, 16)))
    }
}
