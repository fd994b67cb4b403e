/*
 * Repeats tilt-down while the view is held down and logs every touch action code. ACTION_DOWN
 * creates a handler on the current thread and schedules TiltDownRunnable after the repeat delay.
 * ACTION_UP or ACTION_CANCEL removes every pending post and clears the handler.
 */
package com.tellalin.pro.conf.work.remotecontrol

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.util.Log
import com.tellalin.pro.conf.work.appendLog

class TiltDownTouchListener(private val activity: RemoteControlActivity) : View.OnTouchListener {

        private var action: Runnable = TiltDownRunnable(activity, this)

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            Log.d("@@RemoteCtrlActivity", "imgDown.onTouch : ${event.action}")
            activity.applicationContext.appendLog("@@RemoteCtrlActivity", "imgDown.onTouch : ${event.action}")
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
            // Handled events return false, so the view's own onTouchEvent still gets them.
            return false
        }
        var handler: Handler? = null
}
