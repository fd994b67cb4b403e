/*
 * Repeats pan-left while the view is held down. ACTION_DOWN creates a handler and schedules
 * PanLeftRunnable, which keeps rescheduling itself. ACTION_UP or ACTION_CANCEL removes every
 * pending post and sets the handler to null, which ends the loop.
 */
package com.tellalin.pro.conf.work.remotecontrol

import android.os.Handler
import android.view.MotionEvent
import android.view.View

class PanLeftTouchListener(activity: RemoteControlActivity) : View.OnTouchListener {

    private var action: Runnable = PanLeftRunnable(activity, this)

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN ->
                if(handler == null) {
                    handler = Handler()
                    handler?.postDelayed(action, RemoteControlActivity.CAMERA_CONTROLS_REPEAT_ACTION_DELAY)
                } else{
                    return true
                }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if(handler != null) {
                    handler!!.removeCallbacksAndMessages(null)
                    handler = null
                } else
                    return true
            }
        }
        return false
    }
    /**
     * Non-null from a DOWN until the matching UP or CANCEL, so a second DOWN in that time cannot
     * start a second loop.
     */
    var handler: Handler? = null
}
