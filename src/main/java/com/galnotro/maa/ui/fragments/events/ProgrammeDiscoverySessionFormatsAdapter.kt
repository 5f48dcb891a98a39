/*
 * Fills rows with a session format's name and its session count, and passes each row tap to
 * onItemClick, which a subclass must implement. Each row is inflated from session_format_list_item
 * through the ToplinkUtils inflate extension, and its two text views are looked up once per
 * holder.
 */
package com.galnotro.maa.ui.fragments.events

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink.SessionFormat
import com.galnotro.maa.ui.fragments.events.ProgrammeDiscoverySessionFormatsAdapter.SessionFormatViewHolder
import java.util.ArrayList

/**
 * Adapter (for RecyclerView) listing session formats with their number of sessions
 */
abstract class ProgrammeDiscoverySessionFormatsAdapter(list: ArrayList<SessionFormat>?) : RecyclerViewArrayListAdapter<SessionFormat?, SessionFormatViewHolder?>(list) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionFormatViewHolder {
        return SessionFormatViewHolder(with(ToplinkUtils) { parent.inflate(R.layout.session_format_list_item) })
    }

    override fun onBindViewHolder(holder: SessionFormatViewHolder, position: Int) {
        // A null list or a null entry at this position skips binding for that row.
        data?.get(position)?.let { sessionFormat: SessionFormat ->
            holder.run {
                name.text = sessionFormat.name
                // For example, a count of 3 shows "3 sessions".
                nrOfSessions.text = sessionFormat.nrOfSessions.toString() + " sessions"
                // The listener is set again on every bind, so a recycled row reports the format it
                // currently shows.
                itemView.setOnClickListener { onItemClick(sessionFormat) }
            }
        }
    }

    /**
     * The subclass decides what a tap on a format does.
     */
    protected abstract fun onItemClick(sessionFormat: SessionFormat)

    class SessionFormatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.format_name)
        var nrOfSessions: TextView = itemView.findViewById(R.id.nr_of_sessions)
    }
}
