/*
 * Binds a list of strings to selectable rows, where an entry equal to DISCOVERY gets the compass
 * layout and every other entry is split into a day name and a day number. selectedIndex holds the
 * highlighted position. A tap stores the tapped position and rebinds every row. It also posts the
 * index to the selectedDayIndex or ldSelectedIndex LiveData, depending on which of the two
 * ViewModel types was passed in.
 */
package com.galnotro.maa.ui.fragments.events

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.data.RecyclerViewArrayListAdapter

/**
 * Adapter for the list of dates, optionally including a discovery item.
 *
 * Also communicates the selected index back to the calling ViewModel.
 */
class DateListAdapter(val viewModel: ViewModel, data: ArrayList<String>?, var selectedIndex: Int? = 0) : RecyclerViewArrayListAdapter<String, RecyclerView.ViewHolder>(data) {

    /**
     * The index is stored before setData, so any rebinding that setData causes already highlights
     * the new position; a null index highlights no row.
     */
    fun set(data: ArrayList<String>?, selectedIndex: Int?) {
        this.selectedIndex = selectedIndex
        this.setData(data)
    }

    override fun getItemViewType(position: Int): Int {
        // A null list or a null entry falls to the else branch, so only the exact DISCOVERY string
        // yields TYPE_DISCOVERY.
        val data = getData()?.get(position)
        return when (data) {
            DISCOVERY -> TYPE_DISCOVERY
            else -> TYPE_DATE
        }
    }

    /**
     * @return ViewHolder for the discovery item or for a date item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_DISCOVERY)
            CompassDiscoveryViewHolder(ToplinkUtils.inflate(parent, R.layout.programme_discovery_list_item, false))
        else
            DateViewHolder(ToplinkUtils.inflate(parent, R.layout.list_item_date, false))
    }

    /**
     * Interact with the ViewHolder that corresponds to the current position.
     *
     * @param holder ViewHolder that contains the views to adjust.
     * @param position Current position in the adapter.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val date = getData()?.get(position)
        date?.let {
            if(date != DISCOVERY) {
                // The text before the first space becomes dayName and the second space-separated
                // piece becomes dayNumber; any further pieces are dropped.
                val dayDate = date.split(" ")
                val discoveryVh = holder as DateViewHolder
                discoveryVh.dayName.text = dayDate[0]
                discoveryVh.dayNumber.text = dayDate[1]
            } else {
                val discoveryVh = holder as CompassDiscoveryViewHolder
                selectedIndex?.let {i ->
                    if (position == i)
                        // The compass icon is marked selected here only when the discovery row
                        // sits at the selected position.
                        discoveryVh.compassImageView.isSelected = (this.selectedIndex != null && position == this.selectedIndex)
                }
            }
            // This is set on every bind, so a recycled row does not keep the highlight of the
            // position it showed before.
            holder.itemView.isSelected = (this.selectedIndex != null && position == this.selectedIndex)
            holder.itemView.setOnClickListener {
                // The listener captures this bind's position, and notifyDataSetChanged rebinds all
                // rows so the old highlight clears. A ViewModel of any other type gets no index.
                selectedIndex = position
                notifyDataSetChanged()
                when (viewModel) {
                    is ProgrammeFragment.ProgrammeViewModel -> {
                        viewModel.selectedDayIndex.postValue(selectedIndex)
                    }
                    is AgendaFragment.AgendaViewModel -> {
                        viewModel.ldSelectedIndex.postValue(selectedIndex)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int =
        getData()?.size ?: 0

    open class DateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var dayName: TextView
        var dayNumber: TextView

        init {
            dayName = itemView.findViewById(R.id.date_list_item_day_name)
            dayNumber = itemView.findViewById(R.id.date_list_item_day_number)
        }
    }

    class CompassDiscoveryViewHolder(itemView: View) : DateViewHolder(itemView) {

        var compassImageView: ImageView = itemView.findViewById(R.id.programme_discovery_compass_icon)
    }

    companion object {

        const val DISCOVERY = "discovery"

        const val TYPE_DISCOVERY = 0
        const val TYPE_DATE = 1

    }
}
