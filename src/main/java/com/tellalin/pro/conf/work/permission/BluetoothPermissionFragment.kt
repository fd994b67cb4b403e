/*
 * Shows a screen that asks for the Bluetooth scan and connect runtime permissions and tells the
 * host activity when the request finishes. Creating the view records, through
 * saveBluetoothPermissionScreenShown, that the screen was shown. The button requests the
 * permissions from this fragment, so the result comes back to its onRequestPermissionsResult,
 * which calls the listener whether the permissions were granted or denied. The host activity must
 * implement OnBluetoothPermissionListener, or attaching throws.
 */
package com.tellalin.pro.conf.work.permission

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.saveBluetoothPermissionScreenShown

class BluetoothPermissionFragment : Fragment() {

    companion object {
        private const val TAG = "@@BluetoothPermission"
        /**
         * Request code matched in onRequestPermissionsResult to pick out this request's result.
         */
        private const val PERMISSIONS_REQUEST_BLUETOOTH = 1
    }

    interface OnBluetoothPermissionListener {
        fun onBluetoothPermissionRequested()
    }

    private lateinit var btnAllowPermission: Button
    private var listener: OnBluetoothPermissionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = if (context is OnBluetoothPermissionListener) {
            context
        } else {
            throw ClassCastException("$context must implement OnBluetoothPermissionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_bluetooth_permission, container, false)
        btnAllowPermission = view.findViewById(R.id.btn_allow_bluetooth_permission)
        btnAllowPermission.setOnClickListener {
            requestBluetoothPermission(this)
        }
        // Recorded each time the view is created, not only when the button is pressed.
        saveBluetoothPermissionScreenShown(activity)
        return view
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.d(TAG, "onRequestPermissionsResult : permissions:" + permissions.joinToString() + "||grantResults:" + grantResults.joinToString())
        when (requestCode) {
            PERMISSIONS_REQUEST_BLUETOOTH -> {
                // grantResults is not checked here; the host decides what to do with the outcome.
                listener?.onBluetoothPermissionRequested()
            }
        }
    }

    private fun requestBluetoothPermission(fragment: Fragment) {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31 (S); below
        // that nothing is requested, so the button never leads to the listener being called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            fragment.requestPermissions(
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                PERMISSIONS_REQUEST_BLUETOOTH
            )
        }
    }

}
