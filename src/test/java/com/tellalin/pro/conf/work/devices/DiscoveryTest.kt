/*
 * Drives the device list and discovery screens through scans on Robolectric's shadow Bluetooth LE
 * scanner, with StandInBar advertising as a bar. The tests check the timing the screens keep: a
 * ripple while scanning, the list after about three seconds, and the no-product view either after
 * thirty seconds with nothing found or at once on a scan failure. Each test first calls
 * readyPhone, so permissions, Bluetooth and location are all on before a screen starts.
 */
package com.tellalin.pro.conf.work.devices

import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.arch.core.internal.SafeIterableMap
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.skyfishjy.library.RippleBackground
import com.tellalin.pro.conf.work.Phone
import com.tellalin.pro.conf.work.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.StandInBar

class DiscoveryTest : Phone() {

    /**
     * The launchScreen extra names the screen that opened the list; later tests read it back from
     * started intents to tell which path was taken.
     */
    private fun deviceList(launchScreen: String) = launch(DeviceListNewActivity::class.java,
        Intent(app, DeviceListNewActivity::class.java).putExtra("launchScreen", launchScreen))

    /**
     * Idles three 16 ms frames so the RecyclerView lays out the latest data, then returns its
     * attached children, which are the rows on screen.
     */
    private fun DeviceListNewActivity.rows(): List<View> {
        idle(48)
        val list = findViewById<RecyclerView>(R.id.rvItems)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reports a failure to every callback registered with the shadow scanner, as if the system
     * could not run the scan.
     */
    private fun failScan() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanFailed(2) }

    @Test
    fun discovery_ripplesWhileScanning_listsTheBarAfterThreeSeconds() {
        readyPhone()
        StandInBar().switchOn()
        val activity = deviceList("Splash")
        // At one second the scan is still going: the ripple runs and the list stays hidden.
        idle(1000)
        assertTrue(activity.findViewById<RippleBackground>(R.id.animation_scan).isRippleAnimationRunning)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rlyt_devicelist).visibility)

        // Another 2.1 s takes the total past three seconds, when the list shows. The bar's
        // advertised name is listed without its "LE-" prefix.
        idle(2100)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlyt_devicelist).visibility)
        assertEquals(listOf("Room 1"), activity.rows().map { it.text(R.id.txt_device_name) })
    }

    @Test
    fun discovery_withNoBar_showsNoProductFoundAfterThirtySeconds() {
        readyPhone()
        val activity = deviceList("Splash")
        // 29 s and then 1.1 s more bracket the thirty-second limit: the view is hidden just before
        // it and shown just after it.
        idle(29000)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noProductFound).visibility)
        idle(1100)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noProductFound).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_search).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_visit_website).visibility)
    }

    @Test
    fun discovery_scanFailure_showsNoProductFoundWithTheRedSnackbar_tryAgainSearches() {
        readyPhone()
        val failed = deviceList("Splash")
        failScan()
        idle(100)
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.noProductFound).visibility)
        // The snackbar's action button, found by Material's own view id inside the window.
        val tryAgain = failed.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)
        tryAgain.performClick()
        // Try again starts a new list screen with the same launchScreen and finishes the screen
        // that failed.
        assertEquals("Splash", shadowOf(app).nextStartedActivity.getStringExtra("launchScreen"))
        assertTrue(failed.isFinishing)
    }

    @Test
    fun otherMakersAdvertisements_areLeftOut() {
        readyPhone()
        val activity = deviceList("Splash")
        // A scan result whose record is not a bar's advertisement, from an address that no
        // StandInBar uses.
        val other = ScanRecord.parseFromBytes(byteArrayOf(6, 0xFF.toByte(), 0x4C, 0x00, 1, 2, 3))
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(1, ScanResult(adapter.getRemoteDevice("00:AA:BB:CC:DD:EE"), other, -50, 0L))
        }
        // 30.1 s covers the whole scan window, so the ignored result must leave the no-product
        // view showing.
        idle(30100)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noProductFound).visibility)
    }

    @Test
    fun discoveryScreen_opensTheListOrNoProductFound() {
        readyPhone()
        StandInBar().switchOn()
        // The discovery screen does not show the list itself; it asks the system to start
        // DeviceListNewActivity with launchScreen "Splash".
        launch(DeviceDiscoveryActivity::class.java)
        idle(3100)
        assertEquals("Splash", next(DeviceListNewActivity::class.java).intent.getStringExtra("launchScreen"))

        // Clears the shared view models, so the second discovery screen builds its model anew
        // instead of starting with the bar already found.
        forgetSharedModel()
        launch(DeviceDiscoveryActivity::class.java)
        failScan()
        idle(100)
        assertTrue(next(NoProductFoundActivity::class.java).intent.getBooleanExtra("show_scan_error_snack_bar", false))
    }

    @Test
    fun deviceList_rowPerBar_secondModelImage_pullToRefreshRescans() {
        readyPhone()
        StandInBar().switchOn()
        val activity = deviceList("Splash")
        idle(3100)
        val row = activity.rows().single()
        assertEquals("Connect", row.text(R.id.txt_connected))
        // An unconnected row reads "Connect" on the white rounded background, checked through the
        // resource id the shadow drawable was built from.
        assertEquals(R.drawable.rounded_rectangle_white, shadowOf(row.findViewById<View>(R.id.rlyt_connect).background).createdFromResId)

        // A second bar with the second model's service id. After the refresh it is listed as "Room
        // 2" with that model's own image.
        StandInBar("LE-Room 2", "00:11:22:33:44:66", StandInBar.SECOND_MODEL_SERVICE).switchOn()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // SwipeRefreshLayout gives no public way to fire its listener, so the private mListener is
        // called directly, as a pull gesture would.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        idle(1000)
        val rows = activity.rows().associateBy { it.text(R.id.txt_device_name) }
        assertEquals(setOf("Room 1", "Room 2"), rows.keys)
        val second = rows.getValue("Room 2").findViewById<ImageView>(R.id.img_device)
        assertEquals(R.drawable.vbs_src_img, shadowOf(second.drawable).createdFromResId)
        assertFalse(swipe.isRefreshing)
        // Each report of a bar found keeps the list's one observer of the bars.
        val model = DeviceListViewModelFactory.getViewModel("DeviceListViewModel") as DeviceListViewModel
        // The count comes from LiveData's private mObservers map on devicesMap.
        assertEquals(1, ReflectionHelpers.getField<SafeIterableMap<*, *>>(model.devicesMap, "mObservers").size())
    }
}
