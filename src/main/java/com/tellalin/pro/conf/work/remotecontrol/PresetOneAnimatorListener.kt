/*
 * Saves preset 1 and shows a confirming snackbar when the progress animation on its control
 * finishes without a cancel. A canceled run saves nothing. Either way the activity resets the
 * progress animation afterwards.
 */
package com.tellalin.pro.conf.work.remotecontrol

import android.animation.Animator
import android.util.Log
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.appendLog

class PresetOneAnimatorListener(private val activity: RemoteControlActivity) : Animator.AnimatorListener {

    /**
     * Needed because Animator calls onAnimationEnd after onAnimationCancel as well. It is cleared
     * on each start, so every new run begins uncanceled.
     */
    private var isAnimationCanceled : Boolean = false

    override fun onAnimationStart(animator : Animator) {
        isAnimationCanceled = false
    }

    override fun onAnimationEnd(animator: Animator) {
        Log.d("@@RemoteCtrlActivity", "Preset1 onAnimationEnd() isAnimationCanceled:$isAnimationCanceled")
        activity.applicationContext.appendLog("@@RemoteCtrlActivity", "Preset1 onAnimationEnd() isAnimationCanceled:$isAnimationCanceled")
        if (!isAnimationCanceled) {
            activity.savePreset1()
            val presetSaved = activity.resources.getString(R.string.preset1_saved)
            activity.showSnackBar(presetSaved)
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
