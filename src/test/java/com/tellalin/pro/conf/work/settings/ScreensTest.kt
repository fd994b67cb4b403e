/*
 * Robolectric tests that drive the settings, page-viewer and no-product screens through their
 * buttons and check which activity each tap starts. Each check pops the next intent from the
 * shadow application's queue of started activities. So opened() and pageOpened() must be called
 * once per tap, in tap order, or a check reads an earlier tap's intent. Launching, tapping and
 * advancing the clock come from the Phone base class.
 */
package com.tellalin.pro.conf.work.settings

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.tellalin.pro.conf.work.EulaAgreementActivity
import com.tellalin.pro.conf.work.Phone
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.devices.DeviceDiscoveryActivity
import com.tellalin.pro.conf.work.devices.NoProductFoundActivity
import com.tellalin.pro.conf.work.launchEulaAgreementActivity
import com.tellalin.pro.conf.work.permission.PermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScreensTest : Phone() {

    /**
     * The return type is non-null, so the call throws when no started activity is queued.
     */
    private fun opened(): Intent = shadowOf(app).nextStartedActivity

    private fun pageOpened(): String {
        val intent = opened()
        assertEquals(EulaAgreementActivity::class.java.name, intent.component?.className)
        // The !! fails the test when the page-viewer intent carries no URL extra.
        return intent.getStringExtra("URL")!!
    }

    @Test
    fun settings_showsTheVersion_opensBrowserAndBundledPages_closes() {
        val settings = launch(SettingActivity::class.java,
            Intent(app, SettingActivity::class.java).putExtra("navigationFrom", "DeviceList"))
        assertEquals("1.2.1_5073085", settings.findViewById<TextView>(R.id.txt_version_name_value).text)
        // A screen opened from the device list is expected to hide the disconnect button.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.btn_disconnect_vb).visibility)

        // The first two links leave the app as view intents, and the next four open bundled asset
        // pages in the page viewer.
        settings.tap<View>(R.id.img_btn_privacy_policy)
        assertEquals(Intent.ACTION_VIEW, opened().action)
        settings.tap<View>(R.id.img_btn_terms_use)
        assertTrue(opened().data.toString().startsWith("https://"))
        settings.tap<View>(R.id.img_btn_open_help)
        assertEquals("file:///android_asset/og_vb1_en.html", pageOpened())
        settings.tap<View>(R.id.img_btn_open_vbs_og)
        assertEquals("file:///android_asset/og_videobar_vbs_en.html", pageOpened())
        settings.tap<View>(R.id.img_btn_user_manual)
        assertEquals("file:///android_asset/UserGuide_BoseWork_Mobile.html", pageOpened())
        settings.tap<View>(R.id.img_btn_user_agreement)
        assertEquals("file:///android_asset/EULA_Android.html", pageOpened())

        settings.tap<View>(R.id.toolbar_close)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun webView_loadsThePageItIsGiven_everyNamedPageIsBundled() {
        val pages = listOf("EULA_Android.html", "UserGuide_BoseWork_Mobile.html", "og_vb1_en.html", "og_videobar_vbs_en.html")
        // Opening and closing each asset fails the test if any named page is missing from the
        // assets.
        pages.forEach { app.assets.open(it).close() }
        launchEulaAgreementActivity(app, "file:///android_asset/EULA_Android.html")
        val page = next(EulaAgreementActivity::class.java)
        // The shadow WebView records the last URL it loaded, so this shows the viewer loads
        // exactly the URL it was given.
        assertEquals("file:///android_asset/EULA_Android.html", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun noProductFound_searchAgainGuideSettingsAndErrorSnackbar() {
        val screen = launch(NoProductFoundActivity::class.java)
        screen.tap<View>(R.id.btn_search)
        opened().let { assertEquals(PermissionActivity::class.java.name, it.component?.className) }
        assertTrue(screen.isFinishing)

        // After readyPhone, the same search button leads to device discovery instead of the
        // permission screen.
        readyPhone()
        val ready = launch(NoProductFoundActivity::class.java)
        ready.tap<View>(R.id.btn_visit_website)
        assertEquals("file:///android_asset/UserGuide_BoseWork_Mobile.html", pageOpened())
        ready.tap<View>(R.id.toolbar_setting)
        next(SettingActivity::class.java)
        ready.onBackPressed()
        assertFalse(ready.isFinishing)
        ready.tap<View>(R.id.btn_search)
        next(DeviceDiscoveryActivity::class.java)

        val failed = launch(NoProductFoundActivity::class.java,
            Intent(app, NoProductFoundActivity::class.java).putExtra("show_scan_error_snack_bar", true))
        // Lets time pass so the snackbar asked for by the extra is on screen before its action
        // button is looked up.
        idle(100)
        failed.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        next(DeviceDiscoveryActivity::class.java)
    }
}
