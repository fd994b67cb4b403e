/*
 * Shows a screen asking for audio recording permission and reports the outcome to its host
 * activity, which must implement OnMicrophonePermissionListener. The allow button opens the system
 * RECORD_AUDIO prompt, and its result arrives in onRequestPermissionsResult and is forwarded to
 * the host. The deny button notifies the host directly. Creating the view also records that the
 * screen was shown.
 */
package com.tellalin.pro.conf.work.permission

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.saveMicrophonePermissionScreenShown

class MicrophonePermissionFragment : Fragment() {
    private var listener: OnMicrophonePermissionListener? = null
    private lateinit var btnAllowPermission: Button
    private lateinit var btnDenyPermission: Button

    interface OnMicrophonePermissionListener {
        fun onMicrophonePermissionRequested()
        fun onDoNotAllowMicrophonePermissionButton()
    }
    companion object{
        private const val TAG = "@@MicrophonePermission"
        /**
         * This code only has to be unique among this fragment's own requests, because results of
         * Fragment.requestPermissions come back to the fragment that made the request.
         */
        private const val PERMISSIONS_REQUEST_MICROPHONE = 1
    }
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // A host that does not implement the listener fails here, at attach time, not on the first
        // button press.
        listener = context as OnMicrophonePermissionListener
            ?: throw ClassCastException(
                "$context must implement OnMicrophonePermissionListener"
            )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.microphone_permission_fragment, container, false)

        btnAllowPermission = view.findViewById(R.id.btn_allow_microphone_permission)
        btnDenyPermission = view.findViewById(R.id.btn_dont_allow)

        btnAllowPermission.setOnClickListener { requestMicrophonePermission(this) }
        btnDenyPermission.setOnClickListener { listener?.onDoNotAllowMicrophonePermissionButton() }

        activity.saveMicrophonePermissionScreenShown()

        return view
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.d(TAG, "onRequestPermissionsResult : permissions:${permissions.joinToString()}||grantResults:${grantResults.joinToString()}")
        when (requestCode) {
            PERMISSIONS_REQUEST_MICROPHONE -> {
                // The host is notified whether the permission was granted or denied. For example,
                // grantResults [-1] still calls onMicrophonePermissionRequested, and the host
                // decides what to show next.
                listener?.onMicrophonePermissionRequested()
            }
        }
    }

    private fun requestMicrophonePermission(fragment:Fragment) {
        // Calling the fragment's own requestPermissions, not the activity's, sends the result to
        // this fragment's callback above.
        fragment.requestPermissions(
            arrayOf(
                Manifest.permission.RECORD_AUDIO
            ),
            PERMISSIONS_REQUEST_MICROPHONE
        )
    }
}
