/*
 * Binds one RemoteDevice to a list row and turns a tap on that row into a connect request. bind
 * sets the display name, picks an image by UUID, stores the device address in itemView.tag, and
 * styles the status area from bleConnectionState. onClick reads that tag back and passes it to
 * model.connect, so bind must run before a tap can work. Every view field is a nullable lookup, so
 * if a layout lacks one of these ids, updates to that view are simply skipped.
 */
package com.tellalin.pro.conf.work.devices

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.constants.ConnectionState
import com.tellalin.pro.conf.work.model.RemoteDevice

class DeviceViewHolder (

    view: View,
    private val model: DeviceListViewModel,
    private val context: Context

) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private var deviceName: TextView? = view.findViewById(R.id.txt_device_name)

    private var deviceImg: ImageView? = view.findViewById(R.id.img_device)

    private var deviceConnected: TextView? = view.findViewById(R.id.txt_connected)

    private var arrowImg: ImageView? = view.findViewById(R.id.img_arrow)

    private var circularProgress: ProgressBar? = view.findViewById(R.id.progress_circular)

    private var rlytConnect: RelativeLayout? = view.findViewById(R.id.rlyt_connect)

    init {
        view.setOnClickListener(this)
    }

    /**
     * The tag is the device address that bind stored on itemView.
     */
    override fun onClick(v: View?) {
        Log.d(TAG, "Calling connect from DeviceHolder ..")
        model.connect(v?.tag as String)
    }

    fun bind(remoteDevice: RemoteDevice) {

        // deviceName is Nullable
        if (!remoteDevice.deviceName.isNullOrEmpty()) {
            // The "LE-" prefix is removed for display, so "LE-Room 2" shows as "Room 2".
            if (remoteDevice.deviceName?.startsWith("LE-")!!) {
                deviceName?.text = remoteDevice.deviceName!!.substring(3)
            } else {
                deviceName?.text = remoteDevice.deviceName
            }
        }

        // This is a plain case-sensitive substring match on the UUID string, and it chooses
        // between the two images.
        if (remoteDevice.uuid.contains("febf")) {
            Log.d(TAG, "==== Found VB-S: ${deviceName?.text}")
            deviceImg?.setImageResource(R.drawable.vbs_src_img)
        } else {
            deviceImg?.setImageResource(R.drawable.ic_bar)
        }

        itemView.tag = remoteDevice.deviceAddress

        when {
            // While connecting, a spinner replaces the arrow and the row uses the white background
            // with dark text.
            remoteDevice.bleConnectionState == ConnectionState.CONNECTING -> {
                deviceConnected?.text = context.getString(R.string.connecting)
                arrowImg?.visibility = View.GONE
                circularProgress?.visibility = View.VISIBLE
                rlytConnect?.setBackgroundResource(R.drawable.rounded_rectangle_white)
                deviceConnected?.setTextColor(
                    context.resources.getColor(
                        R.color.bose_black,
                        null
                    )
                )
            }
            // Once data is downloaded, the row shows the connected label with the arrow, a black
            // background and white text.
            remoteDevice.bleConnectionState == ConnectionState.DATA_DOWNLOADED -> {
                deviceConnected?.text = context.getString(R.string.connected)
                arrowImg?.visibility = View.VISIBLE
                circularProgress?.visibility = View.GONE
                rlytConnect?.setBackgroundResource(R.drawable.rounded_rectangle_black)
                deviceConnected?.setTextColor(context.resources.getColor(R.color.true_white, null))
            }
            // These four states share the idle look: a connect label, the arrow, no spinner, a
            // white background and dark text.
            remoteDevice.bleConnectionState == ConnectionState.NOT_CONNECTED
                    || remoteDevice.bleConnectionState == ConnectionState.DISCONNECTED
                    || remoteDevice.bleConnectionState == ConnectionState.DISCONNECTING
                    || remoteDevice.bleConnectionState == ConnectionState.CONNECTION_ERROR -> {
                deviceConnected?.text = context.getString(R.string.connect)
                arrowImg?.visibility = View.VISIBLE
                circularProgress?.visibility = View.GONE
                rlytConnect?.setBackgroundResource(R.drawable.rounded_rectangle_white)
                deviceConnected?.setTextColor(
                    context.resources.getColor(
                        R.color.bose_black,
                        null
                    )
                )
            }
            // CONNECTED changes no views, so the row keeps its previous look, such as the
            // connecting spinner, until a later state arrives.
            remoteDevice.bleConnectionState == ConnectionState.CONNECTED -> {
                Log.d(TAG, "CONNECTED state")
            }
            else -> {
                // Any other state is only logged and leaves the row as it was.
                Log.d(TAG, "Unhandled state :" + remoteDevice.bleConnectionState)
            }
        }
    }

    companion object {
        private const val TAG = "@@DeviceViewHolder"
    }
}
