/*
 * Shows a screen asking for external storage write permission and reports back to the host
 * activity, which must implement OnStoragePermissionListener. The allow button opens the system
 * WRITE_EXTERNAL_STORAGE prompt, and the result is forwarded to the host. The deny button reports
 * to the host straight away. Creating the view also records that the screen was shown.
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
import com.tellalin.pro.conf.work.saveStoragePermissionScreenShown

class StoragePermissionFragment : Fragment() {
    private var listener: OnStoragePermissionListener? = null
    private lateinit var btnAllowPermission: Button
    private lateinit var btnDenyPermission: Button

    interface OnStoragePermissionListener {
        fun onStoragePermissionRequested()
        fun onDoNotAllowStoragePermissionButton()
    }

    companion object {
        private const val TAG = "@@StoragePermission"
        /**
         * This shares the value 1 with the microphone screen without a clash, because each
         * fragment only receives results for requests it made itself.
         */
        private const val PERMISSIONS_REQUEST_STORAGE = 1
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not a listener fails here, at attach time, not when a button is first
        // pressed.
        listener = context as OnStoragePermissionListener
            ?: throw ClassCastException(
                "$context must implement OnStoragePermissionListener"
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_storage_permission, container, false)

        btnAllowPermission = view.findViewById(R.id.btn_allow_storage_permission)
        btnDenyPermission = view.findViewById(R.id.btn_dont_allow)

        btnAllowPermission.setOnClickListener { requestStoragePermission(this) }
        btnDenyPermission.setOnClickListener { listener?.onDoNotAllowStoragePermissionButton() }

        // This is recorded each time the view is created, before either button is pressed.
        activity.saveStoragePermissionScreenShown()

        return view
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.d(
            TAG, "onRequestPermissionsResult : permissions:${permissions.joinToString()}||grantResults:" +
                    "${grantResults.joinToString()}"
        )
        when (requestCode) {
            // Grant and denial both notify the host, which then re-evaluates the flow. For
            // example, a denied result still calls onStoragePermissionRequested.
            PERMISSIONS_REQUEST_STORAGE -> {
                listener?.onStoragePermissionRequested()
            }
        }
    }
    private fun requestStoragePermission(fragment:Fragment) {
        fragment.requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            PERMISSIONS_REQUEST_STORAGE
        )
    }
}
