/*
 * Shows a screen asking the user to turn on location services, and tells the host activity through
 * OnLocationListener when location is enabled. While the fragment is started it listens for
 * location provider broadcasts. onStart also checks at once, so location that is already on is
 * reported without waiting for a broadcast. The "do it later" button hands the choice to skip
 * straight to the host. The host activity must implement OnLocationListener, or attaching throws.
 */
package com.tellalin.pro.conf.work.permission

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
import com.tellalin.pro.conf.work.isLocationEnabled

class LocationOffFragment : BluetoothLocationBaseFragment() {

    companion object{
        private const val TAG = "@@LocationOffFragment"
    }

    private var listener: OnLocationListener? = null

    private lateinit var btnDoItLater: Button

    /**
     * Registered in onStart and unregistered in onStop, so it only fires while the fragment is
     * started.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "locationReceiver action:" + intent)
            activity!!.applicationContext.appendLog(TAG, "locationReceiver action:" + intent)

            // The broadcast only triggers a check; the current setting is read again in
            // handleLocationChange.
            if (intent.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                handleLocationChange(context)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = if (context is OnLocationListener) {
            context
        } else {
            throw ClassCastException("$context must implement OnLocationListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        Log.d(TAG, "onCreateView()")
        activity!!.applicationContext.appendLog(TAG, "onCreateView()")
        val view = inflater.inflate(R.layout.location_off_fragment, container, false)
        btnDoItLater = view.findViewById(R.id.btn_location_do_it_later)
        btnDoItLater.setOnClickListener {
            listener?.onDoItLaterSelected()
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG,"onStart()")
        activity!!.applicationContext.appendLog(TAG, "onStart()")
        activity?.registerReceiver(locationReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        // Checks right after registering, so location that was already on, or was turned on while
        // the fragment was stopped, is reported.
        handleLocationChange(activity)
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        activity!!.applicationContext.appendLog(TAG, "onStop()")
        activity?.unregisterReceiver(locationReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        activity!!.applicationContext.appendLog(TAG, "onDestroy")
    }

    private fun handleLocationChange(context: Context?) {
        // A null context or application context counts as disabled. The listener is called
        // whenever isLocationEnabled returns true, including on every later broadcast while
        // location stays on, so onLocationChanged can fire more than once.
        if (context?.applicationContext?.let { isLocationEnabled(it) } == true) {
            listener?.onLocationChanged()
        }
    }

    /**
     * Implemented by the host activity, which onAttach enforces.
     */
    interface OnLocationListener {
        fun onLocationChanged()
        fun onDoItLaterSelected()
    }

}
