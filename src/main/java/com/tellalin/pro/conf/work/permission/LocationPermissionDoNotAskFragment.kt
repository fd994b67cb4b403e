package com.tellalin.pro.conf.work.permission

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.tellalin.pro.conf.work.R

/**
 * Shown once the permission can no longer be asked for: sends the user to the app's page in the
 * system settings, and tells the host when the user comes back from it.
 */
class LocationPermissionDoNotAskFragment : Fragment() {

    interface LocationPermissionDoNotAskListener {
        fun onSystemSettingChanges()
        fun onSettingIconSelected()
        fun onDoItLaterSelected()
    }

    private var listener: LocationPermissionDoNotAskListener? = null

    /**
     * Set when the system settings page is opened, so only the return from it is reported, not
     * every resume.
     */
    private var isSystemSettingsOpened = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = if (context is LocationPermissionDoNotAskListener) {
            context
        } else {
            throw ClassCastException("$context must implement LocationPermissionDoNotAskListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_location_permission_do_not_ask, container, false)
        view.findViewById<ImageView>(R.id.img_setting).setOnClickListener { listener?.onSettingIconSelected() }
        view.findViewById<Button>(R.id.btn_open_settings).setOnClickListener { openAppSystemSettings() }
        view.findViewById<Button>(R.id.btn_location_do_not_ask_do_it_later).setOnClickListener {
            listener?.onDoItLaterSelected()
        }
        return view
    }

    private fun openAppSystemSettings() {
        isSystemSettingsOpened = true
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", requireContext().packageName, null)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        if (isSystemSettingsOpened) {
            isSystemSettingsOpened = false
            listener?.onSystemSettingChanges()
        }
    }
}
