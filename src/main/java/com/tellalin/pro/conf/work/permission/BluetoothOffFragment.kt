/*
 * Shows a screen asking the user to turn Bluetooth on, and tells the host activity through
 * OnBluetoothListener once the adapter is on. While the fragment is started it listens for adapter
 * state broadcasts. Tapping the Bluetooth image opens a confirmation dialog; choosing Allow calls
 * enableBluetooth, shows a centred toast and disables the image until the next state broadcast.
 * onStart also reports at once if Bluetooth is already on, so the host hears of it even when no
 * broadcast arrives. The host activity must implement OnBluetoothListener, or attaching throws.
 */
package com.tellalin.pro.conf.work.permission

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.appendLog
import com.tellalin.pro.conf.work.enableBluetooth
import com.tellalin.pro.conf.work.isBluetoothOn

class BluetoothOffFragment : BluetoothLocationBaseFragment() {

    /**
     * Callbacks the host activity must implement; onBluetoothOn can be called again on each
     * onStart and on each STATE_ON broadcast.
     */
    interface OnBluetoothListener {
        fun onBluetoothOn()
        fun onDoItLaterSelected()
    }

    companion object {
        private const val TAG = "@@BluetoothOffFragment"
    }

    private var listener: OnBluetoothListener? = null
    /**
     * Kept so the "enabling" toast can be cancelled as soon as the adapter reports STATE_ON.
     */
    private var toastConnecting: Toast? = null

    private lateinit var imgBluetooth: ImageView
    private lateinit var btnDoItLater: Button

    /**
     * Registered in onStart and unregistered in onStop, so it only runs while the fragment is
     * started.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "bluetoothReceiver action:" + intent)
            activity!!.applicationContext.appendLog(TAG, "bluetoothReceiver action:" + intent)
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // A missing extra yields BluetoothAdapter.ERROR, which matches no branch, so only
                // the image is re-enabled.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)

                when (state) {
                    BluetoothAdapter.STATE_ON -> {
                        Log.d(TAG, "BluetoothAdapter.STATE_ON")
                        toastConnecting?.cancel()
                        listener?.onBluetoothOn()
                    }
                }
                // Any state change, including STATE_TURNING_ON or a failed enable, re-enables the
                // image that tapping Allow disabled, so the user can try again.
                imgBluetooth.isEnabled = true
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast with ClassCastException if the host activity does not implement the
        // callbacks.
        listener = if (context is OnBluetoothListener) {
            context
        } else {
            throw ClassCastException("$context must implement OnBluetoothListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        Log.d(TAG, "onCreateView")
        activity!!.applicationContext.appendLog(TAG, "onCreateView")
        val view = inflater.inflate(R.layout.bluetooth_off_fragment, container, false)
        imgBluetooth = view.findViewById(R.id.img_bluetooth)
        imgBluetooth.setOnClickListener { enableBT() }
        btnDoItLater = view.findViewById(R.id.btn_bluetooth_do_it_later)
        btnDoItLater.setOnClickListener {
            listener?.onDoItLaterSelected()
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        Log.i(TAG, "onStart()")
        activity!!.applicationContext.appendLog(TAG, "onStart()")
        // Registered before the isBluetoothOn check, so a state change right after the check is
        // still delivered.
        activity?.registerReceiver(bluetoothReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        // Resets the image in case it was left disabled by an enable request still pending when
        // the fragment stopped.
        imgBluetooth.isEnabled = true
        if (isBluetoothOn()) {
            listener?.onBluetoothOn()
        }
    }

    override fun onStop() {
        super.onStop()
        Log.i(TAG, "onStop()")
        activity!!.applicationContext.appendLog(TAG, "onStop()")
        activity?.unregisterReceiver(bluetoothReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        activity!!.applicationContext.appendLog(TAG, "onDestroy")
    }

    /**
     * Taps while Bluetooth is already on do nothing.
     */
    private fun enableBT() {
        if (!isBluetoothOn()) {
            showConfirmationDialog()
        }
    }

    private fun showConfirmationDialog() {
        // Not cancelable, so the user must pick Allow or Deny; Deny only closes the dialog.
        val alert = AlertDialog.Builder(context)
            .setMessage(getString(R.string.bluetooth_user_confirmation_message))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.bluetooth_allow)) { _, _ ->
                enableBluetooth()
                this@BluetoothOffFragment.showConnectingToast()
                // Disabled to block repeated taps while the adapter turns on; the receiver
                // re-enables it on the next state broadcast.
                this@BluetoothOffFragment.imgBluetooth.isEnabled = false
            }
            .setNegativeButton(getString(R.string.bluetooth_deny)) { dialog, _ ->
            }
        alert.show()
    }

    private fun showConnectingToast() {
        // Overwrites the previous reference, so only the latest toast can be cancelled by the
        // receiver.
        toastConnecting = Toast.makeText(context, getString(R.string.bluetooth_enabling), Toast.LENGTH_SHORT)
        toastConnecting?.setGravity(Gravity.CENTER, 0, 0)
        toastConnecting?.show()
    }

}
