/*
 * Runs the remote-control path against a StandInBar. The list finds the bar, a row tap connects,
 * and RemoteControlActivity loads the bar's settings and sends frames as the user drags, taps and
 * holds. Frames are counted by their first two bytes, the action number and the command id. Ids
 * come from the app's own BLE table, so the tests follow it. Time advances only through Phone.idle
 * in 16 ms steps, so hold and drag lengths stand for real touch durations. Phone clears the shared
 * view-model map after each test.
 */
package com.tellalin.pro.conf.work.remotecontrol

import android.app.Activity
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tellalin.pro.conf.work.Phone
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.constants.ConnectionState
import com.tellalin.pro.conf.work.constants.ScanStatus
import com.tellalin.pro.conf.work.devices.AutoConnectActivity
import com.tellalin.pro.conf.work.devices.ConnectionErrorActivity
import com.tellalin.pro.conf.work.devices.DeviceListNewActivity
import com.tellalin.pro.conf.work.devices.DeviceListViewModel
import com.tellalin.pro.conf.work.devices.DeviceListViewModelFactory
import com.tellalin.pro.conf.work.devices.PairingDialogFragment
import com.tellalin.pro.conf.work.launchAutoConnectActivity
import com.tellalin.pro.conf.work.model.RemoteDevice
import com.tellalin.pro.conf.work.permission.PermissionActivity
import com.tellalin.pro.conf.work.settings.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.StandInBar
import java.io.File

class RemoteControlTest : Phone() {

    private val bar by lazy { StandInBar() }

    /** How many frames with this action and command id the bar received. */
    private fun sent(action: Int, id: Int) = bar.received.count { it[0].toInt() == action && it[1].toInt() == id }

    /**
     * Throws NoSuchElementException for a name that is not in the table, so a renamed command
     * fails the test loudly.
     */
    private fun id(name: String) = commandIds.getValue(name)

    /**
     * Maps each command name to its numeric id, decoded from the BLE_COMMAND string in the table
     * parseBLEApi reads.
     */
    private val commandIds by lazy {
        com.tellalin.pro.conf.work.parseBLEApi(app).mapValues { Integer.decode(it.value.BLE_COMMAND) }
    }

    private fun listWithBar(nearby: StandInBar = bar): DeviceListNewActivity {
        readyPhone()
        nearby.switchOn()
        val list = launch(DeviceListNewActivity::class.java,
            Intent(app, DeviceListNewActivity::class.java).putExtra("launchScreen", "Splash"))
        // 3.2 s covers the three-second wait before the list shows a found bar, so row() has a
        // child to return.
        idle(3200)
        return list
    }

    /**
     * The first row only; every test here lists a single bar at the moment it calls this.
     */
    private fun DeviceListNewActivity.row(): View = findViewById<RecyclerView>(R.id.rvItems).getChildAt(0)

    private fun connectFromRow(): RemoteControlActivity {
        val list = listWithBar()
        list.row().performClick()
        // 500 ms lets the connection and its setup frames finish before the remote activity the
        // list asked for is launched.
        idle(500)
        return next(RemoteControlActivity::class.java)
    }

