/*
 * Shows the devices a scan finds and moves on to the remote-control or connection-error screen
 * once a connection attempt ends. onCreate reads the "launchScreen" extra. After the splash,
 * permission or connection screens it shows a ripple discovery view, and onResume starts the scan.
 * For any other value it shows the list at once. DeviceListViewModel owns the scan; this activity
 * only observes its scan, connection and device-map LiveData and switches which layout groups are
 * visible. The scan handler picks its branch from launchScreen each time an event arrives, so a
 * value changed by onNewIntent reroutes later events.
 */
package com.tellalin.pro.conf.work.devices

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.appendLog
import com.tellalin.pro.conf.work.displayzoom
import com.tellalin.pro.conf.work.isAllMandatoryPermissionsGranted
import com.tellalin.pro.conf.work.isAnyBluetoothDeviceConnected
import com.tellalin.pro.conf.work.isRecordAudioPermissionGranted
import com.tellalin.pro.conf.work.launchConnectionErrorActivity
import com.tellalin.pro.conf.work.launchDeviceListActivity
import com.tellalin.pro.conf.work.launchPermissionActivity
import com.tellalin.pro.conf.work.launchRemoteControlActivity
import com.tellalin.pro.conf.work.launchSettingsActivity
import com.tellalin.pro.conf.work.launchWebviewActivity
import com.tellalin.pro.conf.work.constants.ConnectionState
import com.tellalin.pro.conf.work.constants.ScanStatus
import com.tellalin.pro.conf.work.model.ConnectionData
import com.tellalin.pro.conf.work.model.RemoteDevice
import com.tellalin.pro.conf.work.model.ScanData
import com.google.android.material.snackbar.Snackbar
import com.skyfishjy.library.RippleBackground

class DeviceListNewActivity : BaseActivity() {
    /**
     * Obtained through ViewModelProviders with this activity as owner, so a recreated activity
     * gets the same instance, and a scan in progress carries over a configuration change.
     */
    private lateinit var model: DeviceListViewModel
    private lateinit var recyclerView: RecyclerView
    /**
     * The ripple "searching" screen; it and deviceList are shown as alternatives, never both on
     * purpose.
     */
    private lateinit var deviceDiscovery: RelativeLayout
    private lateinit var deviceList: LinearLayout
    private lateinit var swipeContainer: SwipeRefreshLayout
    private lateinit var noProductFound: RelativeLayout
    lateinit var textViewMessageDetails: TextView
    lateinit var textViewMessageTitle: TextView
    lateinit var btnSearchAgain: Button
    private lateinit var rippleBackground: RippleBackground
    private lateinit var textSearchingNearby: TextView
    private lateinit var relativeNoDeviceFound: RelativeLayout
    private lateinit var imgNoProd: ImageView
    private var retry: Boolean = false
    private lateinit var viewAdapter: DeviceAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * When true, onResume logs and returns without starting a scan; it is set only when
     * launchScreen is "remote".
     */
    private var shouldExecuteOnResume = false
    /**
     * Assigned in onCreate before any lifecycle method reads it, and replaced in onNewIntent.
     * handleScanResult, onResume, onStop and onPause all branch on its current text.
     */
    private lateinit var launchScreen: String
    lateinit var btnVisitWebsite: Button
    private lateinit var imgToolbarSettings: ImageView
    /**
     * Recomputed on each resume that starts a scan: true only when isRecordAudioPermissionGranted
     * returns true and isAnyBluetoothDeviceConnected returns false.
     */
    private var isChirpingEnabled = false


