/*
 * Shows a splash screen whose logo fades, then moves on after a fixed delay. onCreate only loads
 * the layout and the animation. The first focused window starts the fade and posts a delayed task.
 * That task stops any unfinished fade, opens either the device list or the permission screen, and
 * finishes this activity.
 */
package com.tellalin.pro.conf.work

import android.os.Bundle
import android.os.Handler
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private lateinit var animFadeInFadeOut: Animation
    private lateinit var imgLogo: ImageView
    private var isSplashScheduled = false

    companion object {
        /**
         * Delay before moving on, in milliseconds: 2000 gives a two-second splash whether or not
         * the fade has finished.
         */
        private const val SPLASH_DELAY_MILLIS: Long = 2000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash_new)

        imgLogo = findViewById(R.id.img_logo)

        animFadeInFadeOut = AnimationUtils.loadAnimation(applicationContext, R.anim.fad_in_out)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Animation and navigation wait until the window has focus, so the fade plays while the
        // screen is visible. They start on the first focus only.
        if (hasFocus && !isSplashScheduled) {
            isSplashScheduled = true
            imgLogo.startAnimation(animFadeInFadeOut)
            scheduleSplashScreen()
        }
    }

    private fun scheduleSplashScreen() {

        val runnable: Runnable = Runnable {
            // This code will run after the delay
            val hasAnimationEnded = animFadeInFadeOut.hasEnded()
            // If the fade outlasts the delay, it is cancelled before navigating.
            if(!hasAnimationEnded){
                animFadeInFadeOut.cancel()
            }
            launchNextActivity()
            finish()
        }

        val handler = Handler()
        handler.postDelayed(runnable, SPLASH_DELAY_MILLIS)

    }

    private fun launchNextActivity() {
        // When isAllMandatoryPermissionsGranted reports false, the permission screen opens instead
        // of the device list.
        if (isAllMandatoryPermissionsGranted(applicationContext)) {
            launchDeviceListActivity(this, getString(R.string.splash))
        } else {
            launchPermissionActivity(this)
        }
    }

}