    /**
     * Builds a touch at the view's middle height, with x defaulting to the centre. Giving every
     * event the same downTime keeps them in one gesture.
     */
    private fun View.touch(action: Int, downTime: Long, x: Float = width / 2f) {
        dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, height / 2f, 0))
    }

    /**
     * Idles between press and lift, so the view's timed repeats and long-press checks run as they
     * would under a real finger.
     */
    private fun View.hold(millis: Long) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, down)
        idle(millis)
        touch(MotionEvent.ACTION_UP, down)
        idle(0)
    }

    /**
     * Maps progress to x on the track as paddingLeft + span × progress / max. With a span of 200,
     * a max of 100 and a target of 80, the move lands 160 px past the left padding. The thumb is
     * pressed where it is, moved, held for millis so update frames go out, and then released.
     */
    private fun SeekBar.drag(toProgress: Int, millis: Long) {
        val down = SystemClock.uptimeMillis()
        val span = width - paddingLeft - paddingRight
        touch(MotionEvent.ACTION_DOWN, down, paddingLeft + span * progress.toFloat() / max)
        touch(MotionEvent.ACTION_MOVE, down, paddingLeft + span * toProgress.toFloat() / max)
        idle(millis)
        touch(MotionEvent.ACTION_UP, down, paddingLeft + span * toProgress.toFloat() / max)
        idle(100)
    }

    /**
     * The resource id the shown drawable was built from, read through its shadow.
     */
    private fun ImageView.shows() = shadowOf(drawable).createdFromResId

    private fun model() = DeviceListViewModelFactory.getViewModel("DeviceListViewModel") as DeviceListViewModel

    @Test
    fun connectFromRow_showsConnecting_thenRemoteShowsTheBarsValues() {
        // The bar reports its mute button as disabled, which shows below as a mic dimmed to alpha
        // 75 that cannot be tapped.
        bar.settings["muteButtonEnabled"] = 0
        val list = listWithBar()
        list.row().performClick()
        // Three frames in, the row shows the connecting text and spinner; the connection itself
        // needs up to 500 ms more.
        idle(48)
        assertEquals("Connecting", list.row().findViewById<TextView>(R.id.txt_connected).text)
        assertEquals(View.VISIBLE, list.row().findViewById<View>(R.id.progress_circular).visibility)
        idle(500)
        assertEquals("Connected", list.row().findViewById<TextView>(R.id.txt_connected).text)
        val remote = next(RemoteControlActivity::class.java)
        idle(100)

        // Nine frames reach the bar while connecting and setting up; the reconnect test expects
        // the same nine again.
        assertEquals(9, bar.received.size)
        // The seek bars start from the values the bar reported, not from layout defaults.
        assertEquals(50, remote.findViewById<SeekBar>(R.id.seekBar_volume).progress)
        assertEquals(3, remote.findViewById<SeekBar>(R.id.seekBar_zoom).progress)
        val mic = remote.findViewById<ImageView>(R.id.img_mic)
        assertEquals(R.drawable.mic_unmute_toggle_background, mic.shows())
        assertEquals(75, mic.imageAlpha)
        assertFalse(mic.isEnabled)
        assertEquals(R.drawable.ic_speaker_volume, remote.findViewById<ImageView>(R.id.img_volume).shows())
        assertEquals(R.drawable.autoframe_off_toggle_background, remote.findViewById<ImageView>(R.id.img_autoframe).shows())
        // The app's log file names the service that was found.
        assertTrue(File(app.getExternalFilesDir("MyFileStorage"), "RemoteAppLogs.txt").readLines()
            .contains("@@BLECommunication: Service characteristic UUID found: ${StandInBar.FIRST_MODEL_SERVICE}"))

        // The scan that connect() stopped must not come back 30 s later.
        idle(31000)
        assertEquals(ScanStatus.SCAN_STOPPED, model().scanResultLiveData.value?.status)
    }

    @Test
    fun volumeAndZoom_dragSendsUpdatesAndTheFinalValue_padFollowsZoom() {
        val remote = connectFromRow()
        // Action 2 carries an argument, as prepareCommandWithArgument builds it. A 1.2 s drag
        // sends at least three volume updates, and the last sets the bar to 80.
        remote.findViewById<SeekBar>(R.id.seekBar_volume).drag(80, 1200)
        assertTrue(sent(2, id("loudspeakerVolume")) >= 3)
        assertEquals(80, bar.settings["loudspeakerVolume"])

        val zoom = remote.findViewById<SeekBar>(R.id.seekBar_zoom)
        // Zoom 0 disables tilt up on the pad, and zoom 5 enables pan left again, so the pad
        // follows the zoom level.
        zoom.drag(0, 600)
        assertEquals(0, bar.settings["zoom"])
        assertFalse(remote.findViewById<View>(R.id.img_btn_up).isEnabled)
        zoom.drag(5, 600)
        assertEquals(5, bar.settings["zoom"])
        assertTrue(remote.findViewById<View>(R.id.img_btn_left).isEnabled)
    }

    @Test
    fun pad_tapSendsOnce_holdRepeatsEveryHalfSecond_homeAndPresetsApply() {
        val remote = connectFromRow()
        // Action 3 is a bare command; a single tap sends it exactly once.
        remote.findViewById<View>(R.id.img_btn_up).performClick()
        idle(0)
        assertEquals(1, sent(3, id("tiltUp")))
        // Held 1.6 s with a repeat every half second: sends near 0, 0.5, 1.0 and 1.5 s, of which
        // at least three are required.
        remote.findViewById<View>(R.id.img_btn_left).hold(1600)
        assertTrue(sent(3, id("panLeft")) >= 3)
        // The count taken at release must not grow during the next second.
        val afterRelease = sent(3, id("panLeft"))
        idle(1000)
        assertEquals(afterRelease, sent(3, id("panLeft")))

        // A press that ends in a cancel (a parent takes the gesture) stops repeating too.
        for ((pad, command) in listOf(R.id.img_btn_up to "tiltUp", R.id.img_btn_down to "tiltDown",
                R.id.img_btn_left to "panLeft", R.id.img_btn_right to "panRight")) {
            val view = remote.findViewById<View>(pad)
            val down = SystemClock.uptimeMillis()
            view.touch(MotionEvent.ACTION_DOWN, down)
            // 1.1 s of holding lets repeats start before the cancel arrives.
            idle(1100)
            view.touch(MotionEvent.ACTION_CANCEL, down)
            val afterCancel = sent(3, id(command))
            idle(1000)
            // The command name is the assertion message, so a failure names the pad that kept
            // repeating.
            assertEquals(command, afterCancel, sent(3, id(command)))
        }

        // Home sets the bar's active preset to 1, and preset 2 sets it to 3; each also sends
        // applyActivePreset, which makes two in all.
        remote.findViewById<View>(R.id.img_btn_home).performClick()
        idle(0)
        assertEquals(1, bar.settings["activePreset"])
        remote.findViewById<View>(R.id.img_preset2).performClick()
        idle(0)
        assertEquals(3, bar.settings["activePreset"])
        assertEquals(2, sent(3, id("applyActivePreset")))
    }

    @Test
    fun presetHold_threeSecondsSaves_shorterSavesNothing() {
        val remote = connectFromRow()
        val preset1 = remote.findViewById<View>(R.id.img_preset1)
        // A 1.5 s hold and 3 s of waiting after release still save nothing, so the three seconds
        // must pass while the finger is down.
        preset1.hold(1500)
        idle(3000)
        assertEquals(0, sent(3, id("savePresetFirst")))

        // A 3.1 s hold sends one save and shows the preset-saved text.
        preset1.hold(3100)
        idle(1000)
        assertEquals(1, sent(3, id("savePresetFirst")))
        assertTrue(remote.showsText(remote.getString(R.string.preset1_saved)))
    }

    @Test
    fun toggles_autoFrameMicAndSpeaker_followTheBarsAnswer() {
        val remote = connectFromRow()
        // 100 ms lets the bar answer; the icon and text change with the state the bar stores.
        remote.findViewById<View>(R.id.img_autoframe).performClick()
        idle(100)
        assertEquals(1, bar.settings["state"])
        assertEquals(R.drawable.autoframe_on_toggle_background, remote.findViewById<ImageView>(R.id.img_autoframe).shows())
        assertTrue(remote.showsText(remote.getString(R.string.auto_frame_on)))

        remote.findViewById<View>(R.id.img_mic).performClick()
        idle(100)
        assertEquals(1, bar.settings["micMute"])
        assertEquals(R.drawable.mic_mute_toggle_background, remote.findViewById<ImageView>(R.id.img_mic).shows())

        remote.findViewById<View>(R.id.img_volume).performClick()
        idle(100)
        assertEquals(1, bar.settings["loudspeakerMute"])
        assertEquals(R.drawable.ic_speaker_mute, remote.findViewById<ImageView>(R.id.img_volume).shows())
    }

    @Test
    fun bluetoothTap_showsTheHoldHint_closeAndSettingsLeave() {
        val remote = connectFromRow()
        // A plain tap on Bluetooth shows the press-and-hold hint at once.
        remote.findViewById<View>(R.id.img_bluetooth).performClick()
        assertEquals(View.VISIBLE, remote.findViewById<View>(R.id.rlyt_progress).visibility)
        assertEquals(remote.getString(R.string.bluetooth_press_and_hold), remote.findViewById<TextView>(R.id.txt_progress).text)
        // The hint is gone within 1.1 s.
        idle(1100)
        assertEquals(View.GONE, remote.findViewById<View>(R.id.rlyt_progress).visibility)

        // Settings opened from the remote show a disconnect button naming the connected room.
        remote.findViewById<View>(R.id.toolbar_setting).performClick()
        val settings = next(SettingActivity::class.java)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.btn_disconnect_vb).visibility)
        assertEquals(settings.getString(R.string.disconnect, "Room 1"), settings.findViewById<Button>(R.id.btn_disconnect_vb).text)

        // Close returns to the list with launchScreen "remote" and finishes the remote.
        remote.findViewById<View>(R.id.toolbar_close).performClick()
        val list = next(DeviceListNewActivity::class.java)
        assertEquals("remote", list.intent.getStringExtra("launchScreen"))
        assertTrue(remote.isFinishing)
        // The list scales its text on the screen's own metrics, and leaves them whole.
        val screen = DisplayMetrics().also { list.windowManager.defaultDisplay.getMetrics(it) }
        assertEquals(screen.widthPixels, list.resources.displayMetrics.widthPixels)
        assertEquals(screen.density, list.resources.displayMetrics.density)
    }

    @Test
    fun barsPairingButton_opensRemoteDisconnectedWithOnlyDismiss() {
        val remote = connectFromRow()
        // The bar's own pairing button drops the link; the error screen opens in its disconnected
        // form, with no try-again.
        bar.pressPairingButton()
        idle(100)
        val error = next(ConnectionErrorActivity::class.java)
        // Only dismiss is offered, since try-again is hidden.
        assertEquals(View.GONE, error.findViewById<View>(R.id.btn_try_again).visibility)
        assertEquals(error.getString(R.string.remote_disconnected), error.findViewById<TextView>(R.id.txt_connection_error_heading).text)
        assertTrue(remote.isFinishing)
    }

    @Test
    fun bluetoothHold_opensThePairingSheet_pairPhoneSendsAndOpensBluetoothSettings_returnReconnects() {
        val remote = connectFromRow()
        // A 3.1 s hold on Bluetooth opens the pairing sheet; "return to remote" closes it and
        // leaves the bar's pairing state at 0.
        remote.findViewById<View>(R.id.img_bluetooth).hold(3100)
        idle(1000)
        var sheet = remote.supportFragmentManager.fragments.filterIsInstance<PairingDialogFragment>().single()
        sheet.requireDialog().findViewById<View>(R.id.btn_return_to_remote).performClick()
        idle(100)
        assertTrue(remote.supportFragmentManager.fragments.none { it is PairingDialogFragment })
        assertEquals(0, bar.settings["pairingState"])

        remote.findViewById<View>(R.id.img_bluetooth).hold(3100)
        idle(1000)
        sheet = remote.supportFragmentManager.fragments.filterIsInstance<PairingDialogFragment>().single()
        // "Pair phone" sets the bar's pairing state to 1 and opens the system Bluetooth settings
        // for a result.
        sheet.requireDialog().findViewById<View>(R.id.btn_pair_phone).performClick()
        idle(100)
        assertEquals(1, bar.settings["pairingState"])
        val bluetoothSettings = shadowOf(remote).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, bluetoothSettings.action)

        // Back from the settings with the phone paired to the bar's audio: the remote reconnects.
        val audio = ReflectionHelpers.callConstructor(BluetoothA2dp::class.java,
            ClassParameter.from(Context::class.java, app), ClassParameter.from(BluetoothAdapter::class.java, adapter))
        // BluetoothA2dp has no public constructor, so the proxy above is built by reflection. Here
        // it lists the bar's address as connected for audio.
        shadowOf(audio).addDevice(adapter.getRemoteDevice(bar.address), BluetoothProfile.STATE_CONNECTED)
        // The shadow adapter hands this proxy to the app when it asks for the A2DP profile.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, audio)
        val framesBefore = bar.received.size
        // Delivering the settings result runs the app's return handling; within 500 ms it
        // reconnects and sends the nine setup frames again.
        shadowOf(remote).receiveResult(bluetoothSettings, Activity.RESULT_OK, null)
        idle(500)
        assertEquals(framesBefore + 9, bar.received.size)
    }

    @Test
    fun secondModelBar_connects_thenARefreshWithoutItListsTheNextBarWithItsOwnImage() {
        // A bar with the second model's service; after connecting it also gets nine frames.
        val room2 = StandInBar("LE-Room 2", "00:11:22:33:44:66", StandInBar.SECOND_MODEL_SERVICE)
        listWithBar(room2).row().performClick()
        idle(500)
        next(RemoteControlActivity::class.java).findViewById<View>(R.id.toolbar_close).performClick()
        assertEquals(9, room2.received.size)
        val list = next(DeviceListNewActivity::class.java)
        idle(48)
        // Back on the list, the row shows the second model's image.
        assertEquals(R.drawable.vbs_src_img, list.row().findViewById<ImageView>(R.id.img_device).shows())

        // The refresh starts a new scan. Switching the second bar off means that scan finds
        // nothing, and the model's map ends up empty.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(list.findViewById(R.id.swipeContainer), "mListener").onRefresh()
        room2.switchOff()
        idle(100)
        assertEquals(emptyMap<String, RemoteDevice>(), model().devicesMap.value)
        // The default bar appears within 600 ms and is listed with the first model's image, not
        // the image from the row before.
        bar.switchOn()
        idle(600)
        assertEquals("Room 1", list.row().findViewById<TextView>(R.id.txt_device_name).text)
        assertEquals(R.drawable.ic_bar, list.row().findViewById<ImageView>(R.id.img_device).shows())
    }

    @Test
    fun refusingBar_retriedFiveTimes_thenErrorScreen_tryAgainAndDismiss() {
        // A refusing bar fails every try; 2 s covers all five retries before the error screen
        // opens.
        bar.refusing = true
        val list = listWithBar()
        list.row().performClick()
        idle(2000)
        val error = next(ConnectionErrorActivity::class.java)

        // Try again with the bar now accepting opens the remote and finishes the error screen.
        bar.refusing = false
        error.findViewById<View>(R.id.btn_try_again).performClick()
        idle(500)
        next(RemoteControlActivity::class.java)
        assertTrue(error.isFinishing)

        // Launched directly, the error screen's dismiss goes to the list with launchScreen
        // "Splash".
        val again = launch(ConnectionErrorActivity::class.java)
        again.findViewById<View>(R.id.btn_dismiss).performClick()
        assertEquals("Splash", next(DeviceListNewActivity::class.java).intent.getStringExtra("launchScreen"))
    }

    @Test
    fun autoConnect_connectsAndOpensRemote_cancelGoesToTheList() {
        val list = listWithBar()
        // launchAutoConnectActivity asks for AutoConnectActivity with the bar's name and address;
        // it connects and opens the remote within 500 ms.
        launchAutoConnectActivity(list, bar.name, bar.address)
        next(AutoConnectActivity::class.java)
        idle(500)
        next(RemoteControlActivity::class.java)

        launchAutoConnectActivity(list, bar.name, bar.address)
        // Cancelling auto-connect opens the list with launchScreen "auto".
        next(AutoConnectActivity::class.java).findViewById<View>(R.id.btn_cancel).performClick()
        assertEquals("auto", next(DeviceListNewActivity::class.java).intent.getStringExtra("launchScreen"))
    }

    @Test
    fun settingsFromRemote_disconnectDropsTheLink() {
        val remote = connectFromRow()
        remote.findViewById<View>(R.id.toolbar_setting).performClick()
        // Disconnect from settings marks the bar DISCONNECTED in the model's map and opens the
        // list with "Splash".
        next(SettingActivity::class.java).findViewById<View>(R.id.btn_disconnect_vb).performClick()
        idle(100)
        assertEquals(ConnectionState.DISCONNECTED, model().devicesMap.value?.get(bar.address)?.bleConnectionState)
        assertEquals("Splash", next(DeviceListNewActivity::class.java).intent.getStringExtra("launchScreen"))
    }

    @Test
    fun bluetoothOrLocationSwitchedOff_onAScreen_opensThePermissionScreen() {
        val remote = connectFromRow()
        // Switching Bluetooth off while the remote shows opens the permission screen and finishes
        // the remote.
        bluetooth(false)
        next(PermissionActivity::class.java)
        assertTrue(remote.isFinishing)

        bluetooth(true)
        val list = listWithBar()
        // The same holds for location switched off while the list shows.
        location(false)
        next(PermissionActivity::class.java)
        assertTrue(list.isFinishing)
    }
}