    /**
     * Views are bound before the launchScreen branch because both branches, and every later
     * handler, touch these lateinit fields; reading one before assignment would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        appendLog(applicationContext, TAG, "onCreate()")
        //initialize views
        setContentView(R.layout.activity_device_list)
        deviceDiscovery = findViewById(R.id.rlyt_device_discovery)
        deviceList = findViewById(R.id.rlyt_devicelist)
        swipeContainer = findViewById(R.id.swipeContainer)
        noProductFound = findViewById(R.id.noProductFound)
        btnSearchAgain = findViewById(R.id.btn_search)
        recyclerView = findViewById(R.id.rvItems)
        textViewMessageDetails = findViewById(R.id.txt_message_details)
        textViewMessageTitle = findViewById(R.id.txt_message_title)
        rippleBackground = findViewById(R.id.animation_scan)
        textSearchingNearby = findViewById(R.id.txt_searching_nearby)
        relativeNoDeviceFound = findViewById(R.id.rlyt_no_device_found)
        btnVisitWebsite = findViewById(R.id.btn_visit_website)
        imgNoProd = findViewById(R.id.img_prod)

        //initialise view model
        val devicesViewModelFactory =
            DeviceListViewModelFactory(application)
        model = ViewModelProviders.of(this, devicesViewModelFactory)
            .get(DeviceListViewModel::class.java)
        // getStringExtra returns null when the extra is absent, and Kotlin's toString on null
        // gives "null", so launchScreen is never null. For example, no extra yields "null", which
        // takes the else branch and shows the list immediately.
        launchScreen = intent.getStringExtra("launchScreen").toString()
        // These three values open the discovery view and only observe scan events. The scan itself
        // is started in onResume after a permission check, so it also restarts when the user comes
        // back to this screen.
        if (launchScreen == "Splash" || launchScreen == "Permission" || launchScreen == "connection") {
            shouldExecuteOnResume = false
            deviceDiscovery.visibility = View.VISIBLE
            deviceList.visibility = View.GONE
            rippleBackground.visibility = View.VISIBLE
            observeScanResult()
        } else {
            // Only "remote" sets the flag. In this branch launchScreen is none of the discovery
            // values, so onResume starts no scan here either way.
            shouldExecuteOnResume = launchScreen == "remote"
            displayzoom(this)
            showDeviceList()
        }


    }

    /**
     * Switches from discovery to the list layout, hides every no-result element, and wires the
     * toolbar, pull-to-refresh, adapter and observers. It runs from onCreate and again on each
     * SCAN_DEVICE_FOUND in discovery mode, so every step is built to be repeated: listeners are
     * simply replaced and observers are removed before being added.
     */
    private fun showDeviceList() {
        deviceList.visibility = View.VISIBLE
        deviceDiscovery.visibility = View.GONE
        textSearchingNearby.visibility = View.GONE
        relativeNoDeviceFound.visibility = View.GONE
        imgNoProd.visibility = View.GONE
        btnSearchAgain.visibility = View.GONE
        noProductFound.visibility = View.GONE
        btnVisitWebsite.visibility = View.GONE
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        imgToolbarSettings = toolbar.findViewById(R.id.toolbar_setting)
        imgToolbarSettings.setOnClickListener {
            launchSettingsActivity(
                this,
                "",
                getString(R.string.DeviceList)
            )
        }

        //initialise button
        btnSearchAgain.setBackgroundResource(R.drawable.button_background)
        btnSearchAgain.visibility = View.GONE
        btnVisitWebsite.visibility = View.GONE
        noProductFound.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        textViewMessageDetails.visibility = View.VISIBLE
        textViewMessageTitle.visibility = View.VISIBLE
        // Pull-to-refresh empties the model's device map and starts a scan with no minimum wait
        // and no chirping. The spinner is cleared at once instead of waiting for a scan event.
        swipeContainer.setOnRefreshListener {
            model.clearDevicesMap()
            Log.d(TAG, "startingscanafterrefresh")
            model.startScanning(false, false)
            swipeContainer.isRefreshing = false
        }
        viewManager = LinearLayoutManager(this)
        viewAdapter = DeviceAdapter(model, this)
        // setHasFixedSize tells RecyclerView that adapter changes never alter its own size, so
        // item updates do not re-lay out its parent.
        recyclerView = findViewById<RecyclerView>(R.id.rvItems).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
        // Connection results are observed only from here, so in discovery mode they are not
        // handled until the list is first shown. LiveData then delivers its latest value to the
        // new observer.
        observeScanResult()
        observeConnectionResult()
        // Each map change replaces the adapter's contents with the map's values in the map's
        // iteration order; a null map is ignored.
        model.devicesMap.removeObservers(this)
        model.devicesMap.observe(this@DeviceListNewActivity) {
            Log.d(TAG, "List Count:${it?.size}")
            it?.let { map ->
                viewAdapter.refreshDevices(map.values.toMutableList())
            }
        }
    }

