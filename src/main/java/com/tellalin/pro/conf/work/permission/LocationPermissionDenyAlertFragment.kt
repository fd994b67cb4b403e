package com.tellalin.pro.conf.work.permission

import android.content.Context
import com.tellalin.pro.conf.work.R

/**
 * Second location screen, shown after a plain denial: asks again as the first screen does, and a
 * second denial is reported as coming from here.
 */
class LocationPermissionDenyAlertFragment : LocationPermissionInfoFragment() {

    interface OnLocationPermissionListener {
        fun onLocationPermissionGranted()
        fun onDenyPermissionSelectedFromSecondScreen()
        fun onDoNotAskLocationPermissionSelected()
    }

    private var listener: OnLocationPermissionListener? = null

    override val layoutId = R.layout.fragment_location_permission_deny_alert

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = if (context is OnLocationPermissionListener) {
            context
        } else {
            throw ClassCastException("$context must implement OnLocationPermissionListener")
        }
    }

    override fun onGranted() {
        listener?.onLocationPermissionGranted()
    }

    override fun onDenied() {
        listener?.onDenyPermissionSelectedFromSecondScreen()
    }

    override fun onDoNotAsk() {
        listener?.onDoNotAskLocationPermissionSelected()
    }
}
