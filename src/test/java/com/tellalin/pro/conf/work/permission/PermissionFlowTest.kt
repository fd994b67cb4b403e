/*
 * Walks PermissionActivity through its screens: storage on an old release, microphone once,
 * Bluetooth permission, location permission with its deny-alert and don't-ask screens, and the
 * screens for Bluetooth or location switched off. The flow ends on the device list or the
 * no-product screen. Each permissionScreen call starts a fresh PermissionActivity, which picks its
 * first screen from the phone's state at that moment. Saved markers such as
 * saveMicrophonePermissionScreenShown skip screens that have already been shown.
 */
package com.tellalin.pro.conf.work.permission

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.fragment.app.Fragment
import com.tellalin.pro.conf.work.Phone
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.SplashActivity
import com.tellalin.pro.conf.work.devices.DeviceListNewActivity
import com.tellalin.pro.conf.work.devices.NoProductFoundActivity
import com.tellalin.pro.conf.work.saveBluetoothPermissionScreenShown
import com.tellalin.pro.conf.work.saveMicrophonePermissionScreenShown
import com.tellalin.pro.conf.work.settings.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

class PermissionFlowTest : Phone() {

    /**
     * The fragment currently shown in fragment_container, or null if there is none.
     */
    private val PermissionActivity.screen: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Sets the shadow package manager's answer for coarse location, the only permission
     * LocationPermissionInfoFragment asks about when it tells a plain denial from "don't ask
     * again".
     */
    private fun rationale(show: Boolean) = shadowOf(app.packageManager)
        .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, show)

    private fun permissionScreen(): PermissionActivity = launch(PermissionActivity::class.java)

    @Test
    fun nothingGranted_splashOpensPermissionScreen_bluetoothPermissionAllowed_leadsOn() {
        // Marks the microphone screen as already shown, so the flow begins at the Bluetooth
        // permission.
        saveMicrophonePermissionScreenShown(app)
        launch(SplashActivity::class.java)
        // Gives the splash two seconds before it asks for the next activity.
        idle(2000)
        val activity = next(PermissionActivity::class.java)
        assertTrue(activity.screen is BluetoothPermissionFragment)

        activity.tap<View>(R.id.btn_allow_bluetooth_permission)
        // answerPermissions grants the permissions first, then hands the result to the activity,
        // which passes it on to the fragment that asked.
        answerPermissions(activity, granted = true)

        assertTrue(activity.screen is LocationPermissionInfoFragment)
    }

    @Test
    fun locationPermission_grantedDeniedAndDoNotAsk_reachTheirScreens() {
        saveMicrophonePermissionScreenShown(app)
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val activity = permissionScreen()
        assertTrue(activity.screen is LocationPermissionInfoFragment)

        // With the rationale flag true, a denial counts as plain, so the first screen hands over
        // to the deny-alert screen.
        rationale(true)
        activity.tap<View>(R.id.btn_allow_location_permission)
        answerPermissions(activity, granted = false)
        assertTrue(activity.screen is LocationPermissionDenyAlertFragment)

        // The deny-alert screen asks again, and a second plain denial from there leads to the
        // don't-ask screen.
        activity.tap<View>(R.id.btn_allow_location_permission)
        answerPermissions(activity, granted = false)
        assertTrue(activity.screen is LocationPermissionDoNotAskFragment)

        // "Don't ask again" from the first screen goes straight to the don't-ask screen.
        val again = permissionScreen()
        assertTrue(again.screen is LocationPermissionInfoFragment)
        // With the flag false, the same denial is read as "don't ask again".
        rationale(false)
        again.tap<View>(R.id.btn_allow_location_permission)
        answerPermissions(again, granted = false)
        assertTrue(again.screen is LocationPermissionDoNotAskFragment)

        // Opening the system settings and granting there leads on when the user comes back.
        val settings = permissionScreen()
        assertTrue(settings.screen is LocationPermissionDoNotAskFragment)
        // A resume without the settings page opened reports nothing, because
        // isSystemSettingsOpened is still false.
        visitElsewhere { }
        assertTrue(settings.screen is LocationPermissionDoNotAskFragment)
        settings.tap<View>(R.id.btn_open_settings)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The grant happens while the app is stopped. On resume the fragment reports the return
        // from settings, and the host moves on to the Bluetooth-off screen.
        visitElsewhere { grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION) }
        assertTrue(settings.screen is BluetoothOffFragment)

        // Allowed on the first screen: on to the next one.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Location is revoked again and the rationale flag put back, so the fresh screen starts on
        // the info screen.
        rationale(true)
        val allowed = permissionScreen()
        allowed.tap<View>(R.id.btn_allow_location_permission)
        answerPermissions(allowed, granted = true)
        assertTrue(allowed.screen is BluetoothOffFragment)
    }

    @Test
    fun microphoneScreen_shownOnce_eitherAnswerLeadsOn() {
        val activity = permissionScreen()
        assertTrue(activity.screen is MicrophonePermissionFragment)
        activity.tap<View>(R.id.btn_allow_microphone_permission)
        answerPermissions(activity, granted = false)
        assertTrue(activity.screen is BluetoothPermissionFragment)

        assertFalse(permissionScreen().screen is MicrophonePermissionFragment)
    }

    @Test
    fun storageScreen_onOldReleasesOnly_shownOnce() {
        // SDK_INT is a static field that outlives this test, so it is set back in finally even
        // when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            val activity = permissionScreen()
            assertTrue(activity.screen is StoragePermissionFragment)
            // Refusing storage still leads on to the microphone screen.
            activity.tap<View>(R.id.btn_dont_allow)
            assertTrue(activity.screen is MicrophonePermissionFragment)
            assertFalse(permissionScreen().screen is StoragePermissionFragment)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun bluetoothOffScreen_allowTurnsBluetoothOn_denyStays() {
        saveMicrophonePermissionScreenShown(app)
        readyPhone()
        // Everything is ready except Bluetooth, so the first screen is the Bluetooth-off one.
        bluetooth(false)
        val activity = permissionScreen()
        assertTrue(activity.screen is BluetoothOffFragment)

        activity.tap<View>(R.id.img_bluetooth)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button leaves the adapter off and the screen unchanged.
        idle(0)
        assertFalse(adapter.isEnabled)
        assertTrue(activity.screen is BluetoothOffFragment)

        activity.tap<View>(R.id.img_bluetooth)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
        assertTrue(adapter.isEnabled)
        // Sends the state-change broadcast the app's receivers wait on; after it the list opens
        // with launchScreen "Permission".
        bluetooth(true)
        assertEquals("Permission", next(DeviceListNewActivity::class.java).intent.getStringExtra("launchScreen"))
    }

    @Test
    fun locationOffScreens_turningOnLeadsOn() {
        saveMicrophonePermissionScreenShown(app)
        readyPhone()
        // With only location off, the location-off screen shows; switching it on opens the list.
        location(false)
        val activity = permissionScreen()
        assertTrue(activity.screen is LocationOffFragment)
        location(true)
        next(DeviceListNewActivity::class.java)

        bluetooth(false)
        // With both off, the combined screen shows; turning location back on leaves only the
        // Bluetooth-off screen.
        location(false)
        val both = permissionScreen()
        assertTrue(both.screen is BluetoothLocationOffFragment)
        location(true)
        assertTrue(both.screen is BluetoothOffFragment)
    }

    @Test
    fun doItLater_endsTheFlowOnNoProductFound_settingsIconOpensSettings() {
        saveMicrophonePermissionScreenShown(app)
        readyPhone()
        bluetooth(false)
        val activity = permissionScreen()
        // "Do it later" ends the flow on the no-product screen and finishes the permission screen.
        activity.tap<View>(R.id.btn_bluetooth_do_it_later)
        next(NoProductFoundActivity::class.java)
        assertTrue(activity.isFinishing)

        // A Bluetooth permission asked for before and not granted leads to the don't-ask screen.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // Marks the Bluetooth screen as already shown while BLUETOOTH_SCAN stays denied.
        saveBluetoothPermissionScreenShown(app)
        val doNotAsk = permissionScreen()
        assertTrue(doNotAsk.screen is LocationPermissionDoNotAskFragment)
        doNotAsk.tap<View>(R.id.img_setting)
        // The settings icon opens SettingActivity with navigationFrom set to "DeviceList".
        assertEquals("DeviceList", next(SettingActivity::class.java).intent.getStringExtra("navigationFrom"))
        doNotAsk.tap<View>(R.id.btn_location_do_not_ask_do_it_later)
        next(NoProductFoundActivity::class.java)
    }

    @Test
    fun everythingGranted_opensDeviceListFromPermission() {
        readyPhone()
        permissionScreen()
        // With every permission and switch ready, the permission screen goes straight to the list
        // with launchScreen "Permission".
        assertEquals("Permission", next(DeviceListNewActivity::class.java).intent.getStringExtra("launchScreen"))
    }

    @Test
    fun back_doesNothingOnPermissionScreen() {
        val activity = permissionScreen()
        // Back is ignored here: the activity does not start finishing.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }
}