    /**
     * removeObservers(this) drops every observer this activity holds on the LiveData. Calls from
     * onCreate, showDeviceList and onNewIntent therefore never stack duplicates that would handle
     * each scan event twice.
     */
    private fun observeScanResult() {
        model.scanResultLiveData.removeObservers(this)
        model.scanResultLiveData.observe(this, {
            handleScanResult(it)
        })
    }

    private fun observeConnectionResult() {
        model.connectionResultLiveData.removeObservers(this)
        model.connectionResultLiveData.observe(this, {
            handleConnectionResult(it)
        })
    }

    /**
     * Only DATA_DOWNLOADED and CONNECTION_ERROR lead anywhere; other states and a null value fall
     * into the empty else. Both launches need an address: the !! throws NullPointerException if
     * connectedDevice or its deviceAddress is null, while a missing name becomes "".
     */
    private fun handleConnectionResult(connectionData: ConnectionData<RemoteDevice>?) {
        when (connectionData?.state) {
            ConnectionState.DATA_DOWNLOADED -> {
                Log.d(TAG, "ConnectionState.DATA_DOWNLOADED")
                appendLog(applicationContext, TAG, "ConnectionState.DATA_DOWNLOADED")
                launchRemoteControlActivity(
                    this,
                    actualDeviceName = connectionData.connectedDevice?.deviceName ?: "",
                    macAddress = connectionData.connectedDevice?.deviceAddress!!
                )
            }

            ConnectionState.CONNECTION_ERROR -> {
                Log.d(TAG, "ConnectionState.CONNECTION_ERROR")
                appendLog(applicationContext, TAG, "ConnectionState.CONNECTION_ERROR")
                launchConnectionErrorActivity(
                    this,
                    actualDeviceName = connectionData.connectedDevice?.deviceName ?: "",
                    macAddress = connectionData.connectedDevice?.deviceAddress!!,
                    ""
                )
            }

            else -> {

            }
        }
    }

