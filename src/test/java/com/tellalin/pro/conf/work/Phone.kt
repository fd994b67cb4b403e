package com.tellalin.pro.conf.work

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.tellalin.pro.conf.work.devices.DeviceListViewModelFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Base of the tests: plays the phone around the app (permissions, Bluetooth, location, the clock,
 * and starting the activities the app asks for), as the system would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Phone {

    val app get() = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    private val screens = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        // Material keeps its snackbar queue in a static, across tests: start each with none.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null)
    }

    @After
    fun forgetSharedModel() {
        DeviceListViewModelFactory.hashMapViewModel.clear()
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Permissions, Bluetooth and location as the app needs them; the microphone is left out. */
    fun readyPhone() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        bluetooth(true)
        location(true)
    }

    /** Switches Bluetooth, then tells the receivers, as the system does. */
    fun bluetooth(on: Boolean) {
        shadowOf(adapter).setEnabled(on)
        systemBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
    }

    /** Switches the phone's location setting, then tells the receivers, as the system does. */
    fun location(on: Boolean) {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.setLocationEnabled(on)
        systemBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    /**
     * Android hands a receiver the context that registered it (the activity); Robolectric's own
     * broadcasts hand it the sender's, so the system's broadcasts are delivered here instead.
     */
    private fun systemBroadcast(intent: Intent) {
        idle(0)
        shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(intent.action) }.forEach { receiver ->
            val registeredBy = screens.map { it.get() }.firstOrNull { it.baseContext === receiver.context }
            receiver.broadcastReceiver.onReceive(registeredBy ?: receiver.context, intent)
        }
        idle(0)
    }

    /**
     * Moves the clock in frame-sized steps, at least one, running what falls due on the way (what
     * is posted behind a pending frame waits for it).
     */
    fun idle(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        repeat((millis / 16).toInt().coerceAtLeast(1)) { looper.idleFor(Duration.ofMillis(16)) }
    }

    /** Starts an activity on top of the one shown, which stops (and goes, if it finished). */
    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T {
        screens.lastOrNull()?.let { below ->
            below.pause().stop()
            if (below.get().isFinishing) below.destroy()
        }
        val controller = Robolectric.buildActivity(type, intent).setup()
        screens += controller
        idle(16)
        controller.windowFocusChanged(true)
        return controller.get()
    }

    /** The user leaves the shown activity for another app, does something there, and comes back. */
    fun visitElsewhere(there: () -> Unit) {
        val shown = screens.last()
        shown.pause().stop()
        there()
        shown.restart().resume()
        idle(0)
    }

    /** The activity the app asked the system to start last, now started. */
    fun <T : Activity> next(type: Class<T>): T {
        val intent = shadowOf(app).nextStartedActivity
        shadowOf(app).clearNextStartedActivities()
        assertEquals(type.name, intent?.component?.className)
        return launch(type, intent)
    }

    /** The user answers the system's permission dialog for the request the activity made last. */
    fun answerPermissions(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) grant(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) {
            if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        idle(0)
    }

    /** Whether a view shown in the activity's window holds this text. */
    fun Activity.showsText(text: CharSequence): Boolean {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.any { it.isShown }
    }

    fun <T : View> Activity.tap(id: Int): T = findViewById<T>(id).also { it.performClick(); idle(0) }
}
