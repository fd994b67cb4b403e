/*
 * Runs the remote-control screen for one connected device: it takes the device name and address
 * from the launching intent, reads the zoom and loudspeaker-volume ranges from parseBLEApi, and
 * binds buttons and seek bars to model.remoteControl. Device state comes back through LiveData
 * observers that update the same views, so a user action and the device's reply both pass through
 * the view model before the UI changes. Seek bars always run from zero, so the device minimum is
 * subtracted on the way in and added back on the way out. The preset and Bluetooth long presses
 * share one ObjectAnimator and its progress overlay, with a listener added for each press. Closing
 * the screen or pressing back checks a stored error-screen marker to decide which device-list tab
 * to reopen.
 */
package com.tellalin.pro.conf.work.remotecontrol

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import android.view.View.OnTouchListener
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import android.animation.ObjectAnimator

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.appendLog
import com.tellalin.pro.conf.work.constants.ConnectionState
import com.tellalin.pro.conf.work.devices.BaseActivity
import com.tellalin.pro.conf.work.devices.DeviceListViewModel
import com.tellalin.pro.conf.work.devices.DeviceListViewModelFactory
import com.tellalin.pro.conf.work.devices.PairingDialogFragment
import com.tellalin.pro.conf.work.launchConnectionErrorActivity
import com.tellalin.pro.conf.work.launchDeviceListActivity
import com.tellalin.pro.conf.work.model.Command
import com.tellalin.pro.conf.work.model.ConnectionData
import com.tellalin.pro.conf.work.model.RemoteDevice
import com.tellalin.pro.conf.work.parseBLEApi
import com.tellalin.pro.conf.work.settings.SettingActivity
import com.google.android.material.snackbar.Snackbar

import java.lang.reflect.Method

/**
 * One onClick serves every button registered in setOnClickListeners and tells them apart by
 * comparing view identity against the fields, so a view not listed in the chain does nothing.
 */
class RemoteControlActivity : BaseActivity(), OnClickListener {
    private var retry: Boolean = false
    var bluetoothretry = false
    /**
     * Set in onCreate before addObservers and setListeners, because both read model.remoteControl
     * right away.
     */
    lateinit var model: DeviceListViewModel
    private lateinit var seekBarVolume: SeekBar
    private lateinit var seekBarZoom: SeekBar
    private lateinit var rlytProgressBar: RelativeLayout
    private lateinit var imgVolume: ImageView
    private lateinit var imgPreset1: ImageView
    private lateinit var imgPreset2: ImageView
    private lateinit var imgAutoFrame: ImageView
    private lateinit var imgUp: ImageButton
    private lateinit var imgDown: ImageButton
    private lateinit var imgLeft: ImageButton
    private lateinit var imgRight: ImageButton
    private lateinit var imgPresetHome: ImageButton
    private lateinit var imgMic: ImageView
    private lateinit var imgBluetooth: ImageView
    private lateinit var imgToolbarClose: ImageView
    private lateinit var imgToolbarSettings: ImageView
    /**
     * If the "device_name" extra is absent, toString on the null result stores the four-letter
     * text "null", not an empty string.
     */
    private lateinit var deviceName: String
    private var snackBar: Snackbar? = null
    lateinit var deviceMacAddress: String
    /**
     * Keyed by command name; onCreate reads the "zoom" and "loudspeakerVolume" entries for their
     * RANGE_MIN and RANGE_MAX text.
     */
    private lateinit var commandsMap: Map<String, Command?>
    /**
     * Device-side limits; seek bar progress equals device value minus the matching minimum.
     */
    private var zoomMin = 0
    private var zoomMax = 0
    private var volumeMin = 0
    private var volumeMax = 0
    private lateinit var animSlideDown: Animation
    private lateinit var animSlideUp: Animation
    private lateinit var animatorProgress: ObjectAnimator
    private lateinit var txtProgressMessage: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Each long-press flag is set by that button's long-click handler and cleared on ACTION_UP in
     * its touch listener (or, for presets, by a plain click), so the touch listener knows whether
     * a release ends a hold.
     */
    private var isPreset1LongPress = false
    private var isPreset2LongPress = false
    private var isBluetoothLongPress = false
    /**
     * Holds the "errorscreen" value read from the preference file on close or back; a non-empty
     * value selects the connection tab.
     */
    var screen = ""
    /**
     * Name of the preference file whose "errorscreen" entry is checked, and fully cleared, in
     * onClick and onBackPressed.
     */
    private val sharedPrefFile = "connectionerrorshared"
    private var btAdapter: BluetoothAdapter? = null