    /**
     * Chooses its branch from launchScreen when each event arrives, not from the value at observe
     * time. Discovery mode drives the ripple and switches to the list on the first device; list
     * mode refreshes the adapter from the event's own map. Both modes show the no-result layout on
     * timeout or error, and only error adds the snackbar. A null scanData matches no status and
     * reaches else.
     */
    private fun handleScanResult(scanData: ScanData<Map<String, RemoteDevice>>?) {
        if (launchScreen == "Splash" || launchScreen == "Permission" || launchScreen == "connection") {
            when (scanData?.status) {
                ScanStatus.SCAN_STARTED -> {
                    Log.d(TAG, "ScanStatus.SCAN_STARTED ")
                    // The ripple is started only here; SCAN_STOPPED, SCAN_TIMEOUT and SCAN_ERROR
                    // stop it.
                    startWaveAnimation()
                }

                ScanStatus.SCAN_DEVICE_FOUND -> {
                    Log.d(TAG, "ScanStatus.SCAN_DEVICE_FOUND")
                    // The first device turns the discovery screen into the list. The rows come
                    // from the devicesMap observer that showDeviceList registers, not from this
                    // event's data.
                    showDeviceList()
                }

                // The scan ended with no device. The list container is shown with the recycler and
                // message texts hidden, the no-device image and both buttons visible, and any
                // refresh spinner ended. false means showNoProductFound shows no snackbar.
                ScanStatus.SCAN_TIMEOUT -> {
                    Log.d(TAG, "ScanStatus.SCAN_TIMEOUT")
                    deviceList.visibility = View.VISIBLE
                    relativeNoDeviceFound.visibility = View.VISIBLE
                    imgNoProd.visibility = View.VISIBLE
                    noProductFound.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                    textViewMessageDetails.visibility = View.GONE
                    textViewMessageTitle.visibility = View.GONE
                    textViewMessageDetails.isClickable = false
                    textViewMessageTitle.isClickable = false
                    textSearchingNearby.visibility = View.GONE
                    btnSearchAgain.visibility = View.VISIBLE
                    btnVisitWebsite.visibility = View.VISIBLE
                    swipeContainer.isRefreshing = false
                    deviceDiscovery.visibility = View.GONE
                    stopWaveAnimation()
                    showNoProductFound(false)
                    btnSearchAgain = findViewById(R.id.btn_search)
                    btnSearchAgain.requestFocus()
                    // With all mandatory permissions, the discovery view is restored and the
                    // device list activity is launched again with the splash string as launch
                    // screen. Without them, the permission screen opens instead.
                    btnSearchAgain.setOnClickListener {
                        if (isAllMandatoryPermissionsGranted(applicationContext)) {
                            noProductFound.visibility = View.GONE
                            deviceDiscovery.visibility = View.VISIBLE
                            deviceList.visibility = View.GONE
                            textSearchingNearby.visibility = View.VISIBLE
                            rippleBackground.visibility = View.VISIBLE
                            launchDeviceListActivity(this, getString(R.string.splash))
                        } else {
                            launchPermissionActivity(this)
                        }
                    }
                    btnVisitWebsite = findViewById(R.id.btn_visit_website)
                    btnVisitWebsite.setOnClickListener {
                        // The user guide is a local HTML file from the app's assets, shown in the
                        // in-app web view.
                        launchWebviewActivity(
                            this,
                            "file:///android_asset/UserGuide_BoseWork_Mobile.html"
                        )

                    }
                    imgToolbarSettings = findViewById<Toolbar>(R.id.toolbar)
                        .findViewById(R.id.toolbar_setting)
                    imgToolbarSettings.setOnClickListener {
                        launchSettingsActivity(
                            this,
                            "",
                            getString(R.string.DeviceList)
                        )
                    }
                }

                // Same layout as a timeout, except that relativeNoDeviceFound and imgNoProd keep
                // their current visibility. true makes showNoProductFound show the red error
                // snackbar with its retry action.
                ScanStatus.SCAN_ERROR -> {
                    Log.d(TAG, "ScanStatus.SCAN_ERROR")
                    appendLog(applicationContext, TAG, "ScanStatus.SCAN_ERROR")
                    deviceList.visibility = View.VISIBLE
                    noProductFound.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                    textViewMessageDetails.visibility = View.GONE
                    textViewMessageTitle.visibility = View.GONE
                    textViewMessageDetails.isClickable = false
                    textViewMessageTitle.isClickable = false
                    textSearchingNearby.visibility = View.GONE
                    btnSearchAgain.visibility = View.VISIBLE
                    btnVisitWebsite.visibility = View.VISIBLE
                    swipeContainer.isRefreshing = false
                    deviceDiscovery.visibility = View.GONE
                    stopWaveAnimation()
                    showNoProductFound(true)
                    btnSearchAgain = findViewById(R.id.btn_search)
                    btnSearchAgain.requestFocus()
                    btnSearchAgain.setOnClickListener {
                        if (isAllMandatoryPermissionsGranted(applicationContext)) {
                            noProductFound.visibility = View.GONE
                            deviceDiscovery.visibility = View.VISIBLE
                            deviceList.visibility = View.GONE
                            textSearchingNearby.visibility = View.VISIBLE
                            rippleBackground.visibility = View.VISIBLE
                            launchDeviceListActivity(this, getString(R.string.splash))
                        } else {
                            launchPermissionActivity(this)
                        }
                    }
                    btnVisitWebsite = findViewById(R.id.btn_visit_website)
                    btnVisitWebsite.setOnClickListener {
                        launchWebviewActivity(
                            this,
                            "file:///android_asset/UserGuide_BoseWork_Mobile.html"
                        )
                    }
                    imgToolbarSettings = findViewById<Toolbar>(R.id.toolbar)
                        .findViewById(R.id.toolbar_setting)
                    imgToolbarSettings.setOnClickListener {
                        launchSettingsActivity(
                            this,
                            "",
                            getString(R.string.DeviceList)
                        )
                    }
                }

                // A stopped scan only halts the ripple; the layout stays as it is.
                ScanStatus.SCAN_STOPPED -> {
                    Log.d(TAG, "ScanStatus.SCAN_STOPPED")
                    appendLog(applicationContext, TAG, "ScanStatus.SCAN_STOPPED")
                    stopWaveAnimation()

                }

                else -> {
                    Log.d(TAG, "Unhandled  state")
                    appendLog(applicationContext, TAG, "Unhandled  state")
                }
            }
        } else {
            // List mode: the activity was opened from another screen, or onNewIntent set
            // launchScreen to something other than the discovery values.
            when (scanData?.status) {
                ScanStatus.SCAN_DEVICE_FOUND -> {
                    Log.d(TAG, "ScanData.ScanStatus.SCAN_DEVICE_FOUND")
                    appendLog(applicationContext, TAG, "ScanData.ScanStatus.SCAN_DEVICE_FOUND")
                    // The adapter is refreshed straight from the event's map, alongside the
                    // devicesMap observer. A null map skips only this refresh; the visibility
                    // changes below still apply.
                    scanData.devicesMap?.values?.toList()?.let {
                        viewAdapter.refreshDevices(it)
                    }
                    // Restores the list and hides every discovery and no-result element, undoing
                    // an earlier timeout or error layout.
                    recyclerView.visibility = View.VISIBLE
                    textViewMessageDetails.visibility = View.VISIBLE
                    textViewMessageTitle.visibility = View.VISIBLE
                    noProductFound.visibility = View.GONE
                    btnSearchAgain.visibility = View.GONE
                    btnVisitWebsite.visibility = View.GONE
                    deviceDiscovery.visibility = View.GONE
                    textSearchingNearby.visibility = View.GONE
                    rippleBackground.visibility = View.GONE
                    relativeNoDeviceFound.visibility = View.GONE
                    imgNoProd.visibility = View.GONE
                }

                // Same timeout layout and button actions as in discovery mode; the search button
                // also logs its clicks.
                ScanStatus.SCAN_TIMEOUT -> {
                    Log.d(TAG, "ScanData.ScanStatus.SCAN_TIMEOUT")
                    appendLog(applicationContext, TAG, "ScanData.ScanStatus.SCAN_TIMEOUT")
                    deviceList.visibility = View.VISIBLE
                    relativeNoDeviceFound.visibility = View.VISIBLE
                    imgNoProd.visibility = View.VISIBLE
                    noProductFound.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                    textViewMessageDetails.visibility = View.GONE
                    textViewMessageTitle.visibility = View.GONE
                    textViewMessageDetails.isClickable = false
                    textViewMessageTitle.isClickable = false
                    textSearchingNearby.visibility = View.GONE
                    btnSearchAgain.visibility = View.VISIBLE
                    btnVisitWebsite.visibility = View.VISIBLE
                    swipeContainer.isRefreshing = false
                    deviceDiscovery.visibility = View.GONE
                    stopWaveAnimation()
                    showNoProductFound(false)
                    btnSearchAgain = findViewById(R.id.btn_search)
                    btnSearchAgain.requestFocus()
                    btnSearchAgain.setOnClickListener {
                        Log.d("Clicked me", "clicked")
                        if (isAllMandatoryPermissionsGranted(applicationContext)) {
                            noProductFound.visibility = View.GONE
                            deviceDiscovery.visibility = View.VISIBLE
                            deviceList.visibility = View.GONE
                            textSearchingNearby.visibility = View.VISIBLE
                            rippleBackground.visibility = View.VISIBLE
                            launchDeviceListActivity(this, getString(R.string.splash))
                        } else {
                            launchPermissionActivity(this)
                        }
                    }
                    btnVisitWebsite = findViewById(R.id.btn_visit_website)
                    btnVisitWebsite.setOnClickListener {
                        launchWebviewActivity(
                            this,
                            "file:///android_asset/UserGuide_BoseWork_Mobile.html"
                        )
                    }
                    imgToolbarSettings = findViewById<Toolbar>(R.id.toolbar)
                        .findViewById(R.id.toolbar_setting)
                    imgToolbarSettings.setOnClickListener {
                        launchSettingsActivity(
                            this,
                            "",
                            getString(R.string.DeviceList)
                        )
                    }
                }

                // Same error layout and button actions as in discovery mode, including the error
                // snackbar.
                ScanStatus.SCAN_ERROR -> {
                    Log.d(TAG, "ScanData.ScanStatus.SCAN_ERROR")
                    appendLog(applicationContext, TAG, "ScanData.ScanStatus.SCAN_ERROR")
                    deviceList.visibility = View.VISIBLE
                    noProductFound.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                    textViewMessageDetails.visibility = View.GONE
                    textViewMessageTitle.visibility = View.GONE
                    textViewMessageDetails.isClickable = false
                    textViewMessageTitle.isClickable = false
                    textSearchingNearby.visibility = View.GONE
                    btnSearchAgain.visibility = View.VISIBLE
                    btnVisitWebsite.visibility = View.VISIBLE
                    swipeContainer.isRefreshing = false
                    deviceDiscovery.visibility = View.GONE
                    stopWaveAnimation()
                    showNoProductFound(true)
                    btnSearchAgain = findViewById(R.id.btn_search)
                    btnSearchAgain.requestFocus()
                    btnSearchAgain.setOnClickListener {
                        if (isAllMandatoryPermissionsGranted(applicationContext)) {
                            noProductFound.visibility = View.GONE
                            deviceDiscovery.visibility = View.VISIBLE
                            deviceList.visibility = View.GONE
                            textSearchingNearby.visibility = View.VISIBLE
                            rippleBackground.visibility = View.VISIBLE
                            launchDeviceListActivity(this, getString(R.string.splash))
                        } else {
                            launchPermissionActivity(this)
                        }
                    }
                    btnVisitWebsite = findViewById(R.id.btn_visit_website)
                    btnVisitWebsite.setOnClickListener {
                        launchWebviewActivity(
                            this,
                            "file:///android_asset/UserGuide_BoseWork_Mobile.html"
                        )

                    }
                    imgToolbarSettings = findViewById<Toolbar>(R.id.toolbar)
                        .findViewById(R.id.toolbar_setting)
                    imgToolbarSettings.setOnClickListener {
                        launchSettingsActivity(
                            this,
                            "",
                            getString(R.string.DeviceList)
                        )
                    }
                }

                // In list mode no ripple runs, so a stopped scan only ends the pull-to-refresh
                // spinner.
                ScanStatus.SCAN_STOPPED -> {
                    Log.d(TAG, "ScanData.ScanStatus.SCAN_STOPPED")
                    appendLog(applicationContext, TAG, "ScanData.ScanStatus.SCAN_STOPPED")
                    swipeContainer.isRefreshing = false
                }

                else -> {
                    Log.d(TAG, "Unused state")
                }
            }
        }
    }

