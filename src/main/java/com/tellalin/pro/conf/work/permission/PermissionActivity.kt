/*
 * Runs a setup flow that shows one screen at a time, walking the user through permissions and the
 * Bluetooth and location switches before it opens the device list. Each fragment it shows reports
 * back through one of the listener interfaces this activity implements. Most callbacks re-run
 * handleBluetoothOrLocationOrPermission, which checks the current state from scratch and puts the
 * screen for the first unmet condition into fragment_container. The location denial callbacks
 * instead jump straight to the deny-alert or do-not-ask screens, and the do-it-later choice leaves
 * the flow. Once all mandatory permissions are granted, the device list is launched.
 */
package com.tellalin.pro.conf.work.permission

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.appendLog
import com.tellalin.pro.conf.work.isAllMandatoryPermissionsGranted
import com.tellalin.pro.conf.work.isBluetoothOn
import com.tellalin.pro.conf.work.isBluetoothPermissionAlreadyRequested
import com.tellalin.pro.conf.work.isBluetoothPermissionGranted
import com.tellalin.pro.conf.work.isLocationEnabled
import com.tellalin.pro.conf.work.isLocationPermissionAlreadyRequested
import com.tellalin.pro.conf.work.isLocationPermissionGranted
import com.tellalin.pro.conf.work.isMicrophonePermissionAlreadyRequested
import com.tellalin.pro.conf.work.isStoragePermissionAlreadyRequested
import com.tellalin.pro.conf.work.launchDeviceListActivity
import com.tellalin.pro.conf.work.launchNoProductFoundActivity
import com.tellalin.pro.conf.work.launchSettingsActivity

