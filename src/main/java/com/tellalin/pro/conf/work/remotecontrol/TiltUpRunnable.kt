/*
 * Performs one tilt-up step and then reposts itself on the listener's handler. Steps repeat until
 * the listener sets that handler to null.
 */
package com.tellalin.pro.conf.work.remotecontrol

class TiltUpRunnable (
    private val activity: RemoteControlActivity,
    private val listener : TiltUpTouchListener) : Runnable {

    override fun run() {
        val model = activity.model
        model.remoteControl.performTiltUp()

        listener.handler?.postDelayed(this, RemoteControlActivity.CAMERA_CONTROLS_REPEAT_ACTION_DELAY)

    }
}
