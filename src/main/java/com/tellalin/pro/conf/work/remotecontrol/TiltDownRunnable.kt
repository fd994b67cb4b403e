/*
 * Performs one tilt-down step, reposts itself on the listener's handler and logs each repost to
 * logcat and the app log. The loop ends once the listener sets that handler to null.
 */
package com.tellalin.pro.conf.work.remotecontrol

import android.util.Log
import com.tellalin.pro.conf.work.appendLog

class TiltDownRunnable (
    private val activity: RemoteControlActivity,
    private val listener : TiltDownTouchListener) : Runnable {

    override fun run() {
        val model = activity.model
        model.remoteControl.performTiltDown()

        listener.handler?.postDelayed(this, RemoteControlActivity.CAMERA_CONTROLS_REPEAT_ACTION_DELAY)
        Log.d("@@RemoteCtrlActivity", "imgDown.postDelayed")
        activity.applicationContext.appendLog("@@RemoteCtrlActivity", "imgDown.postDelayed")
    }
}
