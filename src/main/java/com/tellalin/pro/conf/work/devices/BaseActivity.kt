/*
 * Gives every subclass activity the same reaction to losing Bluetooth, location or permissions: it
 * calls clear() on a new DeviceListViewModelFactory, finishes the activities in the task affinity
 * and opens the permission screen. Bluetooth and location changes arrive through a receiver
 * registered in onStart and removed in onStop, so they are seen only while the activity is
 * visible; permissions are rechecked in onResume.
 */
package com.tellalin.pro.conf.work.devices

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.tellalin.pro.conf.work.appendLog
import com.tellalin.pro.conf.work.isAllMandatoryPermissionsGranted
import com.tellalin.pro.conf.work.isLocationEnabled
import com.tellalin.pro.conf.work.launchPermissionActivity

abstract class BaseActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "@@BaseActivity"
    }

    // To handle only certain broadcast messages, create an IntentFilter
    // with the BroadcastReceiver.
    // Register the BroadcastReceiver to listen for the defined intents
    // by calling registerReceiver(BroadcastReceiver, IntentFilter)
    // (in onStart() which is called immediately before the activity becomes visible).
    private val bluetoothAndLocationReceiver = object : BroadcastReceiver() {
        // Only the two actions added to the filter in onStart reach this receiver. A Bluetooth
        // intent without a state extra defaults to ERROR and falls to the else branch, so only
        // STATE_OFF starts the teardown; a providers-changed broadcast acts only when
        // isLocationEnabled reports location off.
        override fun onReceive(context: Context, intent: Intent) {

            Log.d(TAG, "bluetoothAndLocationReceiver action:$intent")
            appendLog(applicationContext, TAG, "bluetoothAndLocationReceiver action:$intent")

            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                Log.d(TAG, " BluetoothAdapter.ACTION_STATE_CHANGED")
                appendLog(applicationContext, TAG, "BluetoothAdapter.ACTION_STATE_CHANGED")
                when (intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
                )) {
                    BluetoothAdapter.STATE_OFF -> {
                        DeviceListViewModelFactory(application).clear()
                        // finishAffinity closes this activity and those below it in the task that
                        // share its affinity; after that, the permission screen is launched from
                        // the receiver's context.
                        finishAffinity()
                        launchPermissionActivity(context)
                    }
                    else -> {
                        // No required action
                    }
                }
            } else if (intent.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                Log.d(TAG, "LocationManager.PROVIDERS_CHANGED_ACTION")
                appendLog(applicationContext, TAG, "LocationManager.PROVIDERS_CHANGED_ACTION")
                if (!isLocationEnabled(context.applicationContext)) {
                    DeviceListViewModelFactory(application).clear()
                    finishAffinity()
                    launchPermissionActivity(context)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart")

        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)

        // Register the receiver
        registerReceiver(bluetoothAndLocationReceiver, intentFilter)
    }

    /**
     * This must stay paired with the registration in onStart, because unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop")
        //Unregisters a previously registered BroadcastReceiver. All filters that have been registered for this BroadcastReceiver will be removed.
        unregisterReceiver(bluetoothAndLocationReceiver)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        // This runs on every return to the foreground, so permissions revoked in system settings
        // while the app was away are caught here with the same teardown the receiver uses.
        if (!isAllMandatoryPermissionsGranted(this)) {
            DeviceListViewModelFactory(application).clear()
            finishAffinity()
            launchPermissionActivity(this)
        }
    }

}
