/*
 * Collects the top-level helpers that the app's screens call. They load the BLE command table from
 * a raw JSON resource into a map, format packets as hex, and check the Bluetooth, location and
 * microphone state that gates scanning. One SharedPreferences file records which permission
 * screens were already shown. Launch helpers build explicit Intents for each screen, attaching
 * device name, address and origin extras under fixed string keys that the receiving activities
 * must read back unchanged. Log lines are appended to a text file in app-specific external storage
 * through the shared myExternalFile field, and the extension wrappers at the end forward to the
 * plain functions.
 */
package com.tellalin.pro.conf.work

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.VersionedPackage
import android.location.LocationManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import androidx.core.content.ContextCompat
import com.tellalin.pro.conf.work.devices.AutoConnectActivity
import com.tellalin.pro.conf.work.devices.ConnectionErrorActivity
import com.tellalin.pro.conf.work.devices.DeviceDiscoveryActivity
import com.tellalin.pro.conf.work.devices.DeviceListNewActivity
import com.tellalin.pro.conf.work.devices.NoProductFoundActivity
import com.tellalin.pro.conf.work.model.Command
import com.tellalin.pro.conf.work.permission.PermissionActivity
import com.tellalin.pro.conf.work.remotecontrol.RemoteControlActivity
import com.tellalin.pro.conf.work.settings.SettingActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

private const val TAG = "Utils"
/**
 * Reassigned on every setupFileForWriting call, so it holds the last log file opened; it stays
 * null until the first write.
 */
var myExternalFile: File? = null
/**
 * Subfolder name passed to getExternalFilesDir, so log files land inside the app-specific external
 * files directory.
 */
private const val filepath = "MyFileStorage"

/**
 * Parse BLE Api from Raw directory into Command Map
 */
fun parseBLEApi(context: Context): Map<String, Command> {
    // Keys of the map are the property names of the top-level JSON object, and each property value
    // is deserialized into a Command.
    val blecommands = readJSONFromRaw(context)
    // The anonymous TypeToken subclass keeps the generic type arguments that erasure would drop,
    // so Gson builds Command values instead of raw maps.
    val type: java.lang.reflect.Type = object : TypeToken<Map<String?, Command?>?>() {}.type
    return Gson().fromJson(blecommands, type)
}

/**
 * Reads the BLE command JSON from the raw resources; returns an empty string on failure
 */
private fun readJSONFromRaw(context: Context): String {
    var json = ""
    try {
        val inputStream = context.resources.openRawResource(R.raw.blecommands)
        val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        // use closes the reader, and with it the wrapped raw resource stream, even when readText
        // throws.
        json = bufferedReader.use { it.readText() }
    } catch (exception: Exception) {
        exception.printStackTrace()
    }
    return json
}

/* This function places the byte string in space separated
   two-digit hex format
 */
fun displayPacket(data: ByteArray): StringBuilder {
    val logBuilder = StringBuilder(data.size)
    for (byteChar in data)
        // Each byte becomes two uppercase hex digits plus a space, and negative bytes print
        // unsigned: bytes 0x0A and -1 give "0A FF ", trailing space included.
        logBuilder.append(String.format("%02X ", byteChar))
    return logBuilder
}

fun isAllMandatoryPermissionsGranted(context: Context): Boolean {
    // && short-circuits left to right, so the adapter and location manager are queried only after
    // both permission checks pass.
    return isLocationPermissionGranted(context) && isBluetoothPermissionGranted(context) && isBluetoothOn() && isLocationEnabled(context)
}

fun isBluetoothOn(): Boolean {
    // The default adapter is fetched on every call, so the result reflects the radio's current
    // state.
    val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    return mBluetoothAdapter.isEnabled
}

fun enableBluetooth() {
    val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    // enable only asks the system to turn the radio on and returns before that completes, so
    // isBluetoothOn can still read false right after.
    mBluetoothAdapter.enable()
}