    /**
     * The steps run in a fixed order: ranges are decoded before the seek bar maxima are set, views
     * are found before the model is built, and observers and listeners come last because they read
     * the model and the ranges.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        appendLog(
            applicationContext, TAG, "onCreate()"
        )
        setContentView(R.layout.activity_remote_control_copy)

        // A missing extra gives the text "null" here, as with the name.
        deviceName = intent.getStringExtra("device_name").toString()
        deviceMacAddress = intent.getStringExtra("device_address").toString()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
        // Only the title drops the prefix: "LE-Cam" shows as "Cam", while deviceName keeps the
        // full text for later intents.
        if (deviceName.startsWith("LE-")) {
            toolbarTitle.text = deviceName.substring(3)
        } else toolbarTitle.text = deviceName
        imgToolbarClose = toolbar.findViewById(R.id.toolbar_close)
        imgToolbarSettings = toolbar.findViewById(R.id.toolbar_setting)

        commandsMap = parseBLEApi(this)

        // Integer.decode accepts decimal, "0x"-prefixed hex or leading-zero octal text, e.g.
        // "0x10" gives 16; a missing map entry passes null, and decode then throws and onCreate
        // stops.
        zoomMin = Integer.decode(commandsMap["zoom"]?.RANGE_MIN)
        volumeMin = Integer.decode(commandsMap["loudspeakerVolume"]?.RANGE_MIN)
        zoomMax = Integer.decode(commandsMap["zoom"]?.RANGE_MAX)
        volumeMax = Integer.decode(commandsMap["loudspeakerVolume"]?.RANGE_MAX)
        // Must run before setVolumeSeekBarMinMax and setZoomSeekBarMinMax, which write to seek
        // bars found here.
        initializeViews()
        model = prepareViewModel()
        setVolumeSeekBarMinMax()
        setZoomSeekBarMinMax()
        addObservers()
        setListeners()
        // Touch listeners for the four direction buttons get the activity so they can reach it;
        // these buttons also have click listeners from setOnClickListeners.
        setCameraControlsRepeatsAction()
    }

    private fun setCameraControlsRepeatsAction() {
        imgDown.setOnTouchListener(TiltDownTouchListener(this))
        imgUp.setOnTouchListener(TiltUpTouchListener(this))
        imgLeft.setOnTouchListener(PanLeftTouchListener(this))
        imgRight.setOnTouchListener(PanRightTouchListener(this))
    }

    /**
     * Any tap first dismisses a showing snackbar, so an auto-frame message never outlives the next
     * action.
     */
    override fun onClick(v: View?) {
        hideSnackBarIfVisible()
        if (v == imgToolbarClose) {
            // finish only marks the activity to close, so the code below still runs and starts the
            // device list.
            this@RemoteControlActivity.finish()
            val settings = getSharedPreferences(
                sharedPrefFile, MODE_PRIVATE
            )
            val editor = settings.edit()
            screen = settings.getString("errorscreen", "").toString()
            // A non-empty marker means the user reached this screen through the connection-error
            // path; the whole preference file is cleared so the marker is used only once.
            if (!screen.isEmpty()) {
                editor.clear()
                editor.apply()
                launchDeviceListActivity(
                    this, getString(R.string.connection)
                )
            } else {
                Log.i(TAG, screen)
                launchDeviceListActivity(this, getString(R.string.remote))
                appendLog(applicationContext, TAG, "remote")
            }
        } else if (v == imgToolbarSettings) {
            val settingActivity = Intent(
                this@RemoteControlActivity, SettingActivity::class.java
            )
            settingActivity.putExtra("device_name", deviceName)
            settingActivity.putExtra("navigationFrom", "Remote")
            startActivity(settingActivity)
        } else if (v == imgMic) {
            model.remoteControl.performMicMuteToggle()
        } else if (v == imgUp) {
            model.remoteControl.performTiltUp()
        } else if (v == imgDown) {
            model.remoteControl.performTiltDown()
        } else if (v == imgRight) {
            model.remoteControl.performPanRight()
        } else if (v == imgLeft) {
            model.remoteControl.performPanLeft()
        } else if (v == imgPresetHome) {
            // Home is selected first and then applied, the same select-then-apply pair the preset
            // buttons use.
            model.remoteControl.updatePresetHome()
            model.remoteControl.performApplyPreset()
        } else if (v == imgAutoFrame) {
            // A null autoFrame value counts as off, so the first tap before any device reply sends
            // updateAutoFrameOn.
            if (model.remoteControl.autoFrame.value == true) {
                model.remoteControl.updateAutoFrameOff()
            } else {
                model.remoteControl.updateAutoFrameOn()
            }
        } else if (v == imgVolume) {
            model.remoteControl.performLoudspeakerMuteToggle()
        } else if (v == imgBluetooth) {
            showBTSingleClick()
        }
    }