class PermissionActivity : AppCompatActivity(), LocationPermissionInfoFragment.OnLocationPermissionListener,
    LocationPermissionDenyAlertFragment.OnLocationPermissionListener,
    BluetoothLocationOffFragment.OnBluetoothLocationListener,
    BluetoothOffFragment.OnBluetoothListener,
    LocationOffFragment.OnLocationListener,
    LocationPermissionDoNotAskFragment.LocationPermissionDoNotAskListener,
    StoragePermissionFragment.OnStoragePermissionListener,
    MicrophonePermissionFragment.OnMicrophonePermissionListener,
    BluetoothPermissionFragment.OnBluetoothPermissionListener {



    companion object {
        const val SHARED_PREFERENCE_MODE = Context.MODE_PRIVATE
        private const val TAG = "@@PermissionActivity"
        const val PREF_FILE_NAME = "com.tellalin.remote.location.permission.prefs"
        /**
         * There is one key per permission step, each naming an already-requested flag. None of
         * these constants are read inside this class.
         */
        const val PREF_KEY_LOCATION_PERMISSION  = "LocationPermissionAlreadyRequested"
        const val PREF_KEY_BLUETOOTH_PERMISSION  = "BluetoothPermissionAlreadyRequested"
        const val PREF_KEY_STORAGE_PERMISSION  = "StoragePermissionAlreadyRequested"
        const val PREF_KEY_MICROPHONE_PERMISSION  = "MicrophonePermissionAlreadyRequested"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        applicationContext.appendLog(TAG, "onCreate()")
        setContentView(R.layout.activity_location_permissions)
        // On recreation the fragment manager restores the fragment that was showing, so the flow
        // is not run again. Running it would replace that restored screen.
        if(savedInstanceState != null){
            return
        }
        handleBluetoothOrLocationOrPermission()
    }

    /**
     * The user can only leave the flow through the screens' own actions. Do-it-later, for example,
     * finishes this activity.
     */
    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    override fun onStoragePermissionRequested() {
        handleBluetoothOrLocationOrPermission()
    }

    override fun onDoNotAllowStoragePermissionButton() {
        handleBluetoothOrLocationOrPermission()
    }

    /**
     * Granting and refusing the microphone both just re-evaluate. The microphone step depends on
     * whether it was already requested, not on whether it was granted, so either answer moves the
     * flow on.
     */
    override fun onMicrophonePermissionRequested() {
        handleBluetoothOrLocationOrPermission()
    }

    override fun onDoNotAllowMicrophonePermissionButton() {
        handleBluetoothOrLocationOrPermission()
    }


    override fun onBluetoothPermissionRequested() {
        Log.i(TAG, " onBluetoothPermissionRequested()")
        applicationContext.appendLog(TAG, "onBluetoothPermissionGranted()")
        handleBluetoothOrLocationOrPermission()
    }

    override fun onLocationPermissionGranted() {
        Log.i(TAG, " onLocationPermissionGranted()")
        applicationContext.appendLog(TAG, "onLocationPermissionGranted()")
        handleBluetoothOrLocationOrPermission()
    }

    /**
     * This is the only callback here that finishes the activity. It opens the no-product-found
     * screen first.
     */
    override fun onDoItLaterSelected() {
        Log.i(TAG, "onDoItLaterSelected()")
        applicationContext.appendLog(TAG, "onDoItLaterSelected()")
        launchNoProductFoundActivity(false)
        finish()
    }

    override fun onBluetoothOn() {
        Log.i(TAG, " onBluetoothOn()")
        applicationContext.appendLog(TAG, "onBluetoothOn()")
        handleBluetoothOrLocationOrPermission()
    }

    override fun onLocationChanged() {
        Log.i(TAG, "onLocationChanged()")
        applicationContext.appendLog(TAG, "onLocationChanged()")
        handleBluetoothOrLocationOrPermission()
    }

    override fun onBluetoothOrLocationChange() {
        Log.i(TAG, "onBluetoothOrLocationChange()")
        applicationContext.appendLog(TAG, "onBluetoothOrLocationChange()")
        handleBluetoothOrLocationOrPermission()
    }

    /**
     * Location denial callbacks change the screen directly instead of re-evaluating. Re-evaluating
     * would pick a screen from the rationale state rather than from the user's choice.
     */
    override fun onDoNotAskLocationPermissionSelected() {
        Log.i(TAG, "onDoNotAskLocationPermissionSelected()")
        applicationContext.appendLog(TAG, "onDoNotAskLocationPermissionSelected()")
        addLocationPermissionDoNotAskFragment()
    }

    /**
     * A first refusal shows the deny alert. A refusal from that alert, the second screen, goes on
     * to the do-not-ask screen.
     */
    override fun onDenyPermissionSelectedFromFirstScreen() {
        Log.i(TAG, "onDenyPermissionSelectedFromFirstScreen()")
        applicationContext.appendLog(TAG, "onDenyPermissionSelectedFromFirstScreen()")
        addLocationPermissionDenyAlertFragment()
    }

    override fun onDenyPermissionSelectedFromSecondScreen() {
        Log.i(TAG, "onDenyPermissionSelectedFromSecondScreen()")
        applicationContext.appendLog(TAG, "onDenyPermissionSelectedFromFirstScreen()")
        addLocationPermissionDoNotAskFragment()
    }

    override fun onSystemSettingChanges() {
        Log.i(TAG, "onSystemSettingChanges()")
        applicationContext.appendLog(TAG, "onSystemSettingChanges()")
        handleBluetoothOrLocationOrPermission()
    }

    override fun onSettingIconSelected() {
        Log.i(TAG, "onSettingIconSelected()")
        applicationContext.appendLog(TAG, "onSettingIconSelected()")
        launchSettingsActivity("", "DeviceList")
    }

    /**
     * An existing instance that is brought forward with a new intent checks the state again, since
     * permissions or switches may have changed in the meantime.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.i(TAG, "onNewIntent()")
        applicationContext.appendLog(TAG, "onNewIntent()")
        handleBluetoothOrLocationOrPermission()
    }
    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy()")
        applicationContext.appendLog(TAG, "onDestroy()")
    }

    private fun handleLocationPermissionNotGranted(){
        // shouldShowRequestPermissionRationale is true after an earlier plain denial. It is false
        // both before the first request and after a permanent denial, and the already-requested
        // check tells those two false cases apart. For example, a permission never asked for gives
        // false with no flag, so the info screen is shown. A denial with don't-ask-again gives
        // false with the flag, so the do-not-ask screen is shown.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)){
            addLocationPermissionInfoFragment()
        } else {
            if(isLocationPermissionAlreadyRequested()) {//If user selected do not ask, then never ask the permission again
                addLocationPermissionDoNotAskFragment()
            } else {//For the first time, or if user have not already requested for permission till now.
                addLocationPermissionInfoFragment()
            }
        }
    }

    private fun handleBluetoothPermissionNotGranted(){
        // There is no rationale check here. Once the Bluetooth permission counts as already
        // requested, the user is sent to the do-not-ask screen, the same screen the location flow
        // uses.
        if(isBluetoothPermissionAlreadyRequested()) {//If user selected do not ask, then never ask the permission again
            addLocationPermissionDoNotAskFragment()
        } else {//For the first time, or if user have not already requested for permission till now.
            addBluetoothPermissionFragment()
        }
    }
    /**
     * The order of checks sets the order of screens: storage, then the microphone, then the
     * Bluetooth permission, then the location permission, then Bluetooth and location being
     * switched on. The first unmet condition picks the screen.
     */
    private fun handleBluetoothOrLocationOrPermission(){
        Log.i(TAG, "handleBluetoothOrLocationOrPermission()")
        applicationContext.appendLog(TAG, "handleBluetoothOrLocationOrPermission()")
        // Storage is only asked for on Android 10 (API 29) and below, and only until it has been
        // requested once. For example, on API 30 the value is false and the storage screen is
        // skipped.
        val isStoragePermissionNeeded = if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
            !applicationContext.isStoragePermissionAlreadyRequested()
        } else {
            false
        }
        // All-granted is checked first, so the device list is launched even if Bluetooth or
        // location is switched off at that moment.
        if(applicationContext.isAllMandatoryPermissionsGranted()) {
            launchDeviceListActivity(getString(R.string.permission))
        }
        else if(isStoragePermissionNeeded){
            addStoragePermissionFragment()
        } else if(!isMicrophonePermissionAlreadyRequested(applicationContext)) {
            addMicrophonePermissionFragment()
        } else if(!applicationContext.isBluetoothPermissionGranted()) {
            handleBluetoothPermissionNotGranted()
        } else if (!applicationContext.isLocationPermissionGranted()) {
            handleLocationPermissionNotGranted()
        }
        else {
            // This branch is reached only when every permission check above has passed. When both
            // switches are off, they share one combined screen. When both are on, nothing is
            // replaced and the current screen stays.
            if (!isBluetoothOn() && !applicationContext.isLocationEnabled()) {
                addBluetoothLocationOffFragment()
            } else if (!isBluetoothOn()) {
                addBluetoothOffFragment()
            } else if (!applicationContext.isLocationEnabled()) {
                addLocationOffFragment()
            }
        }
    }

    private fun addLocationPermissionInfoFragment() {
        val locationPermissionInfoFragment = LocationPermissionInfoFragment()
        // commitAllowingStateLoss lets the replace go through even when a callback arrives after
        // the activity has saved its state, where commit would throw. The cost is that this change
        // may be lost on restore. Every add method here uses replace, so the container holds one
        // screen at a time.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, locationPermissionInfoFragment).commitAllowingStateLoss()
    }

    private fun addLocationPermissionDenyAlertFragment() {
        val locationPermissionDenyAlertFragment = LocationPermissionDenyAlertFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, locationPermissionDenyAlertFragment).commitAllowingStateLoss()
    }
    private fun addBluetoothLocationOffFragment(){
        val bluetoothLocationOffFragment = BluetoothLocationOffFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, bluetoothLocationOffFragment).commitAllowingStateLoss()

    }
    private fun addBluetoothPermissionFragment(){
        val bluetoothPermissionFragment = BluetoothPermissionFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, bluetoothPermissionFragment).commitAllowingStateLoss()

    }
    private fun addBluetoothOffFragment(){
        val bluetoothOffFragment = BluetoothOffFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, bluetoothOffFragment).commitAllowingStateLoss()

    }
    private fun addLocationOffFragment(){
        val locationOffFragment = LocationOffFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, locationOffFragment).commitAllowingStateLoss()

    }
    /**
     * Both the location and the Bluetooth denial paths use this screen.
     */
    private fun addLocationPermissionDoNotAskFragment(){
        val locationPermissionDoNotAskFragment = LocationPermissionDoNotAskFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, locationPermissionDoNotAskFragment).commitAllowingStateLoss()

    }

    private fun addMicrophonePermissionFragment(){
        val microphonePermissionFragment = MicrophonePermissionFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, microphonePermissionFragment).commitAllowingStateLoss()
    }

    /**
     * This is reached only on API 29 and below, through the storage check in the flow.
     */
    private fun addStoragePermissionFragment(){
        val storagePermissionFragment = StoragePermissionFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, storagePermissionFragment).commitAllowingStateLoss()
    }




}
