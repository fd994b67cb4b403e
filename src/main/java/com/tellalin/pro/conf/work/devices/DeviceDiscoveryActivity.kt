/*
 * Shows a ripple animation while a device scan runs, then leaves for a result screen once the scan
 * reports an outcome. It gets the shared DeviceListViewModel from DeviceListViewModelFactory and
 * observes its scanResultLiveData. Each ScanStatus maps to one action: started and stopped switch
 * the animation on and off, a found device opens the device list, and timeout or error open the
 * no-product screen. The scan starts in onResume, so coming back to this screen starts it again,
 * while onPause stops only the animation and not the scan.
 */
package com.tellalin.pro.conf.work.devices

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.constants.ScanStatus
import com.tellalin.pro.conf.work.isAllMandatoryPermissionsGranted
import com.tellalin.pro.conf.work.isAnyBluetoothDeviceConnected
import com.tellalin.pro.conf.work.isRecordAudioPermissionGranted
import com.tellalin.pro.conf.work.launchDeviceListActivity
import com.tellalin.pro.conf.work.launchNoProductFoundActivity
import com.tellalin.pro.conf.work.model.RemoteDevice
import com.tellalin.pro.conf.work.model.ScanData
import com.skyfishjy.library.RippleBackground

class DeviceDiscoveryActivity : BaseActivity() {

    private lateinit var model: DeviceListViewModel

    private lateinit var rippleBackground: RippleBackground

    private var isChirpingEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        setContentView(R.layout.activity_device_discovery)
        // The factory keeps one cached instance in a static map, so any other caller of the
        // factory gets this same view model.
        model = ViewModelProviders
            .of(this, DeviceListViewModelFactory(application))
            .get(DeviceListViewModel::class.java)
        rippleBackground = findViewById(R.id.animation_scan)
        observeScanResult()
    }

    private fun observeScanResult() {
        // The observer is bound to this activity's lifecycle, so it gets updates only while the
        // activity is started and is removed on destroy.
        model.scanResultLiveData.observe(this, Observer { deviceMap -> handleScanResult(deviceMap) })
    }

    private fun handleScanResult(devices: ScanData<Map<String, RemoteDevice>>?) {
        // A null ScanData gives a null status, which falls through to the else branch and is only
        // logged.
        when(devices?.status) {
            ScanStatus.SCAN_STARTED -> {
                Log.d(TAG, "ScanStatus.SCAN_STARTED ")
                startWaveAnimation()
            }
            ScanStatus.SCAN_DEVICE_FOUND -> {
                Log.d(TAG, "ScanStatus.SCAN_DEVICE_FOUND")

                launchDeviceListActivity(this, getString(R.string.splash))
                // Finishing right after the launch takes this screen off the back stack, and the
                // same happens in the timeout and error branches.
                finish()
            }
            ScanStatus.SCAN_TIMEOUT -> {
                Log.d(TAG, "ScanStatus.SCAN_TIMEOUT")
                // The boolean separates a timeout (false) from a scan error (true) for the
                // no-product screen.
                launchNoProductFoundActivity(this, false)
                finish()
            }
            ScanStatus.SCAN_ERROR -> {
                Log.d(TAG, "ScanStatus.SCAN_ERROR")
                launchNoProductFoundActivity(this, true)
                finish()
            }
            ScanStatus.SCAN_STOPPED -> {
                Log.d(TAG, "ScanStatus.SCAN_STOPPED")
                stopWaveAnimation()
            }
            else -> {
                Log.d(TAG, "Unhandled  state")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")

        // If any mandatory permission is missing, no scan starts and the animation never runs, so
        // the screen stays idle.
        if(isAllMandatoryPermissionsGranted(this)) {
            // Chirping is on only when audio recording is allowed and no Bluetooth device is
            // connected. For example, if audio is granted but a headset is connected, this is
            // false.
            isChirpingEnabled = isRecordAudioPermissionGranted(this) && !isAnyBluetoothDeviceConnected()
            model.startScanning(true, isChirpingEnabled)
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        stopWaveAnimation()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
    }

    private fun startWaveAnimation() {
        rippleBackground.startRippleAnimation()
    }

    private fun stopWaveAnimation() {
        // The guard skips stopping an animation that never started, for example when onPause runs
        // before any SCAN_STARTED arrives.
        if (rippleBackground.isRippleAnimationRunning) {
            rippleBackground.stopRippleAnimation()
        }
    }

    companion object {
        private val TAG = "@@DeviceDiscovery"
    }
}
