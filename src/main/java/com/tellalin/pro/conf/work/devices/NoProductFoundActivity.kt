/*
 * Screen shown when a scan ends without finding a product. In onCreate it wires the toolbar
 * settings icon, and it shows a red snack bar when the launching intent sets
 * SHOW_SCAN_ERROR_SNACK_BAR to true. It also sets up two buttons. Search again goes to discovery
 * if every mandatory permission is granted and to the permission screen otherwise, and both paths
 * finish this activity. Visit website opens a bundled HTML page in the web view activity.
 */
package com.tellalin.pro.conf.work.devices

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.isAllMandatoryPermissionsGranted
import com.tellalin.pro.conf.work.launchDeviceDiscoveryActivity
import com.tellalin.pro.conf.work.launchPermissionActivity
import com.tellalin.pro.conf.work.launchSettingsActivity
import com.tellalin.pro.conf.work.launchWebviewActivity
import com.google.android.material.snackbar.Snackbar

class NoProductFoundActivity : AppCompatActivity() {

    private lateinit var btnSearchAgain: Button

    private lateinit var btnVisitWebsite: Button

    private lateinit var imgToolbarSettings: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        setContentView(R.layout.activity_no_product_found)
        val toolbar: Toolbar = findViewById(R.id.toolbar)

        imgToolbarSettings = toolbar.findViewById(R.id.toolbar_setting)
        // Tapping the toolbar settings icon opens the settings screen.
        imgToolbarSettings.setOnClickListener {
            launchSettingsActivity(this,"", "DeviceList")
        }

        // If the extra is missing it defaults to false, so no snack bar is shown.
        if(intent.getBooleanExtra(SHOW_SCAN_ERROR_SNACK_BAR,false)) {
            showErrorSnackBar()
        }

        btnSearchAgain = findViewById(R.id.btn_search)
        btnSearchAgain.setOnClickListener {
            // Permissions are checked again here because discovery starts scanning only when they
            // are all granted.
            if(isAllMandatoryPermissionsGranted(this)) {
                launchDeviceDiscoveryActivity(this)
                finish()
            } else {
                launchPermissionActivity(this)
                finish()
            }
        }

        btnVisitWebsite = findViewById(R.id.btn_visit_website)
        btnVisitWebsite.setOnClickListener {
            // The page loads from the app's assets through the web view activity.
            launchWebviewActivity(this, "file:///android_asset/UserGuide_BoseWork_Mobile.html")
        }
    }

    /**
     * This is the snack bar's try-again action. Unlike the search button, it launches discovery
     * without checking permissions.
     */
    private val searchAgainListener = View.OnClickListener {
        launchDeviceDiscoveryActivity(this)
        finish()
    }

    private fun showErrorSnackBar() {
        // The snack bar is anchored to the root layout, so it must be built after setContentView,
        // as onCreate does.
        val snackbar = Snackbar
            .make(findViewById<RelativeLayout>(R.id.rlyt_no_device_found), R.string.scan_failed_error_message, Snackbar.LENGTH_LONG)
            .setAction(R.string.scan_failed_try_again, searchAgainListener)

        snackbar.view.setBackgroundColor(ContextCompat.getColor(this, R.color.red))
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.true_white))
        snackbar.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy()")
    }

    // Disable back key
    override fun onBackPressed() {}

    companion object {
        private const val TAG =  "@@NoProductFoundAct"
        /**
         * The launching intent sets this boolean extra key, and onCreate reads it to decide
         * whether to show the error snack bar.
         */
        const val SHOW_SCAN_ERROR_SNACK_BAR = "show_scan_error_snack_bar"
        const val BOSE_WORK_USER_MANUAL = ""
    }
}