    /**
     * A plain tap only shows the press-and-hold hint for one second; pairing starts only from the
     * long-press path in setBTPairOnLongClickListener.
     */
    private fun showBTSingleClick() {
        Log.e(TAG, "Bluetooth OnLongClick()")
        appendLog(
            applicationContext, TAG, "Bluetooth OnLongClick()"
        )
        txtProgressMessage.text = getString(R.string.bluetooth_press_and_hold)
        rlytProgressBar.visibility = View.VISIBLE
        // The no-argument Handler binds to the looper of the calling (main) thread, so the hide
        // runs on the UI thread after 1000 ms.
        Handler().postDelayed({ rlytProgressBar.visibility = View.GONE }, 1000)

    }

    /**
     * Shared by zoomRunnable and volumeRunnable; both post and remove their callbacks here on the
     * main thread.
     */
    private val handler: Handler = Handler()

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")
        appendLog(
            applicationContext, TAG, "onResume()"
        )
    }

    fun getBtAdapter(): BluetoothAdapter? {
        return btAdapter
    }

    fun setBtAdapter(btAdapter: BluetoothAdapter?) {
        this.btAdapter = btAdapter
    }

    /**
     * Calls BluetoothDevice's isConnected through reflection; a null device makes !! throw inside
     * the try, so that case and any lookup or invoke failure all leave as IllegalStateException.
     */
    fun isConnected(device: BluetoothDevice?): Boolean {
        return try {
            val method: Method = device!!.javaClass.getMethod("isConnected")
            method.invoke(device) as Boolean
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            throw IllegalStateException(e)
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause()")
        appendLog(
            applicationContext, TAG, "onPause()"
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy()")
        appendLog(
            applicationContext, TAG, "onDestroy()"
        )
    }

    /**
     * Every observer is bound to this activity's lifecycle, so LiveData stops delivering after
     * destroy and replays the latest value when the activity starts.
     */
    private fun addObservers() {
        addObserverForVolume()
        addObserverForZoom()
        addObserverForMicMute()
        addObserverForMicEnabled()
        addObserverForAutoFrame()
        addObserverForAutoFrameEnabled()
        addObserverForLoudSpeakerMute()
        addObserverForPairingStateToggle()
        observeConnectionResult()
    }

    /**
     * Null values are skipped; any non-null value goes to updateToggle, which acts only on 1.
     */
    fun addObserverForPairingStateToggle() {
        model.remoteControl.isPairingStateToggle.observe(this,
            Observer<Int> { isPairingToggle: Int? ->
                if (isPairingToggle != null) {
                    updateToggle(isPairingToggle)
                }
            })

    }

    /**
     * On 1 the LiveData is reset to 0 first, so a replay of the stored value to a new observer
     * does not trigger this again; the counter is cleared, the link dropped, and the error screen
     * opened with the "pairingstate" reason before this screen closes.
     */
    private fun updateToggle(togglevalue: Int) {
        if (togglevalue == 1) {
            model.remoteControl._isPairingStateToggle.postValue(0)
            model.pairingToggleCounter = 0
            model.disconnect()
            launchConnectionErrorActivity(
                this,
                deviceName,
                deviceMacAddress,
                "pairingstate"
            )
            this.finish()
        }
    }

    /**
     * The toolbar buttons are found in onCreate instead; this covers the body controls and the
     * progress overlay.
     */
    private fun initializeViews() {
        imgVolume = findViewById(R.id.img_volume)
        seekBarVolume = findViewById(R.id.seekBar_volume)
        seekBarZoom = findViewById(R.id.seekBar_zoom)
        imgPreset1 = findViewById(R.id.img_preset1)
        imgPreset2 = findViewById(R.id.img_preset2)
        imgPresetHome = findViewById(R.id.img_btn_home)
        imgAutoFrame = findViewById(R.id.img_autoframe)
        imgUp = findViewById(R.id.img_btn_up)
        imgDown = findViewById(R.id.img_btn_down)
        imgRight = findViewById(R.id.img_btn_right)
        imgLeft = findViewById(R.id.img_btn_left)
        imgMic = findViewById(R.id.img_mic)
        imgBluetooth = findViewById(R.id.img_bluetooth)
        initializeProgressAnimation()
    }

    /**
     * setPresetsOnLongClickListener and setBTPairOnLongClickListener install touch listeners after
     * the ones set in setCameraControlsRepeatsAction, but on different views, so nothing is
     * overwritten.
     */
    private fun setListeners() {
        setOnClickListeners()
        setPresetClickListener()
        setPresetsOnLongClickListener()
        setBTPairOnLongClickListener()
        addVolumeSeekBarChangeListener()
        addZoomSeekBarChangeListener()
    }

    private fun setOnClickListeners() {
        imgToolbarClose.setOnClickListener(this)
        imgToolbarSettings.setOnClickListener(this)
        imgMic.setOnClickListener(this)
        imgUp.setOnClickListener(this)
        imgDown.setOnClickListener(this)
        imgRight.setOnClickListener(this)
        imgLeft.setOnClickListener(this)
        imgPresetHome.setOnClickListener(this)
        imgAutoFrame.setOnClickListener(this)
        imgVolume.setOnClickListener(this)
        imgBluetooth.setOnClickListener(this)
    }

    /**
     * The preferences are read once here and passed to every BtPairAnimatorListener made by later
     * long presses.
     */
    private fun setBTPairOnLongClickListener() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // prefs is read once here and handed to each BtPairAnimatorListener created by
        // later long presses.
        imgBluetooth.setOnLongClickListener { view: View? ->
            Log.e(TAG, "Bluetooth OnLongClick()")
            appendLog(
                applicationContext, TAG, "Bluetooth OnLongClick()"
            )
            isBluetoothLongPress = true
            txtProgressMessage.text = getString(R.string.bluetooth_press_and_hold)
            rlytProgressBar.visibility = View.VISIBLE
            rlytProgressBar.startAnimation(animSlideDown)
            // A new listener is added on every long press; they pile up on the shared animator
            // until resetProgressAnimation calls removeAllListeners.
            animatorProgress.addListener(BtPairAnimatorListener(this, prefs))
            // Runs for CUSTOM_LONG_PRESS_DELAY, 3000 ms, filling the overlay's progress bar.
            animatorProgress.start()

            true
        }

        imgBluetooth.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                Log.d(TAG, "Bluetooth onTouch()" + event.action)
                appendLog(
                    applicationContext, TAG, "Bluetooth onTouch()" + event.action
                )
                // Only a release that ends a long press is checked. Hold time is measured from the
                // first touch down: released at 2000 ms, 2000 < 3000 cancels the fill; released at
                // 3200 ms, the animator has already finished and is left alone.
                if (event.action == MotionEvent.ACTION_UP && isBluetoothLongPress) {
                    Log.e(TAG, "Bluetooth isPreset1LongPress")
                    appendLog(
                        applicationContext, TAG, "Bluetooth isPreset1LongPress"
                    )
                    if (event.eventTime - event.downTime < CUSTOM_LONG_PRESS_DELAY) {
                        cancelProgressAnimation()
                    }
                    isBluetoothLongPress = false
                }
                // Returning false leaves the event unconsumed, so the view's own click and
                // long-click detection still receive it.
                return false
            }
        })
    }

    /**
     * The dialog receives the same name and address keys this activity was started with, through
     * its arguments bundle.
     */
    fun launchPairingDialog() {
        val pairingDialog = PairingDialogFragment()
        val bundle = Bundle()
        bundle.putString("device_name", deviceName)
        bundle.putString("device_address", deviceMacAddress)
        pairingDialog.arguments = bundle
        pairingDialog.show(supportFragmentManager, pairingDialog.tag)
    }

    /**
     * The bar spans only the width of the range, e.g. min 10 and max 20 give max 10, with progress
     * 0 meaning device volume 10.
     */
    private fun setVolumeSeekBarMinMax() {
        seekBarVolume.max = volumeMax - volumeMin
    }

    /**
     * Both start true but are set again on each touch start, and set false on stop, which ends the
     * repeating runnable.
     */
    private var isZoomSeekBarTracking = true
    private var isVolumeSeekBarTracking = true
    /**
     * While tracking, sends the current zoom as a non-final update and reposts itself every
     * ZOOM_UPDATE_DELAY (500 ms); clearing the flag or removeCallbacks ends the loop.
     */
    private val zoomRunnable: Runnable = object : Runnable {
        override fun run() {
            if (isZoomSeekBarTracking) {
                // Converts back to device units, e.g. progress 3 with zoomMin 100 sends 103.
                model.remoteControl.updateZoom(seekBarZoom.progress + zoomMin, false)
                handler.postDelayed(this, ZOOM_UPDATE_DELAY)
            }
        }
    }
    /**
     * Works like zoomRunnable for volume, repeating every VOLUME_UPDATE_DELAY (500 ms) while the
     * drag lasts.
     */
    private val volumeRunnable: Runnable = object : Runnable {
        override fun run() {
            if (isVolumeSeekBarTracking) {
                model.remoteControl.updateLoudspeakerVolume(seekBarVolume.progress + volumeMin, false)
                handler.postDelayed(this, VOLUME_UPDATE_DELAY)
            }
        }
    }

    private fun addVolumeSeekBarChangeListener() {
        seekBarVolume.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isVolumeSeekBarTracking = true
                // Posting right away sends the first value at once; later ones follow every 500
                // ms.
                handler.post(volumeRunnable)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Log.d(TAG, " seekBarVolume.onStopTrackingTouch()")
                appendLog(
                    applicationContext, TAG, " seekBarVolume.onStopTrackingTouch()"
                )
                isVolumeSeekBarTracking = false
                // A pending repeat is removed before the final value is sent with true, so no
                // non-final update arrives after it.
                handler.removeCallbacks(volumeRunnable)
                model.remoteControl.updateLoudspeakerVolume(seekBar.progress + volumeMin, true)
            }

            // Only logs; volume is sent by volumeRunnable and onStopTrackingTouch, so
            // observer-driven progress changes send nothing back.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                Log.d(TAG, " seekBarVolume.onProgressChanged() progress:$progress")
                appendLog(
                    applicationContext,
                    TAG,
                    " seekBarVolume.onProgressChanged() progress:$progress"
                )
            }
        })
    }

    private fun observeConnectionResult() {
        model.connectionResultLiveData.observe(this, Observer<ConnectionData<RemoteDevice>?> { data ->
            handleConnectionResult(data)
        })
    }

    /**
     * A null result falls to the else branch. DATA_DOWNLOADED is only logged; CONNECTION_ERROR
     * opens the error screen for the device named in the result, with an empty reason unlike the
     * "pairingstate" path, and this screen stays open.
     */
    private fun handleConnectionResult(connectionData: ConnectionData<RemoteDevice>?) {
        when (connectionData?.state) {
            ConnectionState.DATA_DOWNLOADED -> {
                Log.d(TAG, "ConnectionState.DATA_DOWNLOADED")
                appendLog(
                    applicationContext, TAG, "ConnectionState.DATA_DOWNLOADED"
                )
            }
            ConnectionState.CONNECTION_ERROR -> {
                Log.d(TAG, "ConnectionState.CONNECTION_ERROR")
                appendLog(
                    applicationContext, TAG, "ConnectionState.CONNECTION_ERROR"
                )
                // These locals hide the fields of the same name, so the device named in the result
                // is used, not the one from the intent.
                val deviceName = connectionData?.connectedDevice?.deviceName ?: ""
                // Must be non-null by the time it is passed on; the !! below throws if the result
                // carries no device or address.
                val deviceMacAddress = connectionData?.connectedDevice?.deviceAddress
                launchConnectionErrorActivity(
                    this,
                    deviceName,
                    deviceMacAddress!!,
                    ""
                )
            }
            else -> {}
        }
    }

    private fun addObserverForVolume() {
        model.remoteControl.volume.observe(this,
            Observer<Int> { integer: Int? ->
                Log.d(
                    TAG, "volume:$integer"
                )
                appendLog(
                    applicationContext, TAG, "volume:$integer"
                )
                if (integer != null) {
                    // The update is queued on the seek bar's message queue, not applied inside the
                    // observer call.
                    seekBarVolume.post(
                        Runnable { updateVolumeView(integer)
                         })
                }
            })
    }

    /**
     * E.g. device volume 12 with volumeMin 2 sets progress 10; the listener's onProgressChanged
     * only logs this.
     */
    private fun updateVolumeView(volume: Int) {
        seekBarVolume.progress = volume - volumeMin
    }

    /**
     * E.g. zoomMin 100 and zoomMax 400 give max 300.
     */
    private fun setZoomSeekBarMinMax() {
        seekBarZoom.max = zoomMax - zoomMin
    }

    private fun addZoomSeekBarChangeListener() {
        seekBarZoom.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            // Also fires for progress set by updateZoomView, so a zoom change reported by the
            // device turns the keypad on or off too.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Pan/tilt keypad is only usable when zoomed in
                if (seekBarZoom.progress <= 0) {
                    Log.d(TAG, "Disabling Keypad")
                    appendLog(
                        applicationContext, TAG, "Disabling Keypad"
                    )
                    // The four buttons always change together, so imgUp's state stands for all of
                    // them, and the backgrounds are reset only when the state flips, not on every
                    // tick.
                    if (imgUp.isEnabled) {
                        imgUp.setBackgroundResource(R.drawable.ic_component_control_pad_up_disabled)
                        imgUp.isEnabled = false
                        imgDown.setBackgroundResource(R.drawable.ic_component_control_pad_down_disabled)
                        imgDown.isEnabled = false
                        imgLeft.setBackgroundResource(R.drawable.ic_component_control_pad_left_disabled)
                        imgLeft.isEnabled = false
                        imgRight.setBackgroundResource(R.drawable.ic_component_control_pad_right_disabled)
                        imgRight.isEnabled = false
                    }
                } else {
                    Log.d(TAG, "Enabling Keypad")
                    appendLog(
                        applicationContext, TAG, "Enabling Keypad"
                    )
                    if (!imgUp.isEnabled) {
                        imgUp.isEnabled = true
                        imgUp.setBackgroundResource(R.drawable.up_background)
                        imgDown.isEnabled = true
                        imgDown.setBackgroundResource(R.drawable.down_background)
                        imgLeft.isEnabled = true
                        imgLeft.setBackgroundResource(R.drawable.left_background)
                        imgRight.isEnabled = true
                        imgRight.setBackgroundResource(R.drawable.right_background)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Restarts the repeat loop; the flag must be true before posting, or the runnable
                // exits at once.
                isZoomSeekBarTracking = true
                handler.post(zoomRunnable)
            }

            // Same order as volume: stop the loop, drop any pending post, then send the final
            // value with true.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isZoomSeekBarTracking = false
                handler.removeCallbacks(zoomRunnable)
                model.remoteControl.updateZoom(seekBar.progress + zoomMin, true)
            }
        })
    }

    /**
     * Unlike volume, the update is applied directly inside the observer call.
     */
    private fun addObserverForZoom() {
        model.remoteControl.zoom.observe(this,
            Observer<Int> { integer: Int? ->
                Log.d(
                    TAG, "zoom:" + integer
                )
                appendLog(
                    applicationContext, TAG, "zoom:" + integer
                )
                if (integer != null) {
                    updateZoomView(integer)
                }
            })
    }

    /**
     * Progress 0 here, i.e. device zoom equal to zoomMin, disables the keypad through the change
     * listener.
     */
    private fun updateZoomView(progress: Int) {
        seekBarZoom.progress = progress - zoomMin
    }

    private fun addObserverForMicMute() {
        model.remoteControl.isMicMute.observe(this,
            Observer<Boolean> { isMicMute: Boolean? ->
                Log.d(
                    TAG, "isMicMute:$isMicMute"
                )
                appendLog(
                    applicationContext, TAG, "isMicMute:$isMicMute"
                )
                if (isMicMute != null) {
                    updateMicView(isMicMute)
                }
            })
    }

    /**
     * A disabled mic button is dimmed to alpha 75 of 255 and stops taking clicks; enabled restores
     * full opacity.
     */
    private fun addObserverForMicEnabled() {
        model.remoteControl.isMicEnabled.observe(this,
            Observer<Boolean> { isMicEnabled: Boolean? ->
                Log.d(
                    TAG, "Mute Enabled:$isMicEnabled"
                )
                appendLog(
                    applicationContext, TAG, "Mute Enabled:$isMicEnabled"
                )
                if (isMicEnabled != null) {
                    if (!isMicEnabled) {
                        imgMic.imageAlpha = 75
                    } else {
                        imgMic.imageAlpha = 255
                    }
                    imgMic.isEnabled = isMicEnabled
                }
            })
    }

    /**
     * Only the image changes here; whether the button takes clicks is set by the isMicEnabled
     * observer.
     */
    private fun updateMicView(isMicMute: Boolean) {
        if (isMicMute) {
            imgMic.setImageResource(R.drawable.mic_mute_toggle_background)
        } else {
            imgMic.setImageResource(R.drawable.mic_unmute_toggle_background)
        }
    }

    private fun addObserverForAutoFrame() {
        model.remoteControl.autoFrame.observe(this,
            Observer<Boolean> { isAutoFrameOn: Boolean? ->
                Log.d(
                    TAG, "autoframe:" + isAutoFrameOn
                )
                appendLog(
                    applicationContext, TAG, "autoframe:" + isAutoFrameOn
                )
                if (isAutoFrameOn != null) {
                    updateAutoFrameView(isAutoFrameOn)
                }
            })
    }

    /**
     * Same dim-and-disable rule as the mic: 75 when disabled, 255 when enabled.
     */
    private fun addObserverForAutoFrameEnabled() {
        model.remoteControl.isAutoFrameEnabled.observe(this,
            Observer<Boolean> { isAutoFrameEnabled: Boolean? ->
                Log.d(
                    TAG, "autoframe enabled:$isAutoFrameEnabled"
                )
                appendLog(
                    applicationContext, TAG, "autoframe enabled:$isAutoFrameEnabled"
                )

                if (isAutoFrameEnabled != null) {
                    if (!isAutoFrameEnabled) {
                        imgAutoFrame.imageAlpha = 75
                    } else {
                        imgAutoFrame.imageAlpha = 255
                    }
                    imgAutoFrame.isEnabled = isAutoFrameEnabled
                }
            })
    }

    /**
     * The snackbar appears only while RESUMED; a value delivered when the screen only reaches
     * STARTED, such as the replay on start, updates the icon silently.
     */
    private fun updateAutoFrameView(isAutoFrameOn: Boolean) {
        Log.d(
            TAG, "updateAutoFrameView() isAutoFrameOn:$isAutoFrameOn"
        )
        appendLog(
            applicationContext,
            TAG,
            "updateAutoFrameView() isAutoFrameOn:$isAutoFrameOn"
        )
        val message: String
        if (isAutoFrameOn) {
            imgAutoFrame.setImageResource(R.drawable.autoframe_on_toggle_background)
            message = resources.getString(R.string.auto_frame_on)
        } else {
            imgAutoFrame.setImageResource(R.drawable.autoframe_off_toggle_background)
            message = resources.getString(R.string.auto_frame_off)
        }
        if (this@RemoteControlActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            showSnackBar(message)
        }
    }

    /**
     * Muting also tints the volume bar's progress drawable grey with SRC_IN; unmuting applies the
     * other colour but leaves the progress unchanged.
     */
    private fun addObserverForLoudSpeakerMute() {
        model.remoteControl.isLoudSpeakerMute.observe(this,
            Observer<Boolean> { isLoudSpeakerMute: Boolean? ->
                Log.d(
                    TAG, "isLoudSpeakerMute:$isLoudSpeakerMute"
                )
                appendLog(
                    applicationContext, TAG, "isLoudSpeakerMute:$isLoudSpeakerMute"
                )
                if (isLoudSpeakerMute != null) {
                    if (isLoudSpeakerMute) {
                        imgVolume.setImageResource(R.drawable.ic_speaker_mute)
                        seekBarVolume.progressDrawable.setColorFilter(
                            getColor(
                                R.color.gray_mute
                            ), PorterDuff.Mode.SRC_IN
                        )
                    } else {
                        imgVolume.setImageResource(R.drawable.ic_speaker_volume)

                        seekBarVolume.progressDrawable.setColorFilter(
                            getColor(
                                R.color.gray_90
                            ), PorterDuff.Mode.SRC_IN
                        )
                    }
                }
            })

    }

    /**
     * Each call replaces the stored snackbar, so hideSnackBarIfVisible can reach only the latest
     * one; a null message makes !! throw.
     */
    fun showSnackBar(message: String?) {
        snackBar = Snackbar.make(
            findViewById(R.id.llyt_remote_control_parent), message!!, Snackbar.LENGTH_SHORT
        )
        snackBar?.show()
    }

    /**
     * The duration is set to 0 before dismiss, so a snackbar still queued does not show for its
     * full time.
     */
    private fun hideSnackBarIfVisible() {
        if (snackBar?.isShownOrQueued == true) {
            snackBar?.duration = 0
            snackBar?.dismiss()
        }
    }

    /**
     * ViewModelProviders scopes the model to this activity, so it outlives rotation; the factory
     * gets the application.
     */
    private fun prepareViewModel(): DeviceListViewModel {
        return ViewModelProviders.of(this,
            DeviceListViewModelFactory(application)
        ).get(DeviceListViewModel::class.java)
    }

    /**
     * A tap selects the preset and applies it right away, and clears the long-press flag so a
     * later release is not treated as the end of a hold.
     */
    private fun setPresetClickListener() {
        imgPreset1.setOnClickListener(View.OnClickListener { v: View? ->
            Log.e(TAG, "Preset1 onClick()")
            appendLog(
                applicationContext, TAG, "Preset1 onClick()"
            )
            model.remoteControl.updatePreset1()
            model.remoteControl.performApplyPreset()
            isPreset1LongPress = false
        })

        imgPreset2.setOnClickListener(View.OnClickListener { v: View? ->
            Log.e(TAG, "Preset2 onClick()")
            appendLog(
                applicationContext, TAG, "Preset2 onClick()"
            )
            model.remoteControl.updatePreset2()
            model.remoteControl.performApplyPreset()
            isPreset2LongPress = false
        })
    }

    /**
     * Preset long presses mirror the Bluetooth one: show the overlay, add a preset listener to the
     * shared animator and start the fill; the touch listener cancels the fill if the finger lifts
     * before 3000 ms.
     */
    private fun setPresetsOnLongClickListener() {
        imgPreset1.setOnLongClickListener { view: View? ->
            Log.e(TAG, "Preset1 OnLongClick()")
            appendLog(
                applicationContext, TAG, "Preset1 OnLongClick()"
            )
            isPreset1LongPress = true
            txtProgressMessage.text = getString(R.string.preset_press_hold_to_set)
            rlytProgressBar.visibility = View.VISIBLE
            rlytProgressBar.startAnimation(animSlideDown)
            // Like the Bluetooth path, this adds another listener per press, removed only by
            // resetProgressAnimation.
            animatorProgress.addListener(PresetOneAnimatorListener(this))
            animatorProgress.start()
            true
        }

        imgPreset1.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                Log.d(TAG, "Preset1 onTouch()" + event.action)
                appendLog(
                    applicationContext, TAG, "Preset1 onTouch()" + event.action
                )
                if (event.action == MotionEvent.ACTION_UP && isPreset1LongPress) {
                    Log.e(TAG, "Preset1 isPreset1LongPress")
                    appendLog(
                        applicationContext, TAG, "Preset1 isPreset1LongPress"
                    )
                    if (event.eventTime - event.downTime < CUSTOM_LONG_PRESS_DELAY) {
                        cancelProgressAnimation()
                    }
                    isPreset1LongPress = false
                }
                // False lets the view still see the event, so its normal click and long-click
                // detection keep running.
                return false
            }
        })

        imgPreset2.setOnLongClickListener(OnLongClickListener { view: View? ->
            Log.e(TAG, "Preset2 OnLongClick")
            appendLog(
                applicationContext, TAG, "Preset2 OnLongClick"
            )
            isPreset2LongPress = true
            txtProgressMessage.text = getString(R.string.preset_press_hold_to_set)
            rlytProgressBar.visibility = View.VISIBLE
            rlytProgressBar.startAnimation(animSlideDown)
            animatorProgress.addListener(PresetTwoAnimatorListener(this))
            animatorProgress.start()
            true
        })

        imgPreset2.setOnTouchListener(object : OnTouchListener {

            override fun onTouch(view: View, event: MotionEvent): Boolean {
                Log.d(TAG, "Preset2  onTouch() :" + event.action)
                // Same release check as preset 1, though only the matched case is written to
                // appendLog here.
                if (event.action == MotionEvent.ACTION_UP && isPreset2LongPress) {
                    Log.e(TAG, "Preset2  isPreset2LongPress")

                    appendLog(
                        applicationContext, TAG, "Preset2  isPreset2LongPress"
                    )
                    if (event.eventTime - event.downTime < CUSTOM_LONG_PRESS_DELAY) {
                        cancelProgressAnimation()
                    }

                    isPreset2LongPress = false
                }

                return false
            }

        })

    }

    /**
     * Must run before any long press, since every press handler uses animatorProgress and the
     * overlay views found here.
     */
    private fun initializeProgressAnimation() {
        animSlideDown = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_down)
        animSlideUp = AnimationUtils.loadAnimation(applicationContext, R.anim.slide_up)

        rlytProgressBar = findViewById(R.id.rlyt_progress)
        txtProgressMessage = findViewById(R.id.txt_progress)
        progressBar = findViewById(R.id.progressBar)
        // ofInt truncates, so with an end value of 101 the value 100 is already reached at
        // fraction 100/101, not only on the last frame.
        animatorProgress = ObjectAnimator.ofInt(
            progressBar, "progress", 0, 100 + 1
        )
        // The fill lasts exactly as long as the hold the touch listeners require, 3000 ms.
        animatorProgress.duration = CUSTOM_LONG_PRESS_DELAY.toLong()
        // Auto-cancel stops any other ObjectAnimator running on the same target and property when
        // this one starts.
        animatorProgress.setAutoCancel(true)
        animatorProgress.interpolator = DecelerateInterpolator()
    }

    /**
     * Rewinds to 0 and strips every listener added by earlier presses, so the next press starts
     * with only its own listener, then slides the overlay up and hides it.
     */
    fun resetProgressAnimation() {
        Log.d(
            TAG, "resetProgressAnimation"
        )
        appendLog(
            applicationContext, TAG, "resetProgressAnimation"
        )
        animatorProgress.setCurrentPlayTime(0)
        animatorProgress.removeAllListeners()
        rlytProgressBar.startAnimation(animSlideUp)
        rlytProgressBar.visibility = View.INVISIBLE
    }

    /**
     * Calls cancel only on an active animator; Animator.cancel notifies listeners of the cancel
     * and then of the end, so the added listeners still run.
     */
    private fun cancelProgressAnimation() {
        if (animatorProgress.isStarted || animatorProgress.isPaused || animatorProgress.isRunning) {
            Log.d(TAG, "cancelProgressAnimation")
            appendLog(
                applicationContext, TAG, "cancelProgressAnimation"
            )
            animatorProgress.cancel()
        }
    }

    /**
     * Saves to the first preset slot through the view model; savePreset2 targets the second.
     */
    fun savePreset1() {
        model.remoteControl.performSavePresetFirst()
    }

    fun savePreset2() {
        model.remoteControl.performSavePresetSecond()
    }

    /**
     * super finishes the activity first; the rest repeats the close-button check of the
     * "errorscreen" marker and clears it when set.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val settings = getSharedPreferences(
            sharedPrefFile, MODE_PRIVATE
        )
        val editor = settings.edit()
        screen = settings.getString("errorscreen", "").toString()
        if (!screen.isEmpty()) {
            editor.clear()
            editor.apply()
            launchDeviceListActivity(
                this, getString(R.string.connection)
            )
        } else {
            Log.i(TAG, screen)
            launchDeviceListActivity(this, getString(R.string.remote))
        }
    }

    /**
     * CUSTOM_LONG_PRESS_DELAY serves both as the required hold time in the touch listeners and as
     * the progress animator's duration.
     */
    companion object {
        private const val TAG = "@@RemoteCtrlActivity"
        /**
         * Public, unlike the other delays, so code outside this class can read it.
         */
        const val CAMERA_CONTROLS_REPEAT_ACTION_DELAY: Long = 500
        private const val VOLUME_UPDATE_DELAY: Long = 500
        private const val ZOOM_UPDATE_DELAY: Long = 500
        private const val CUSTOM_LONG_PRESS_DELAY = 3000
        private const val PREFS_NAME = "RemotePrefFile"
        private const val MACADDRESS = "macAddress"
        private const val PAIRING_DIALOG = "pairingdialog"


    }
}
