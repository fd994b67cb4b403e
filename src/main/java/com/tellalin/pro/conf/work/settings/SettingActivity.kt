/*
 * Shows a settings screen that reads a device name and an origin tag from the launching intent,
 * then wires the toolbar and image buttons to open legal pages in an external app or bundled HTML
 * assets in the in-app web view. The origin tag drives two behaviours: "LocationPermission" makes
 * both close and back finish the whole task, and "Remote" reveals a disconnect button. That button
 * asks the device list view model to disconnect, then finishes this screen and relaunches the
 * device list. Both navigationFrom and model are lateinit fields set in onCreate, which runs
 * before the close button, the back key or the disconnect button can use them.
 */
package com.tellalin.pro.conf.work.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders

import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.appendLog
import com.tellalin.pro.conf.work.launchDeviceListActivity
import com.tellalin.pro.conf.work.launchWebviewActivity
import com.tellalin.pro.conf.work.devices.DeviceListViewModel
import com.tellalin.pro.conf.work.devices.DeviceListViewModelFactory

class SettingActivity : AppCompatActivity() {
    /**
     * Nullable because the extra may be absent; its prefix is trimmed in onCreate and it is used
     * only for the disconnect button label.
     */
    private var deviceName: String? = null
    private lateinit var navigationFrom: String
    private lateinit var model: DeviceListViewModel
    private lateinit var progressBarCircular: ProgressBar

    companion object {
        private const val TAG = "@@SettingActivity"
        private const val PRIVACY_POLICY_URL =
            "https://www.boseprofessional.com/en_us/legal/privacy_policy.html"

        private const val TERMS_OF_USE_URL =
            "https://www.boseprofessional.com/en_us/legal/terms_of_use.html"

        private const val BOSE_WORK_USER_MANUAL = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        appendLog(applicationContext, TAG, "onCreate()")
        setContentView(R.layout.activity_setting)

        deviceName = intent.getStringExtra("device_name")
        // toString() turns a missing extra into the text "null", which matches neither origin
        // check, so close, back and the disconnect button fall to their default branches.
        navigationFrom = intent.getStringExtra("navigationFrom").toString()
        Log.d(TAG, navigationFrom)

        // Strip the "LE-" prefix from the device name
        if (deviceName?.startsWith("LE-") == true) {
            // Example: "LE-Room1" becomes "Room1". The safe call compared with true skips a null
            // name, so the !! is reached only for a non-null name.
            deviceName = deviceName!!.substring(3)
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        //  Used for when checking for permission is enabled and launched at startup Activity
        toolbar.findViewById<ImageView>(R.id.toolbar_close).setOnClickListener {
            // finishAffinity closes this activity and those below it in the task with the same
            // affinity, so the user does not drop back to the permission flow that launched this
            // screen.
            if (navigationFrom == "LocationPermission") {
                finishAffinity()
            } else {
                finish()
            }
        }

        // The factory supplies the application to the view model, and the provider scopes it to
        // this activity so the disconnect handler uses the same instance.
        model = ViewModelProviders.of(this, DeviceListViewModelFactory(application))
            .get(DeviceListViewModel::class.java)

        // Set to Privacy Policy
        findViewById<ImageView>(R.id.img_btn_privacy_policy).setOnClickListener {
            // An ACTION_VIEW intent hands the web page to an external app instead of the in-app
            // web view used for the bundled assets.
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(PRIVACY_POLICY_URL)
            startActivity(i)
        }

        findViewById<TextView>(R.id.txt_version_name_value).text = "1.2.1_5073085"

        // Set to Open Help
        findViewById<ImageView>(R.id.img_btn_open_help).setOnClickListener {
            /** this is user guide in assets folder in /asset/og_vb1_en.html */
            val webViewUrl = "file:///android_asset/og_vb1_en.html"
            launchWebviewActivity(this, webViewUrl)

        }

        // Set to Open Vbs Og 
        findViewById<ImageView>(R.id.img_btn_open_vbs_og).setOnClickListener {
            /** this is user guide in assets folder in /asset/og_videobar_vbs_en.html */
            val webViewUrl = "file:///android_asset/og_videobar_vbs_en.html"
            launchWebviewActivity(this, webViewUrl)
        }

        // Set to User manual page
        findViewById<ImageView>(R.id.img_btn_user_manual).setOnClickListener {
            val webViewUrl = "file:///android_asset/UserGuide_BoseWork_Mobile.html"
            launchWebviewActivity(this, webViewUrl)
        }

        // Set to User Agreement page
        findViewById<ImageView>(R.id.img_btn_user_agreement).setOnClickListener {
            val webViewUrl = "file:///android_asset/EULA_Android.html"
            launchWebviewActivity(this, webViewUrl)
        }

        // Set to Terms of Use page
        findViewById<ImageView>(R.id.img_btn_terms_use).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(TERMS_OF_USE_URL)
            startActivity(i)
        }

        progressBarCircular = findViewById(R.id.progress_circular)
        val btnDisconnectVb = findViewById<Button>(R.id.btn_disconnect_vb)
        // Only the "Remote" origin shows disconnect; GONE also removes the button from the layout
        // so it takes no space.
        if (navigationFrom == "Remote") {
            btnDisconnectVb.visibility = View.VISIBLE
        } else {
            btnDisconnectVb.visibility = View.GONE
        }

        // Also covers a name that was exactly "LE-", which the stripping step turns into an empty
        // string.
        if (deviceName.isNullOrEmpty()) {
            btnDisconnectVb.text = resources.getString(R.string.disconnect, "")
        } else {
            btnDisconnectVb.text = resources.getString(R.string.disconnect, deviceName)
        }
        btnDisconnectVb.setTextColor(resources.getColor(R.color.true_white))
        btnDisconnectVb.setOnClickListener {
            progressBarCircular.visibility = View.VISIBLE
            // finish() only schedules teardown, so the lines after it still run and the device
            // list is launched with the splash string after the disconnect request.
            model.disconnect()

            finish()
            progressBarCircular.visibility = View.INVISIBLE
            launchDeviceListActivity(
                this,
                getString(R.string.splash)
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
        // Records teardown in the same app log that onCreate writes to.
        appendLog(applicationContext, TAG, "onDestroy()")
    }

    override fun onBackPressed() {
        //  Used for when checking for permission is enabled and launched at startup Activity
        if (navigationFrom == "LocationPermission") {
            finishAffinity()
        } else {
            super.onBackPressed()
        }
    }
}
