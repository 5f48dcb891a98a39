/*
 * Abstract adapter that shows each duration string as a row such as "30 minutes". A subclass
 * decides what a tap does by implementing onDurationClick. After the tap is handled, the row is
 * redrawn.
 */
package com.galnotro.maa.ui.fragments.events

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ToplinkUtils.inflate
import com.galnotro.maa.data.RecyclerViewArrayListAdapter

abstract class DurationAdapter(
    data: ArrayList<String>
) : RecyclerViewArrayListAdapter<String, DurationAdapter.DurationViewHolder>(data) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DurationViewHolder =
        DurationViewHolder(
            parent.inflate(R.layout.list_item_duration_meeting_request)
        )

    override fun onBindViewHolder(holder: DurationViewHolder, position: Int) {
        data?.get(position)?.let { duration ->
            holder.name.text = "$duration minutes"
            // The position is captured when the row is bound, so the rebind targets the row as it
            // was bound.
            holder.itemView.setOnClickListener {
                onDurationClick(duration)
                //Notify the adapter to refresh the ui item
                this.notifyItemChanged(position)
            }
        }
    }

    /**
     * Runs before the row is rebound, so any state it changes shows in the redrawn row.
     */
    abstract fun onDurationClick(duration: String)

    class DurationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.duration_textview_list_item)
    }
}
