/*
 * Shows a connection failure screen for one remote device and lets the user retry or leave.
 * onCreate reads the device address, name and origin from the launch intent, fills in the message
 * and wires the buttons. A retry stores an error-screen marker in private preferences and asks the
 * shared DeviceListViewModel to connect. Dismiss disconnects and returns to the device list.
 * Connection results arrive through the view model's live data and either open the remote control
 * screen or reset the retry button.
 */
package com.tellalin.pro.conf.work.devices

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.appendLog
import com.tellalin.pro.conf.work.constants.ConnectionState
import com.tellalin.pro.conf.work.launchDeviceListActivity
import com.tellalin.pro.conf.work.launchRemoteControlActivity
import com.tellalin.pro.conf.work.model.ConnectionData
import com.tellalin.pro.conf.work.model.RemoteDevice

class ConnectionErrorActivity : BaseActivity() {

    /**
     * Set in onCreate before any button or observer can use it; retry, dismiss and result handling
     * all go through it.
     */
    private lateinit var model: DeviceListViewModel
    private lateinit var deviceName: String
    private lateinit var navigationFrom: String
    /**
     * Private preferences file that the retry button writes its error-screen marker into.
     */
    private val sharedPrefFile = "connectionerrorshared"

    //TextViews
    private lateinit var txtErrorHeading: TextView
    private lateinit var txtErrorMessage: TextView

    private lateinit var btnReconnect: Button
    private lateinit var btnDismiss: Button
    private lateinit var progressBarCircular: ProgressBar

    private lateinit var macAddress: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        appendLog(applicationContext, TAG, "onCreate()")
        setContentView(R.layout.activity_connection_error)

        // The string template turns a missing extra into the text "null" instead of a null value,
        // so these lateinit fields are always initialised here.
        macAddress = "${intent.getStringExtra("device_address")}"
        deviceName = "${intent.getStringExtra("device_name")}"
        navigationFrom = "${intent.getStringExtra("navigationFrom")}"

        model = ViewModelProviders.of(
            this,
            DeviceListViewModelFactory(application)
        ).get(DeviceListViewModel::class.java)

        val connectionErrorSharedPref = getSharedPreferences(
            sharedPrefFile,
            Context.MODE_PRIVATE
        )

        btnReconnect = findViewById(R.id.btn_try_again)
        btnDismiss = findViewById(R.id.btn_dismiss)
        progressBarCircular = findViewById(R.id.progress_circular)
        txtErrorMessage = findViewById(R.id.txt_connection_error_message)
        txtErrorHeading = findViewById(R.id.txt_connection_error_heading)

        // Coming from the pairing state shows a disconnected message with only a restyled dismiss
        // button; any other origin keeps the retry button.
        if (navigationFrom == "pairingstate") {
            // A leading "LE-" is cut from the shown name, so "LE-Remote" displays as "Remote".
            txtErrorMessage.text = resources.getString(
                R.string.remote_disconnect_error_message,
                if (deviceName.startsWith(
                        "LE-"
                    )
                ) deviceName.substring(3) else deviceName
            )
            txtErrorHeading.text = resources.getString(R.string.remote_disconnected)
            btnReconnect.visibility = View.GONE
            btnDismiss.setBackgroundResource(R.drawable.background_selected)
            btnDismiss.text = resources.getString(R.string.connection_error_dismiss)
            btnDismiss.setTextColor(resources.getColor(R.color.true_white))

        } else {
            txtErrorMessage.text = resources.getString(
                R.string.connection_error_message,
                if (deviceName.startsWith(
                        "LE-"
                    )
                ) deviceName.substring(3) else deviceName
            )

            // The spinner shows and the label is blanked while connecting; handleConnectionResult
            // puts the label back on CONNECTION_ERROR.
            btnReconnect.setOnClickListener {
                progressBarCircular.visibility = View.VISIBLE
                btnReconnect.text = " "
                Log.d(TAG, "Calling connect() from ConnectionError ..")
                appendLog(applicationContext, TAG, "Calling connect() from ConnectionError ..")
                val connectionErrorSharedPrefEditor = connectionErrorSharedPref.edit()
                connectionErrorSharedPrefEditor.putString("errorscreen", "connectionerror")
                // commit writes synchronously, so the marker is stored before connect is called.
                connectionErrorSharedPrefEditor.commit()
                model.connect(macAddress)
            }
        }

        // Disconnects first, then finishes and reopens the device list, passing the splash string.
        btnDismiss.setOnClickListener {
            model.disconnect()
            finish()
            launchDeviceListActivity(this, getString(R.string.splash))
        }

        observeConnectionResult()
    }

    /**
     * The observer is bound to this activity's lifecycle, so results are delivered only while it
     * is active and stop once it is destroyed.
     */
    private fun observeConnectionResult() = model.connectionResultLiveData.observe(
        this,
        Observer {
            handleConnectionResult(it)
        }
    )

    private fun handleConnectionResult(connectionData: ConnectionData<RemoteDevice>?) {
        // A null result has a null state and falls to the empty branch, as do all other states.
        when (connectionData?.state) {
            ConnectionState.DATA_DOWNLOADED -> {
                Log.d(TAG, "ConnectionState.DATA_DOWNLOADED")
                appendLog(applicationContext, TAG, "ConnectionState.DATA_DOWNLOADED")
                // The name falls back to an empty string, but the address is required: a null
                // device or address throws here.
                launchRemoteControlActivity(
                    this, connectionData.connectedDevice?.deviceName
                        ?: "", connectionData.connectedDevice?.deviceAddress!!
                )
                finish()
            }

            ConnectionState.CONNECTION_ERROR -> {
                Log.d(TAG, "ConnectionState.CONNECTION_ERROR")
                appendLog(applicationContext, TAG, "ConnectionState.CONNECTION_ERROR")
                progressBarCircular.visibility = View.INVISIBLE
                btnReconnect.text = resources.getString(R.string.connection_error_try_again)
            }

            else -> {}
        }
    }

    /**
     * Back also reopens the device list, but passes the connection string rather than the splash
     * string that dismiss uses.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        launchDeviceListActivity(this, getString(R.string.connection))
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy()")
    }

    companion object {
        private const val TAG = "@@ConnectionError"

    }
}
