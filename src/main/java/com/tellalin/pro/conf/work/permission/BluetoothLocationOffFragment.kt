/*
 * Waits for Bluetooth or location to be on and then tells the host activity through
 * OnBluetoothLocationListener. In onStart it registers a receiver for adapter state and location
 * provider changes and checks the current state at once; in onStop it unregisters. Every check
 * goes through handleBluetoothOrLocationChange, and the do-it-later button also reports to the
 * same listener.
 */
package com.tellalin.pro.conf.work.permission

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.appendLog
import com.tellalin.pro.conf.work.isBluetoothOn
import com.tellalin.pro.conf.work.isLocationEnabled

class BluetoothLocationOffFragment : BluetoothLocationBaseFragment() {

    companion object {

        private const val TAG = "@@BlueLocatOffFragment"
    }

    private var listener: OnBluetoothLocationListener? = null
    private lateinit var btnDoItLater: Button

    /**
     * Both handled actions lead to the same check, which reads the current state rather than the
     * intent's extras; other actions do nothing.
     */
    private val bluetoothAndLocationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "bluetoothAndLocationReceiver action:$intent")
            activity!!.applicationContext.appendLog(TAG, "bluetoothAndLocationReceiver action:$intent")
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> handleBluetoothOrLocationChange(context.applicationContext)
                LocationManager.PROVIDERS_CHANGED_ACTION -> handleBluetoothOrLocationChange(context.applicationContext)

            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host context must implement the listener, otherwise attaching fails with
        // ClassCastException.
        listener = context as OnBluetoothLocationListener?
                ?: throw ClassCastException("$context must implement OnBluetoothLocationListener")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        Log.d(TAG, "onCreateView")
        activity!!.applicationContext.appendLog(TAG, "onCreateView")

        val view = inflater.inflate(R.layout.bluetooth_location_off_fragment, container, false)
        btnDoItLater = view.findViewById(R.id.btn_bluetooth_location_do_it_later)
        btnDoItLater.setOnClickListener { listener?.onDoItLaterSelected() }

        return view
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart")
        activity!!.applicationContext.appendLog(TAG, "onStart")
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        // Registered here and unregistered in onStop; the two calls must stay paired, because
        // unregistering a receiver that is not registered throws.
        activity?.registerReceiver(bluetoothAndLocationReceiver, filter)

        // Checks once right away, because no broadcast arrives if Bluetooth or location was
        // already on when the fragment started.
        handleBluetoothOrLocationChange(context)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop")
        activity!!.applicationContext.appendLog(TAG, "onStop")

        activity?.unregisterReceiver(bluetoothAndLocationReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        activity!!.applicationContext.appendLog(TAG, "onDestroy")
    }

    private fun handleBluetoothOrLocationChange(context: Context?) {

        context?.applicationContext?.let {
            // Either one being on is enough: for example, Bluetooth off with location on still
            // notifies. A repeated broadcast while the condition holds notifies again.
            if (isBluetoothOn() || it.isLocationEnabled()) {
                listener?.onBluetoothOrLocationChange()
            }
        }
    }

    //region Interface
    interface OnBluetoothLocationListener {

        /**
         * May be called several times: once on start and again on each matching broadcast while
         * Bluetooth or location is on.
         */
        fun onBluetoothOrLocationChange()
        fun onDoItLaterSelected()
    }
    //endregion
}
