/*
 * Checks that appendLog writes each tag and message as one "tag: message" line to
 * RemoteAppLogs.txt under MyFileStorage, and that myExternalFile points at that same file.
 */
package com.tellalin.pro.conf.work

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class AppLogTest : Phone() {

    @Test
    fun appendLog_addsOneLineAPieceToTheLogFile() {
        appendLog(app, "One", "first")
        appendLog(app, "Two", "second")
        val file = File(app.getExternalFilesDir("MyFileStorage"), "RemoteAppLogs.txt")
        assertEquals(listOf("One: first", "Two: second"), file.readLines())
        assertEquals(file, myExternalFile)
    }
}