    /**
     * Runs after onCreate and on every return to this screen, for example back from the permission
     * or settings screens. In discovery mode each return restarts the scan with a minimum wait,
     * unlike pull-to-refresh. Without all mandatory permissions nothing starts and the discovery
     * view stays as it is.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        Log.d(TAG, launchScreen)
        if (shouldExecuteOnResume) {
            Log.i(TAG, "onResume not called")

        } else if (launchScreen == "Splash" || launchScreen == "Permission" || launchScreen == "connection") {
            if (isAllMandatoryPermissionsGranted(this)) {
                isChirpingEnabled = isRecordAudioPermissionGranted(this) && !isAnyBluetoothDeviceConnected()
                model.startScanning(isMinimumWaitRequired = true, isChirpingEnabled = isChirpingEnabled)
            }
        }
    }

    /**
     * Leaving the screen ends any pull-to-refresh spinner, except when launchScreen is "Splash".
     */
    override fun onStop() {
        super.onStop()
        if (launchScreen != "Splash") {
            swipeContainer.isRefreshing = false
        }
    }

    /**
     * Called when this existing instance is reused. The new extra replaces launchScreen, becoming
     * "null" when absent, and intent!! throws if the intent is null. For "remote", onResume will
     * skip scanning and the scan observer is re-registered. For other values, later scan events
     * simply follow the new launchScreen; the layout is not changed here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        launchScreen = intent!!.getStringExtra("launchScreen").toString()
        if (launchScreen == "remote") {
            shouldExecuteOnResume = true
            observeScanResult()
        }
        Log.d(TAG, "onNewIntent()")
    }

    /**
     * isFinishing separates a real exit from destruction for a configuration change. Only on a
     * real exit is clear() called, on a newly built factory.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
        if (isFinishing) {
            DeviceListViewModelFactory(application).clear()
        }

    }

    /**
     * The ripple is stopped on pause only when launchScreen is exactly "Splash"; for "Permission"
     * and "connection" it is left running.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        if (launchScreen == "Splash") {
            stopWaveAnimation()
        }
    }

    /**
     * Shows the snackbar only when asked, then wires both buttons. Unlike the handlers in
     * handleScanResult, missing permissions here also finish this activity after opening the
     * permission screen.
     */
    private fun showNoProductFound(showErrorMessage: Boolean) {
        if (showErrorMessage) {
            showErrorSnackBar()
        }
        btnSearchAgain = findViewById(R.id.btn_search)
        btnSearchAgain.requestFocus()
        btnSearchAgain.setOnClickListener {
            if (isAllMandatoryPermissionsGranted(this)) {
                noProductFound.visibility = View.GONE
                deviceDiscovery.visibility = View.VISIBLE
                deviceList.visibility = View.GONE
                textSearchingNearby.visibility = View.VISIBLE
                rippleBackground.visibility = View.VISIBLE
                launchDeviceListActivity(this, getString(R.string.splash))
            } else {
                launchPermissionActivity(this)
                finish()
            }
        }
        btnVisitWebsite = findViewById(R.id.btn_visit_website)
        btnVisitWebsite.setOnClickListener {
            Log.d(TAG, "VISIT WEB")
            launchWebviewActivity(this, "file:///android_asset/UserGuide_BoseWork_Mobile.html")
        }
    }

