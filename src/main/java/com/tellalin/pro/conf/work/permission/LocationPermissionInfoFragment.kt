/*
 * Explains why location is needed and asks for coarse and fine location through the fragment, so
 * the answer comes back to onRequestPermissionsResult here. That method records the request, then
 * sorts the outcome into granted, plainly denied or denied for good, and passes it to one of three
 * open hooks. By default the hooks call the host's listener. A subclass can override them and
 * layoutId to reuse the request and the sorting with its own layout and listener.
 */
package com.tellalin.pro.conf.work.permission

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.isLocationPermissionGranted
import com.tellalin.pro.conf.work.saveLocationPermissionAlreadyRequested

/**
 * First location screen: tells why location is needed and asks for it. The host hears whether it
 * was granted, plainly denied, or denied with "don't ask again".
 */
open class LocationPermissionInfoFragment : Fragment() {

    interface OnLocationPermissionListener {
        fun onLocationPermissionGranted()
        fun onDenyPermissionSelectedFromFirstScreen()
        fun onDoNotAskLocationPermissionSelected()
    }

    companion object {
        private const val TAG = "@@LocationPermission"
        private const val PERMISSIONS_REQUEST_LOCATION = 1
    }

    private var listener: OnLocationPermissionListener? = null

    /**
     * Layout inflated by onCreateView. An overriding layout must still hold
     * btn_allow_location_permission, which is looked up and wired with no null check.
     */
    protected open val layoutId = R.layout.fragment_location_permission_info

    /**
     * Subclasses run this check through super.onAttach, so the host of a subclass must implement
     * this interface as well as any interface the subclass checks.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = if (context is OnLocationPermissionListener) {
            context
        } else {
            throw ClassCastException("$context must implement OnLocationPermissionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layoutId, container, false)
        view.findViewById<Button>(R.id.btn_allow_location_permission).setOnClickListener {
            // Requested through the fragment so the result comes back to this fragment.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                PERMISSIONS_REQUEST_LOCATION
            )
        }
        return view
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.d(TAG, "onRequestPermissionsResult : permissions:${permissions.joinToString()}||grantResults:${grantResults.joinToString()}")
        when (requestCode) {
            PERMISSIONS_REQUEST_LOCATION -> {
                // Recorded on every answer to this request code, before any outcome is reported.
                saveLocationPermissionAlreadyRequested(activity)
                // After a plain denial the rationale is to be shown; after "don't ask again" it
                // is not.
                when {
                    isLocationPermissionGranted(requireContext()) -> onGranted()
                    // Only coarse location is consulted for the split; the fine permission's
                    // rationale flag plays no part.
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) -> onDenied()
                    else -> onDoNotAsk()
                }
            }
        }
    }

    /**
     * The three hooks are the only way outcomes leave this class, so overriding them reroutes
     * every result.
     */
    protected open fun onGranted() {
        listener?.onLocationPermissionGranted()
    }

    protected open fun onDenied() {
        listener?.onDenyPermissionSelectedFromFirstScreen()
    }

    protected open fun onDoNotAsk() {
        listener?.onDoNotAskLocationPermissionSelected()
    }
}
