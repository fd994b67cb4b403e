/*
 * Shows a bottom sheet telling the user that a device is in pairing mode, using the name and
 * address passed in the fragment arguments. One button updates the remote control's pairing state,
 * disconnects through the view model and opens the system Bluetooth settings. The other button
 * closes the sheet and asks the model to connect to the stored address. When the settings screen
 * returns, an A2DP profile proxy is requested, and its listener compares the connected A2DP
 * devices with that address to decide between reconnecting, restarting the device list and calling
 * enableBluetooth.
 */
package com.tellalin.pro.conf.work.devices

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.appendLog
import com.tellalin.pro.conf.work.enableBluetooth
import com.tellalin.pro.conf.work.launchDeviceListActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar

/**
 * Expects the arguments device_name and device_address; the address is the value that every later
 * connect call and A2DP match relies on.
 */
class PairingDialogFragment : BottomSheetDialogFragment() {

    private lateinit var txtPairingHeading: TextView

    private lateinit var btnPairPhone: Button
    private lateinit var btnDismiss: Button

    private var snackBar: Snackbar? = null

    private lateinit var model: DeviceListViewModel

    private var deviceName: String? = null
    private var deviceMacAddress: String? = null

    var btAdapter: BluetoothAdapter? = null
    /**
     * Set only by the return button; when a later A2DP check finds no connected devices, true
     * means reconnect and false means call enableBluetooth.
     */
    var dismissflag: Boolean = false

    companion object {
        private const val TAG = "@@@PairingDialog"
        private const val PREFS_NAME = "RemotePrefFile"
        private const val MACADDRESS = "macAddress"
        private const val PAIRING_DIALOG = "pairingdialog"
        /**
         * Checked in onActivityResult, so only a return from the Bluetooth settings screen starts
         * the A2DP check.
         */
        private const val REQUEST_BLUETOOTH_SETTINGS = 1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        Log.d(TAG, "onCreateView()")
        appendLog(activity!!.applicationContext, TAG, "onCreateView()")
        val view = inflater.inflate(
            R.layout.bluetooth_pairing_fragment,
            container, false
        )

        // Touches outside the sheet do not cancel it, so it closes through the buttons or the
        // listener's dismiss calls.
        dialog?.setCanceledOnTouchOutside(false)

        this.deviceName = arguments?.getString("device_name")
        this.deviceMacAddress = arguments?.getString("device_address")

        txtPairingHeading = view.findViewById(R.id.txt_pairing_heading)
        // Strip the "LE-" prefix from the device name
        this.deviceName = if (deviceName?.startsWith("LE-")!!) {
            // For example, "LE-Speaker" becomes "Speaker"; names without the prefix are kept
            // unchanged.
            deviceName!!.substring(3)
        } else {
            deviceName
        }
        txtPairingHeading.text =
            getString(R.string.device_is_in_pairing_mode, this.deviceName)

        // The factory builds the model with the application, and passing this scopes the model to
        // the fragment.
        val viewModelFactory = DeviceListViewModelFactory(activity!!.application)
        model = ViewModelProviders.of(this, viewModelFactory).get(
            DeviceListViewModel::class.java
        )

        btnPairPhone = view.findViewById(R.id.btn_pair_phone)
        btnPairPhone.setOnClickListener{
            // These calls run before the settings screen opens, so the current connection is
            // dropped while the user pairs the phone.
            model.remoteControl.updatePairingState()
            model.disconnect()
            launchBluetoothSettingsScreen()
        }

        btnDismiss = view.findViewById(R.id.btn_return_to_remote)

        btnDismiss.setOnClickListener{
            dismiss()

            // Set after dismiss() so a later A2DP check with no connected devices reconnects
            // instead of enabling Bluetooth.
            dismissflag = true
            // The connect call is posted with a 1 ms delay, so it runs on a later pass of the
            // looper, after this click handler has returned.
            Handler().postDelayed({
                model.connect(deviceMacAddress!!)
            }, 1)
        }

        return view
    }

    private fun launchBluetoothSettingsScreen() {
        startActivityForResult(
            Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
            REQUEST_BLUETOOTH_SETTINGS
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(
            TAG,
            "onActivityResult() requestCode:" + requestCode + "|| resultCode:" + resultCode
        )
        appendLog(
            activity!!.applicationContext, TAG,
            "onActivityResult() requestCode:" + requestCode + "|| resultCode:" + resultCode
        )
        // Other request codes are ignored; the proxy arrives asynchronously in mA2dpListener.
        if (requestCode == REQUEST_BLUETOOTH_SETTINGS) {
            BluetoothAdapter.getDefaultAdapter()
                .getProfileProxy(activity!!.applicationContext, mA2dpListener, BluetoothProfile.A2DP)
        }
    }

    ////  a2dp listener
    val mA2dpListener: BluetoothProfile.ServiceListener = object : BluetoothProfile.ServiceListener {
        override fun onServiceConnected(profile: Int, a2dp: BluetoothProfile) {
            Log.d(TAG, "a2dp service connected. profile = " + profile)
            if (profile == BluetoothProfile.A2DP) {
                // connectedDevices lists the devices that have an active A2DP connection when the
                // proxy is bound.
                val dev = (a2dp as BluetoothA2dp).connectedDevices
                if (dev.size > 0) {
                    for (i in dev) {
                        Log.v(TAG, "devices connected:: " + i.address)
                        // A match closes the sheet and reconnects after 2 ms. Each connected
                        // device with a different address instead finishes the activity and
                        // relaunches the device list with the splash string.
                        if (deviceMacAddress == i.address) {
                            dismiss()
                            showSnackBar(resources.getString(R.string.reconnect))
                            Handler().postDelayed({
                                model.connect(deviceMacAddress!!)
                            }, 2)
                            Log.i(TAG, "Device Paired")
                            appendLog(
                                activity!!.applicationContext,
                                TAG, "Device Paired"
                            )
                            showSnackBar(resources.getString(R.string.connected))
                        } else {
                            activity!!.finish()
                            launchDeviceListActivity(activity!!, getString(R.string.splash))
                        }
                    }
                } else {
                    // No A2DP device is connected: a prior return-button tap leads to a reconnect,
                    // otherwise Bluetooth is enabled.
                    if (dismissflag) {
                        dialog?.dismiss()
                        showSnackBar(resources.getString(R.string.reconnect))
                        Handler().postDelayed({
                            model.connect(deviceMacAddress!!)
                        }, 1)
                        showSnackBar(resources.getString(R.string.connected))
                    } else {
                        enableBluetooth()
                    }
                }
                // Releases the proxy once this check is done; this only happens inside the A2DP
                // branch.
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, a2dp)
            }
        }

        override fun onServiceDisconnected(profile: Int) {}
    }

    override fun onResume() {
        super.onResume()

        Log.d(TAG, "onResume()")

        // Puts focus on the pair button each time the sheet resumes.
        btnPairPhone.requestFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
    }

    /**
     * The snackbar is anchored to llyt_remote_control_parent in the host activity, so that
     * activity's layout must contain this id; it shows briefly with background and action colors
     * from resources.
     */
    private fun showSnackBar(message: String) {
        val layout = activity!!.findViewById<RelativeLayout>(R.id.llyt_remote_control_parent)
        val snackBar = Snackbar.make(layout, message, Snackbar.LENGTH_SHORT)
        val sbView = snackBar.getView()
        sbView.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.bose_black))
        snackBar.setActionTextColor(ContextCompat.getColor(activity!!, R.color.true_white))
        snackBar.show()
    }
}