    /**
     * Retry action for the error snackbar: launches the device list again with the splash string
     * and finishes this instance. Being a property, one listener object serves every snackbar, and
     * getString runs only at click time.
     */
    private val searchAgainListener = View.OnClickListener {
        launchDeviceListActivity(this, getString(R.string.splash))
        finish()
    }

    /**
     * The snackbar is long-lived, anchored in the no-device container, and has a red background
     * with white action text.
     */
    private fun showErrorSnackBar() {
        val container = findViewById<RelativeLayout>(R.id.rlyt_no_device_found)
        val snackbar = Snackbar.make(
            container,
            R.string.scan_failed_error_message,
            Snackbar.LENGTH_LONG
        )
        snackbar.setAction(R.string.scan_failed_try_again, searchAgainListener)
        val snackbarView = snackbar.view
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.red))
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.true_white))
        snackbar.show()
    }

    private fun startWaveAnimation() {
        rippleBackground.startRippleAnimation()

    }

    /**
     * Stops only when the animation is running, so the repeated calls from onPause and the scan
     * handlers do nothing once it has stopped.
     */
    private fun stopWaveAnimation() {
        if (rippleBackground.isRippleAnimationRunning)
            rippleBackground.stopRippleAnimation()
    }

    /**
     * super finishes this activity. The launcher home screen then starts in a new task, and
     * finishAffinity finishes the activities below this one in the task that share its affinity,
     * so Back leaves the app instead of returning to earlier screens.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(homeIntent)
        finishAffinity()
        finish()
    }


    companion object {
        /**
         * Log tag shared by every Log and appendLog call in this activity.
         */
        private const val TAG = "@@DeviceListActivity"

        const val BOSE_WORK_USER_MANUAL = ""

        const val DEVICE_NAME = "device_name"
        const val DEVICE_ADDRESS = "device_address"
    }
}
