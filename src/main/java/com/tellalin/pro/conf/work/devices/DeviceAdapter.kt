/*
 * Feeds a RecyclerView with remote devices, one row per device. Each row is inflated from
 * list_item_device and bound by a DeviceViewHolder that also receives the view model and context.
 */
package com.tellalin.pro.conf.work.devices

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.tellalin.pro.conf.work.R
import com.tellalin.pro.conf.work.model.RemoteDevice

class DeviceAdapter(
    private val model: DeviceListViewModel,
    private val context : Context
) : RecyclerView.Adapter<DeviceViewHolder>() {

    /**
     * The adapter's own copy of the latest list, which refreshDevices replaces whole.
     */
    private val leDevices = ArrayList<RemoteDevice>()

    fun refreshDevices(devices: List<RemoteDevice>) {
        Log.e(TAG, "refreshDevices()")
        leDevices.clear()
        leDevices.addAll(devices)
        Log.e(TAG, "devices : $devices")
        // Redraws every row, since the whole list may have changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder =
        LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_device, parent, false)
            .let { DeviceViewHolder(it,model, context) }

    override fun getItemCount(): Int = leDevices.size

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) =
        leDevices[position]
            .let { holder.bind(it) }

    companion object {
        private const val TAG = "@DeviceAdapter"
    }
}
