/*
 * Shows a list of sessions passed in through the fragment's arguments, one row per session, and
 * opens a session's detail screen when its row is tapped. newInstance serializes the session array
 * into the arguments bundle under ARG_SESSIONS. onViewCreated reads the array back, copies it into
 * an ArrayList and hands it to ContributionsAdapter on the list RecyclerView. For each row the
 * adapter parses the session's start and end strings into dates, formats them into a day line and
 * two clock times, and picks the location text and icon from the session type. No adapter is set
 * when the arguments hold no sessions or the layout has no list view.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.strikeThru
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Date

class ContributionsListFragment : Fragment() {
    companion object {
        val CLASS = ContributionsListFragment::class.java.name
        /**
         * Prefixing the key with the full class name keeps it apart from keys other classes put in
         * a bundle.
         */
        val ARG_SESSIONS = "$CLASS.sessions"

        fun newInstance(sessions: Array<Toplink.Session>): ContributionsListFragment {
            val f = ContributionsListFragment()
            val bundle = Bundle()
            bundle.putSerializable(ARG_SESSIONS, sessions)
            f.arguments = bundle
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.list_with_toolbar, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads back the array stored by newInstance; with no arguments or no entry under the key,
        // sessions is null and the list gets no adapter.
        val sessions = arguments?.getSerializable(ARG_SESSIONS) as Array<Toplink.Session>?

        sessions?.let {
            val list = view.findViewById<RecyclerView>(R.id.list)

            list?.let {
                val mLayoutManager = LinearLayoutManager(activity)
                list.layoutManager = mLayoutManager
                // The spread copies the array's elements into a new ArrayList, the collection type
                // the base adapter takes.
                list.adapter = ContributionsAdapter(arrayListOf(*sessions))
            }
        }

    }

    /**
     * Binds Toplink.Session items taken from the list that RecyclerViewArrayListAdapter exposes as
     * data.
     */
    class ContributionsAdapter(data: ArrayList<Toplink.Session>) : RecyclerViewArrayListAdapter<Toplink.Session, ContributionsAdapter.ContributionViewHolder>(data) {
        class ContributionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val name: TextView
            val date: TextView
            val timeStart: TextView
            val timeEnd: TextView
            val location: TextView
            val locationIcon: ImageView
            init {
                name = itemView.findViewById(R.id.session_name)
                date = itemView.findViewById(R.id.session_date)
                timeStart = itemView.findViewById(R.id.session_time_start)
                timeEnd = itemView.findViewById(R.id.session_time_end)
                location = itemView.findViewById(R.id.session_location)
                locationIcon = itemView.findViewById(R.id.session_location_icon)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributionViewHolder {
            return ContributionViewHolder(ToplinkUtils.inflate(parent, R.layout.session_list_item))
        }

        override fun onBindViewHolder(holder: ContributionViewHolder, position: Int) {
            // getOrNull leaves the holder as it was when data is null or position is outside it.
            data?.getOrNull(position)?.let {
                val session = it

                holder.name.text = session.name
                // Name and location both get the strike-through for cancelled sessions, and it is
                // cleared again for rows that aren't cancelled.
                holder.name.strikeThru(session.cancelled)

                // Falls back to the second formatter when the start date doesn't match the first
                var dateFormatter: SimpleDateFormat = session.dateFormatter1
                var startDate: Date? = null
                session.startDatetime?.let {
                    try {
                        startDate = dateFormatter.parse(it)
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                        // From here on dateFormatter is the second formatter, so the end date and
                        // both display patterns below also use it.
                        dateFormatter = session.dateFormatter2
                        startDate = dateFormatter.parse(it)
                    }
                }

                var endDate: Date? = null
                session.endDatetime?.let {
                    // The end date is parsed with whichever formatter the start date settled on;
                    // with no start date that is dateFormatter1.
                    endDate = dateFormatter.parse(it)
                }

                // The pattern gives the weekday in full, a two-digit day of month and the
                // abbreviated month name.
                dateFormatter.applyPattern ("EEEE dd MMM")
                val dateText = startDate?.let{
                    dateFormatter.format(it)
                }
                // With no start date the text is null, yet the view is still made visible.
                holder.date.text = dateText
                holder.date.visibility = View.VISIBLE

                // The same formatter is switched to 24-hour hours and minutes, so both times read
                // like 09:30 or 14:05.
                dateFormatter.applyPattern ("HH:mm")
                val startTime = startDate?.let{
                    dateFormatter.format(it)
                }

                val endTime = endDate?.let{
                    dateFormatter.format(it)
                }
                holder.timeStart.text = startTime
                holder.timeEnd.text = endTime

                // Virtual sessions always show the globe icon and a fixed string, without reading
                // session.location().
                if (session.type == "Virtual") {
                    holder.location.visibility = View.VISIBLE
                    holder.locationIcon.visibility = View.VISIBLE
                    holder.locationIcon.setImageResource(R.drawable.outline_public_24)
                    holder.location.text = App.instance.getString(R.string.virtual_session)
                } else {
                    val locationText = session.location()?.let {
                        // Hybrid sessions put the location into the location_plus_online string;
                        // any other type shows the location unchanged.
                        if (session.type == "Hybrid") App.instance.getString(R.string.location_plus_online, it) else it
                    }

                    // Null, empty or whitespace-only text hides icon and label with INVISIBLE, so
                    // the row keeps its height.
                    if (locationText == null || locationText.isBlank()) {
                        holder.locationIcon.visibility = View.INVISIBLE
                        holder.location.visibility = View.INVISIBLE
                    } else {
                        holder.locationIcon.visibility = View.VISIBLE
                        holder.locationIcon.setImageResource(R.drawable.icon_session_location)
                        holder.location.visibility = View.VISIBLE
                        holder.location.text = locationText
                    }
                }
                holder.location.strikeThru(session.cancelled)

                // The listener is set again on every bind, so a recycled row opens the session it
                // shows now.
                holder.itemView.setOnClickListener { view ->
                    val fragment = SessionDetailFragment.newInstance(session)
                    val ctx = view.context as MainActivity?
                    ctx?.showDetail(fragment)
                }
            }


        }
    }
}