fun isLocationPermissionGranted(context: Context): Boolean {
    // Only the coarse location grant is tested; whether location services are switched on is
    // checked separately by isLocationEnabled.
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

fun isBluetoothPermissionGranted(context: Context): Boolean {
    // BLUETOOTH_SCAN is a runtime permission only from API 31 (S); on older levels there is no
    // such grant to check, so true is returned.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }
}

fun isDevicePaired(deviceMacAddress: String?) : Boolean{
    val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    // A missing or disabled adapter yields false, since bonded devices cannot be listed then.
    if(bluetoothAdapter != null && bluetoothAdapter.isEnabled){
        val bondedDeviceList = bluetoothAdapter.getBondedDevices()
        if (bondedDeviceList.size > 0) {
            for (device in bondedDeviceList) {
                // Plain string equality: the argument must match the adapter's colon-separated
                // uppercase form, and a null argument never matches.
                if (device.address == deviceMacAddress) {
                    return true
                }
            }
        }
    }
    return false
}

fun isAnyBluetoothDeviceConnected() : Boolean{
    var isDeviceConnected = false
    val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    if(bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
        // Only these three classic profiles are polled; a link over any other profile leaves the
        // result false.
        val profiles = intArrayOf(
            BluetoothProfile.A2DP,
            BluetoothProfile.HEADSET,
            BluetoothProfile.HEALTH
        )
        for (profile in profiles) {
            val state = bluetoothAdapter.getProfileConnectionState(profile)
            // The first profile reporting connected ends the loop; disconnected or connecting
            // states let it continue.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                isDeviceConnected = true
                break
            }
        }
    }
    Log.d(TAG, "isAnyBluetoothDeviceConnected :$isDeviceConnected")
    return isDeviceConnected
}

fun isRecordAudioPermissionGranted(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
}

fun isLocationEnabled(context: Context): Boolean {
    val locationManager = context
        .getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    // Either provider being on is enough; false only when GPS and network are both disabled.
    return (gpsEnabled || networkEnabled)
}

fun saveLocationPermissionAlreadyRequested(activityContext: Context?) {
    // All permission flags share this one preferences file under different keys; a null context
    // turns the whole save into a no-op through the safe calls.
    val sharedPreferences = activityContext?.getSharedPreferences("com.tellalin.remote.location.permission.prefs", Context.MODE_PRIVATE)
    val permissionScreenEditor = sharedPreferences?.edit()
    permissionScreenEditor?.putBoolean("LocationPermissionAlreadyRequested", true)
    // apply writes to disk asynchronously, but the in-memory value is visible at once to the
    // readers below.
    permissionScreenEditor?.apply()
}

fun isLocationPermissionAlreadyRequested(activityContext: Context): Boolean {
    val permissionScreenPrefs = activityContext.getSharedPreferences("com.tellalin.remote.location.permission.prefs", Context.MODE_PRIVATE)
    // Defaults to false, so a fresh install or cleared app data reads as never requested.
    return permissionScreenPrefs.getBoolean("LocationPermissionAlreadyRequested", false)
}

fun isStoragePermissionAlreadyRequested(activityContext: Context): Boolean {
    val permissionScreenPrefs = activityContext.getSharedPreferences("com.tellalin.remote.location.permission.prefs", Context.MODE_PRIVATE)
    return permissionScreenPrefs.getBoolean("StoragePermissionAlreadyRequested", false)
}

fun saveStoragePermissionScreenShown(activityContext: Context?) {
    val sharedPreferences = activityContext?.getSharedPreferences("com.tellalin.remote.location.permission.prefs", Context.MODE_PRIVATE)
    val permissionScreenEditor = sharedPreferences?.edit()
    // Writes the same StoragePermissionAlreadyRequested key that
    // isStoragePermissionAlreadyRequested reads; the Bluetooth and microphone pairs follow the
    // same pattern.
    permissionScreenEditor?.putBoolean("StoragePermissionAlreadyRequested", true)
    permissionScreenEditor?.apply()
}

fun isBluetoothPermissionAlreadyRequested(activityContext: Context): Boolean {
    val permissionScreenPrefs = activityContext.getSharedPreferences("com.tellalin.remote.location.permission.prefs", Context.MODE_PRIVATE)
    return permissionScreenPrefs.getBoolean("BluetoothPermissionAlreadyRequested", false)
}

fun saveBluetoothPermissionScreenShown(activityContext: Context?) {
    val sharedPreferences = activityContext?.getSharedPreferences("com.tellalin.remote.location.permission.prefs", Context.MODE_PRIVATE)
    val permissionScreenEditor = sharedPreferences?.edit()
    permissionScreenEditor?.putBoolean("BluetoothPermissionAlreadyRequested", true)
    permissionScreenEditor?.apply()
}

fun saveMicrophonePermissionScreenShown(activityContext: Context?) {
    val sharedPreferences = activityContext?.getSharedPreferences("com.tellalin.remote.location.permission.prefs", Context.MODE_PRIVATE)
    val permissionScreenEditor = sharedPreferences?.edit()
    permissionScreenEditor?.putBoolean("MicrophonePermissionAlreadyRequested", true)
    permissionScreenEditor?.apply()
}

fun isMicrophonePermissionAlreadyRequested(activityContext: Context): Boolean {
    val permissionScreenPrefs = activityContext.getSharedPreferences("com.tellalin.remote.location.permission.prefs", Context.MODE_PRIVATE)
    return permissionScreenPrefs.getBoolean("MicrophonePermissionAlreadyRequested", false)
}

