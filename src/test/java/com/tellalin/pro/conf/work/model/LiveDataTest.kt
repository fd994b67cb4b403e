/*
 * Exercises the app's LiveData subclasses against a resumed ComponentActivity: ScanLiveData's
 * auto-connect post, the one-delivery rule of SingleLiveEvent as ConnectionLiveData shows it, and
 * the state each ConnectionLiveData post carries. Posts are delivered on the main looper, so each
 * test idles it before reading.
 */
package com.tellalin.pro.conf.work.model

import com.tellalin.pro.conf.work.Phone
import com.tellalin.pro.conf.work.constants.ConnectionState
import com.tellalin.pro.conf.work.constants.ScanStatus
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric

class LiveDataTest : Phone() {

    private val bar = RemoteDevice("0123", "LE-Room 1", "00:11:22:33:44:55", 2, ConnectionState.NOT_CONNECTED, "")
    /**
     * setup() takes the activity to resumed, so observers added with it as owner are active and
     * receive values.
     */
    private val owner = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun postAutoConnect_handsTheChirpedDeviceToAnObserver() {
        val scans = ScanLiveData<Map<String, RemoteDevice>>()
        val seen = mutableListOf<ScanData<Map<String, RemoteDevice>>?>()
        scans.observe(owner) { seen += it }
        scans.postAutoConnect(bar)
        idle(0)
        assertEquals(ScanStatus.SCAN_DEVICE_FOUND, seen.single()?.status)
        assertSame(bar, seen.single()?.chirpedDevice)
    }

    @Test
    fun singleLiveEvent_handsEachValueOnce_notToALaterObserver() {
        val events = ConnectionLiveData<RemoteDevice>()
        val first = mutableListOf<ConnectionState?>()
        val later = mutableListOf<ConnectionState?>()
        events.observe(owner) { first += it?.state }
        events.postConnecting(bar)
        idle(0)
        // The value is already set when this observer joins. The first delivery cleared
        // SingleLiveEvent's pending flag through compareAndSet, so nothing is handed to this one.
        events.observe(owner) { later += it?.state }
        idle(0)
        assertEquals(listOf(ConnectionState.CONNECTING), first)
        assertEquals(emptyList<ConnectionState?>(), later)
    }

    @Test
    fun connectionLiveData_postsTheStateItIsNamedFor() {
        val events = ConnectionLiveData<RemoteDevice>()
        events.postConnecting(bar)
        idle(0)
        assertEquals(ConnectionState.CONNECTING, events.value?.state)
        events.postConnected(bar)
        idle(0)
        assertEquals(ConnectionState.CONNECTED, events.value?.state)
    }
}
