/*
 * Shows a connecting screen for one device and drives the connection through DeviceListViewModel.
 * onCreate reads the device name and address from the launching intent, wires the views and cancel
 * button, subscribes to connectionResultLiveData and then asks the model to connect. Each result
 * goes through handleConnectionResult, which opens either the remote control or the connection
 * error screen and finishes this activity. The ripple animation runs between onStart and onStop,
 * alongside the receiver handling inherited from BaseActivity.
 */
package com.tellalin.pro.conf.work.devices

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.appendLog
import com.tellalin.pro.conf.work.constants.ConnectionState
import com.tellalin.pro.conf.work.launchConnectionErrorActivity
import com.tellalin.pro.conf.work.launchDeviceListActivity
import com.tellalin.pro.conf.work.launchRemoteControlActivity
import com.tellalin.pro.conf.work.model.ConnectionData
import com.tellalin.pro.conf.work.model.RemoteDevice
import com.skyfishjy.library.RippleBackground

class AutoConnectActivity : BaseActivity() {
    /**
     * Both extras may be absent from the intent; the name is only displayed, while a null address
     * makes the connect call at the end of onCreate throw.
     */
    private var deviceName: String? = null
    private var deviceMacAddress: String? = null
    private lateinit var model: DeviceListViewModel
    private lateinit var rippleBackground: RippleBackground
    private lateinit var connectAnimation: Animation
    private lateinit var txtConnectingDevice: TextView
    private lateinit var btnCancel: Button
    private lateinit var imgProduct: ImageView

    companion object {
        private const val TAG = "@AutoConnectActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        appendLog(applicationContext, TAG, "onCreate()")

        setContentView(R.layout.activity_autoconnect)

        deviceName = intent.getStringExtra("device_name")
        deviceMacAddress = intent.getStringExtra("device_address")

        model =
            ViewModelProviders.of(
                this,
                DeviceListViewModelFactory(application)
            ).get(DeviceListViewModel::class.java)

        rippleBackground = findViewById(R.id.animation_connecting)

        connectAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_out_fad_out)
        imgProduct = findViewById(R.id.img_product)
        imgProduct.setAnimation(connectAnimation)

        txtConnectingDevice = findViewById(R.id.txt_connecting_device)
        txtConnectingDevice.text = getString(R.string.auto_connect_connecting, deviceName)

        btnCancel = findViewById(R.id.btn_cancel)
        // Cancel drops the connection attempt, returns to the device list with the auto string as
        // its argument and finishes, so Back does not lead here again.
        btnCancel.setOnClickListener {
            model.disconnect()
            launchDeviceListActivity(this, getString(R.string.auto))
            finish()
        }

        // The observer is attached before connect is requested; LiveData delivers only while this
        // activity is started, so a result posted during onCreate arrives as the latest value once
        // onStart has run.
        observeConnectionResult()

        model.connect(deviceMacAddress!!)
    }

    private fun observeConnectionResult() {
        model.connectionResultLiveData.observe(
            this,
            { connectionData ->
                handleConnectionResult(connectionData)
            }
        )
    }

    /**
     * A null connectionData gives a null state and falls into the else branch. In both handled
     * states a missing device name becomes an empty string, but a null connectedDevice or address
     * throws at the !! before finish() is reached. The error screen receives an empty string as
     * its last argument.
     */
    private fun handleConnectionResult(connectionData: ConnectionData<RemoteDevice>?) {
        when (connectionData?.state) {
            ConnectionState.DATA_DOWNLOADED -> {
                Log.d(TAG, "ConnectionState.DATA_DOWNLOADED")
                appendLog(applicationContext, TAG, "ConnectionState.DATA_DOWNLOADED")
                btnCancel.visibility = View.INVISIBLE
                launchRemoteControlActivity(
                    this,
                    connectionData?.connectedDevice?.deviceName ?: "",
                    connectionData?.connectedDevice?.deviceAddress!!
                )
                finish()
            }
            ConnectionState.CONNECTION_ERROR -> {
                Log.d(TAG, "ConnectionState.CONNECTION_ERROR")
                appendLog(applicationContext, TAG, "ConnectionState.CONNECTION_ERROR")
                launchConnectionErrorActivity(
                    this,
                    connectionData?.connectedDevice?.deviceName ?: "",
                    connectionData?.connectedDevice?.deviceAddress!!,
                    ""
                )
                finish()
            }
            else -> {
                // Not interested in. No action required
            }
        }
    }

    /**
     * super.onStop unregisters BaseActivity's receiver; the ripple is stopped only if it is
     * running, and onStart restarts it after the receiver is registered.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop")
        stopWaveAnimation()
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart")
        startWaveAnimation()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
    }

    private fun startWaveAnimation() {
        rippleBackground.startRippleAnimation()
    }

    private fun stopWaveAnimation() {
        if (rippleBackground.isRippleAnimationRunning) {
            rippleBackground.stopRippleAnimation()
        }
    }
}