fun launchNoProductFoundActivity(activityContext: Context, showErrorMessage: Boolean) {
    Log.d(TAG, "launchNoProductFoundActivity()")
    val intent = Intent(activityContext, NoProductFoundActivity::class.java)
    if (showErrorMessage) {
        // When not requested the extra is left out entirely, so the receiver finds no key rather
        // than a false value.
        intent.putExtra("show_scan_error_snack_bar", true)
    }
    activityContext.startActivity(intent)
}

fun launchDeviceDiscoveryActivity(activityContext: Context) {
    Log.d(TAG, "launchDeviceDiscoveryActivity()")
    val intent = Intent(activityContext, DeviceDiscoveryActivity::class.java)
    activityContext.startActivity(intent)
}

fun launchPermissionActivity(activityContext: Context) {
    Log.d(TAG, "launchPermissionActivity()")
    val intent = Intent(activityContext, PermissionActivity::class.java)
    // SINGLE_TOP reuses a PermissionActivity already at the top of the task, delivering the intent
    // to its onNewIntent instead of stacking a second copy.
    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
    activityContext.startActivity(intent)
}

fun launchSplashActivity(context: Context) {
    Log.d(TAG, "launchSplashActivity()")
    val intent = Intent(context, SplashActivity::class.java)
    context.startActivity(intent)
}

fun launchEulaAgreementActivity(context: Context, url: String) {
    Log.d(TAG, "launchEulaAgreementActivity()")
    val intent = Intent(context, EulaAgreementActivity::class.java)
    intent.putExtra("URL", url)
    // NEW_TASK lets this helper start the activity from a non-activity context such as the
    // application context.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}

fun launchSettingsActivity(activityContext: Context, actualDeviceName: String, navigationFrom: String) {
    Log.d(TAG, "launchSettingsActivity()")
    val intent = Intent(activityContext, SettingActivity::class.java)
    // device_name and navigationFrom are the keys SettingActivity must read; the connection,
    // remote-control and auto-connect launchers reuse device_name with device_address.
    intent.putExtra("device_name", actualDeviceName)
    intent.putExtra("navigationFrom", navigationFrom)
    activityContext.startActivity(intent)
}

fun launchConnectionErrorActivity(activityContext: Context, actualDeviceName: String, macAddress: String, navigationFrom: String) {
    Log.i(TAG, "launchConnectionErrorActivity()")
    val intent = Intent(activityContext, ConnectionErrorActivity::class.java)
    intent.putExtra("device_name", actualDeviceName)
    intent.putExtra("device_address", macAddress)
    intent.putExtra("navigationFrom", navigationFrom)
    activityContext.startActivity(intent)
}

fun launchRemoteControlActivity(activityContext: Context, actualDeviceName: String, macAddress: String) {
    Log.i(TAG, "launchRemoteControlActivity()")
    val remoteControlIntent = Intent(activityContext, RemoteControlActivity::class.java)
    remoteControlIntent.putExtra("device_name", actualDeviceName)
    remoteControlIntent.putExtra("device_address", macAddress)
    activityContext.startActivity(remoteControlIntent)
}

fun launchDeviceListActivity(activityContext: Context, fromActivity: String) {
    Log.i(TAG, "launchDeviceListActivity()")
    val deviceListIntent = Intent(activityContext, DeviceListNewActivity::class.java)
    deviceListIntent.putExtra("launchScreen", fromActivity)
    // SINGLE_TOP again avoids a duplicate list screen when it is already on top.
    deviceListIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
    activityContext.startActivity(deviceListIntent)
}

fun launchAutoConnectActivity(activityContext: Context, actualDeviceName: String, macAddress: String) {
    Log.i(TAG, "launchAutoConnectActivity()")
    val autoConnectIntent = Intent(activityContext, AutoConnectActivity::class.java)
    autoConnectIntent.putExtra("device_name", actualDeviceName)
    autoConnectIntent.putExtra("device_address", macAddress)
    activityContext.startActivity(autoConnectIntent)
}

fun displayzoom(context: Context) {
    val configuration = context.resources.configuration
    // Pinning font scale to 1.0 makes text ignore the system font-size setting for this context's
    // resources.
    configuration.fontScale = 1.0f
    val metrics = DisplayMetrics()
    (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
    metrics.scaledDensity = configuration.fontScale * metrics.density
    // densityDpi takes the horizontal physical dpi truncated to an int; for example an xdpi of
    // 403.4 gives 403.
    configuration.densityDpi = context.resources.displayMetrics.xdpi.toInt()
    context.resources.updateConfiguration(configuration, metrics)
}

fun launchWebviewActivity(activityContext: Context, url: String) {
    Log.d(TAG, "launchWebviewActivity()")
    // Opens the same EulaAgreementActivity with the same URL extra as launchEulaAgreementActivity,
    // but sets no NEW_TASK flag.
    val intent = Intent(activityContext, EulaAgreementActivity::class.java)
    intent.putExtra("URL", url)
    activityContext.startActivity(intent)
}

fun appendLog(context: Context, transactionFrom: String, text: String) {
    // Every entry goes to RemoteAppLogs.txt as one line of the form "transactionFrom: text".
    setupFileForWriting(context, "RemoteAppLogs.txt", transactionFrom, text)
}


fun isFirstRunAfterUpdate(context: Context, savedAppVersion: Long): Boolean {
    // The "version" is the package's lastUpdateTime in milliseconds, so any install or update
    // changes it; a saved 1000 against a current 2000 returns true.
    return getCurrentAppVersion(context) != savedAppVersion
}

@SuppressLint("QueryPermissionsNeeded")
fun getPackageInfo(context: Context): PackageInfo {
    // The VersionedPackage overload is used from API 26 (O) and the package-name overload below
    // that; both pass flags 0.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.packageManager.getPackageInfo(
            VersionedPackage(context.packageName, PackageManager.GET_META_DATA), 0
        )
    } else {
        context.packageManager.getPackageInfo(context.packageName, 0)
    }
}

