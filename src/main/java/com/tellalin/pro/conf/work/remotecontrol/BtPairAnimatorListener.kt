/*
 * Watches the progress animation on the Bluetooth pairing control. If the animation runs to its
 * end without a cancel, it saves the device MAC value and a pairing-dialog flag to shared
 * preferences, sets a retry flag on the activity and opens the pairing dialog. Canceled or not,
 * the progress animation is then reset.
 */
package com.tellalin.pro.conf.work.remotecontrol

import android.animation.Animator
import android.content.SharedPreferences
import android.util.Log
import com.tellalin.pro.conf.work.appendLog

class BtPairAnimatorListener(
    private val activity: RemoteControlActivity,
    private val sharedPreferences: SharedPreferences) : Animator.AnimatorListener {

    /**
     * Only onAnimationCancel sets this, and onAnimationStart clears it. Animator calls
     * onAnimationEnd after a cancel too, so this flag is the only way to tell a finished run from
     * an interrupted one.
     */
    private var isAnimationCanceled : Boolean = false

    override fun onAnimationStart(animator : Animator) {
        isAnimationCanceled = false
    }

    override fun onAnimationEnd(animator: Animator) {
        Log.d("@@RemoteCtrlActivity", "Bluetooth onAnimationEnd() isAnimationCanceled:$isAnimationCanceled")
        activity.applicationContext.appendLog("@@RemoteCtrlActivity", "Bluetooth onAnimationEnd() isAnimationCanceled:$isAnimationCanceled")
        if (!isAnimationCanceled) {
            sharedPreferences.edit().putString("macAddress", activity.deviceMacAddress).apply()
            sharedPreferences.edit().putString("pairingdialog", "pairingdialog")
                .apply()
            sharedPreferences.edit().putString("macAddress", activity.deviceMacAddress).commit()
            sharedPreferences.edit().putString("pairingdialog", "pairingdialog")
                .commit()
            activity.bluetoothretry =true
            activity.launchPairingDialog()
        }

        activity.resetProgressAnimation()
    }

    override fun onAnimationCancel(animator: Animator) {
        Log.d("@@RemoteCtrlActivity", "Preset1 onAnimationCancel()")
        activity.applicationContext.appendLog("@@RemoteCtrlActivity", "Preset1 onAnimationCancel()")
        isAnimationCanceled = true
    }

    override fun onAnimationRepeat(animator: Animator) {
    }
}
