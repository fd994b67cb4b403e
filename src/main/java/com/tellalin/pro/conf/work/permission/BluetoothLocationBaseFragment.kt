/*
 * Colors the host activity's status bar while the fragment is started and resets it to white on
 * stop; without an activity, nothing changes.
 */
package com.tellalin.pro.conf.work.permission

import android.graphics.Color
import android.view.WindowManager

import androidx.fragment.app.Fragment

abstract class BluetoothLocationBaseFragment : Fragment() {

    override fun onStart() {
        super.onStart()

        updateStatusBarColor("#525252")
    }

    override fun onStop() {
        super.onStop()

        updateStatusBarColor("#ffffff")
    }

    private fun updateStatusBarColor(newColor:String){
        val window=activity?.window
        // statusBarColor takes effect only when the window draws system bar backgrounds.
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity?.window?.statusBarColor=Color.parseColor(newColor)
    }
}