fun getCurrentAppVersion(context: Context): Long {
    val packageInfo: PackageInfo = getPackageInfo(context)
    return packageInfo.lastUpdateTime
}

fun setupFileForWriting(
    context: Context,
    filename: String,
    transactionFrom: String,
    text: String
) {
    // Appends one line to filename in the filepath folder of the app's external files directory.
    try {
        // The !! throws when getExternalFilesDir returns null, for example with external storage
        // unavailable; the catch below absorbs that like any IO error, leaving only a stack trace.
        myExternalFile = File(context.getExternalFilesDir(filepath)!!, filename)
        // appendText creates the file if missing, writes UTF-8, and opens and closes the file on
        // each call.
        myExternalFile?.appendText("$transactionFrom: $text\n")
    } catch (exception: Exception) {
        exception.printStackTrace()
    }
}

// Extension forms of the functions above, for the callers that use the context (or the array) as
// the receiver; each hands on to the function it is named after.
@JvmName("appendLogExt") fun Context.appendLog(transactionFrom: String, text: String) = appendLog(this, transactionFrom, text)
/**
 * JvmName gives each extension its own JVM method name, since it would otherwise compile to the
 * same signature as the top-level function it forwards to.
 */
@JvmName("displayPacketExt") fun ByteArray.displayPacket() = displayPacket(this)
@JvmName("isAllMandatoryPermissionsGrantedExt") fun Context.isAllMandatoryPermissionsGranted() = isAllMandatoryPermissionsGranted(this)
@JvmName("isBluetoothPermissionGrantedExt") fun Context.isBluetoothPermissionGranted() = isBluetoothPermissionGranted(this)
@JvmName("isLocationPermissionGrantedExt") fun Context.isLocationPermissionGranted() = isLocationPermissionGranted(this)
@JvmName("isLocationEnabledExt") fun Context.isLocationEnabled() = isLocationEnabled(this)
@JvmName("isLocationPermissionAlreadyRequestedExt") fun Context.isLocationPermissionAlreadyRequested() = isLocationPermissionAlreadyRequested(this)
@JvmName("isBluetoothPermissionAlreadyRequestedExt") fun Context.isBluetoothPermissionAlreadyRequested() = isBluetoothPermissionAlreadyRequested(this)
@JvmName("isStoragePermissionAlreadyRequestedExt") fun Context.isStoragePermissionAlreadyRequested() = isStoragePermissionAlreadyRequested(this)
/**
 * The nullable receivers match the nullable parameters of the save functions, so calling these on
 * a null context simply does nothing.
 */
@JvmName("saveStoragePermissionScreenShownExt") fun Context?.saveStoragePermissionScreenShown() = saveStoragePermissionScreenShown(this)
@JvmName("saveMicrophonePermissionScreenShownExt") fun Context?.saveMicrophonePermissionScreenShown() = saveMicrophonePermissionScreenShown(this)
@JvmName("launchNoProductFoundActivityExt") fun Context.launchNoProductFoundActivity(showErrorMessage: Boolean) = launchNoProductFoundActivity(this, showErrorMessage)
@JvmName("launchSettingsActivityExt") fun Context.launchSettingsActivity(actualDeviceName: String, navigationFrom: String) = launchSettingsActivity(this, actualDeviceName, navigationFrom)
@JvmName("launchDeviceListActivityExt") fun Context.launchDeviceListActivity(fromActivity: String) = launchDeviceListActivity(this, fromActivity)
