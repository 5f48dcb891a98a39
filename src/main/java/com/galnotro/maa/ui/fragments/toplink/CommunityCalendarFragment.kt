/*
 * Lists the events of one community. The fragment inflates a RecyclerView, gets
 * CommunityEventsViewModel and asks it to load the calendar for the community id in its arguments.
 * The callback installs a new adapter each time data arrives. The view model fetches the events in
 * the background and posts an ArrayList, or null when the fetch fails. Each row shows the type,
 * status, image, name and a city/period subtitle. Tapping a row opens session or event details
 * through MainActivity.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.setTextOrHide
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment

class CommunityCalendarFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.library_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listView = view.findViewById<RecyclerView>(R.id.library_list)
        listView?.layoutManager = LinearLayoutManager(context)

        // The view model is scoped to this fragment, so it survives configuration changes while
        // the view is recreated.
        val model = ViewModelProvider(this)[CommunityEventsViewModel::class.java]
        // Every emission, including null after a failed fetch, replaces the adapter with one built
        // on that list.
        model.getCommunityEvents(viewLifecycleOwner, arguments?.getString(ARG_COMMUNITY_ID)) {
            listView?.adapter = CommunityEventsAdapter(it)
        }
    }

    private class CommunityEventsAdapter(data: ArrayList<Toplink.Event>?) :
        RecyclerViewArrayListAdapter<Toplink.Event, CommunityEventsAdapter.EventViewHolder>(data) {

        class EventViewHolder(
            itemView: View,
            val status: TextView = itemView.findViewById(R.id.status),
            val type: TextView = itemView.findViewById(R.id.type),
            val image: ImageView = itemView.findViewById(R.id.image),
            val title: TextView = itemView.findViewById(R.id.title),
            val subtitle: TextView = itemView.findViewById(R.id.subtitle),
        ) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
            /**
             * The inflate extension comes from ToplinkUtils and is only reachable inside this with
             * block.
             */
            return EventViewHolder(with(ToplinkUtils) { parent.inflate(R.layout.upcoming_events_list_item) })
        }

        override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
            // Rows are bound only when the adapter has data and an event at that position.
            data?.let { data ->
                data[position]?.let { event ->

                    holder.type.setTextOrHide(if (event.type?.run { equals("Affiliated Event", true) or equals("Community Meeting", true) } == true) event.type else null)
                    holder.status.setTextOrHide(event.statusToDisplayInEventCardUsedOnlyInUpcomingEventsListFragment)

                    with(ImageUtils) {
                        holder.image.loadImage(
                            event.photoUrl(),
                            placeholderResId = R.drawable.event_card_placeholder,
                            errorResId = R.drawable.event_card_placeholder,
                        )
                    }

                    holder.title.text = event.name

                    // Null parts are dropped before joining, e.g. city "Berlin" with no period
                    // gives "Berlin", and with a period gives "Berlin • " followed by the period.
                    holder.subtitle.text = listOf(
                        event.city(),
                        EventDetailsFragment.getEventPeriod(event)
                    ).filterNotNull().joinToString(" • ")

                    holder.itemView.setOnClickListener { view ->
                        val fragment = if (event.type == "Community Meeting")
                            SessionDetailFragment.newInstance(event.id)
                        else
                            EventDetailsFragment.newInstance(event)
                        (view.context as MainActivity?)?.showDetail(fragment, false)
                    }
                }
            }
        }
    }

    class CommunityEventsViewModel : BaseLiveViewModel() {
        val ldEvents = MutableLiveData<ArrayList<Toplink.Event>?>()

        fun getCommunityEvents(
            owner: LifecycleOwner,
            communityId: String?,
            observer: Observer<ArrayList<Toplink.Event>?>
        ) {
            // Clearing this owner's earlier observers keeps repeated calls from stacking callbacks
            // on the same LiveData.
            ldEvents.removeObservers(owner)
            ldEvents.observe(owner, observer)
            executeAsync {
                var communityCalendar: Array<Toplink.Event>? = null
                try {
                    communityCalendar = EventsServiceManager.instance.getCommunityCalendar(communityId)
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }
                // postValue is used because this block runs off the main thread, and the array is
                // copied into an ArrayList for the adapter.
                ldEvents.postValue(communityCalendar?.let { events -> arrayListOf(*events) })
            }
        }
    }

    companion object {
        private val CLASS = CommunityCalendarFragment::class.java.name
        /**
         * Prefixing the key with the class name keeps it distinct from argument keys of other
         * fragments.
         */
        val ARG_COMMUNITY_ID = "$CLASS.id"
    }
}
