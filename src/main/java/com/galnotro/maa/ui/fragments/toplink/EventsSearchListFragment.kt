/*
 * Lists events from a general search, with the search bar shown, filter headers hidden and a
 * search made even for an empty term. Each request makes sure a first-level filter is present,
 * adding one with the value "event" when none was picked, and sends the filters to the events
 * service. EventsSearchAdapter turns event results into cards showing an image, title, period and
 * place, start day and month, registration status and a type badge. A tapped row is stored in the
 * shared recent map before onItemClick runs.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.toplink.EventsWithChipFiltersAdapter.EventsWithChipFiltersViewHolder

class EventsSearchListFragment : BaseSearchFeedFragment() {

    companion object {
        /**
         * The bundle carries the cache flag, the EVENT item type and the analytics page and type
         * labels.
         */
        fun newInstance(useCache: Boolean): EventsSearchListFragment {
            val bundle = Bundle()
            bundle.putBoolean(ARG_USE_CACHE, useCache)
            bundle.putSerializable(ARG_ITEM_TYPE, ItemType.EVENT)
            bundle.putString(ARG_MIXPANEL_PAGE, "Events")
            bundle.putString(ARG_MIXPANEL_TYPE, "Event")
            val fragment = EventsSearchListFragment()
            fragment.arguments = bundle
            fragment.mShowKeyboard = true
            return fragment
        }
    }

    override fun getDefaultFiltersForInit(): ArrayList<Toplink.FilterModelWithEverything>? = null
    override fun getObjectTypeStringToBeSearchedIn(): String? = null

    override fun shouldDisplaySearchBar(): Boolean {
        return true
    }

    override fun shouldDisplayAnyFilterHeader(): Boolean {
        return false
    }

    override fun shouldDisplayLevel1Filters(): Boolean {
        return false
    }

    override fun shouldMakeSearchWithEmptyString(): Boolean {
        return true
    }

    /**
     * Returns true at the first entry marked first-level, and false for an empty list.
     */
    fun containsFirstLevelFilter(currentSelectedFiltersByUserToBeUsedForNextSearch: ArrayList<Toplink.FilterModelWithEverything>): Boolean
    {
        currentSelectedFiltersByUserToBeUsedForNextSearch.forEach {
            if (it.isFirstLevelFilter) return true
        }

        return false
    }

    @Throws(ConnectionException::class)
    override fun getToplinkSearchResults(searchTerm: String, nextPageUrl: String?, currentSelectedFiltersByUserToBeUsedForNextSearch: ArrayList<Toplink.FilterModelWithEverything>?): Toplink.Search.Result? {
        // A null list becomes a new empty list, while a non-null one is changed in place by the
        // add below.
        val filtersUpdated = currentSelectedFiltersByUserToBeUsedForNextSearch ?: arrayListOf()
        // The default is added only when no first-level filter exists. For example, [] becomes
        // ["event"], but a list already holding a first-level filter X is sent unchanged.
        if (!containsFirstLevelFilter(filtersUpdated))
        {
            val eventFilter = Toplink.FilterModelWithEverything()
            eventFilter.isFirstLevelFilter = true
            eventFilter.valueToBeSentToTheServer = "event"
            filtersUpdated.add(eventFilter)
        }
        return EventsServiceManager.instance.searchToplinkWithFilters(getObjectTypeStringToBeSearchedIn(), null, searchTerm, nextPageUrl, filtersUpdated)
    }

    override fun getMainAdapter(): SearchAdapter {
        // The adapter already attached to the list is reused when present. Otherwise a new one is
        // created whose clicks open the detail screen.
        return (view?.findViewById<RecyclerView>(R.id.search_list)?.adapter ?: object : EventsSearchAdapter(null) {
            override fun onItemClick(`object`: Toplink.Search.Object) {
                showDetail(`object`)
            }
        }) as SearchAdapter
    }

    /**
     * Subclasses supply onItemClick. Only TYPE_ITEM rows are built and bound here, and other view
     * types fall back to SearchAdapter.
     */
    abstract class EventsSearchAdapter(list: ArrayList<Toplink.Search.Object>?) : SearchAdapter(list) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == SearchAdapter.TYPE_ITEM) {
                EventsWithChipFiltersViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.events_with_chip_filters_list_item, parent, false))
            } else super.onCreateViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == SearchAdapter.TYPE_ITEM) {
                holder as EventsWithChipFiltersViewHolder
                val dataList = data
                if (dataList != null) {
                    val `object` = dataList[position]
                    if (`object` != null) {
                        val metadata = `object`.metadata
                        // Rows with no metadata, or of a type other than event, are left as the
                        // recycled view already holds them.
                        if (metadata != null && metadata.type == Toplink.Search.Object.Type.event) {
                            val item = `object`.document as Toplink.Event
                            ImageUtils.loadImage(holder.backgroundImage, item.photoUrl(), R.drawable.event_card_placeholder, R.drawable.event_card_placeholder)
                            // The English name is preferred, and the plain name is used when it is
                            // null.
                            holder.title.text = item.englishName ?: item.name
                            val eventPeriod = EventDetailsFragment.getEventPeriod(item)
                            // A virtual event shows a fixed string in place of its city and
                            // country.
                            val eventAddress: String? = if (item.isVirtual) {
                                App.instance.getString(R.string.virtual_meeting)
                            } else {
                                if (item is Toplink.Event) {
                                    item.cityAndCountryToDisplay
                                } else {
                                    item.city()
                                }
                            }
                            // The subtitle reads "period | place", or just the period when there
                            // is no place.
                            holder.subtitle.text = if (eventAddress != null) "$eventPeriod | $eventAddress" else eventPeriod
                            // Any failure reading the start date is swallowed, so the rest of the
                            // row still binds. Day and month are then cleared.
                            try {
                                // The returned pair's first value fills the day view and its
                                // second fills the month view.
                                val monthAndDay = EventDetailsFragment.getDayAndMonth3LettersForEventStart(item.startDate())
                                (holder as EventsWithChipFiltersViewHolder).day.text = monthAndDay.first
                                (holder as EventsWithChipFiltersViewHolder).month.text = monthAndDay.second
                            } catch (ignored: Throwable) {
                                holder.day.text = ""
                                holder.month.text = ""
                            }
                            // The registration label is hidden when the status is null, and
                            // otherwise it shows the status text.
                            when (item.getOpportunityStatus()) {
                                null -> {
                                    holder.eventRegistration.visibility = View.GONE
                                }
                                else -> {
                                    holder.eventRegistration.visibility = View.VISIBLE
                                    holder.eventRegistration.text = item.getOpportunityStatus()
                                }
                            }
                            // Only these two exact type strings get a badge, with the second word
                            // lower-cased. Any other type, including null, hides it.
                            when (val type = item.type) {
                                "Affiliated Event" -> {
                                    holder.eventType.visibility = View.VISIBLE
                                    holder.eventType.text = "Affiliated event"
                                }
                                "Community Meeting" -> {
                                    holder.eventType.visibility = View.VISIBLE
                                    holder.eventType.text = "Community meeting"
                                }
                                else -> {
                                    holder.eventType.visibility = View.GONE
                                }
                            }
                            holder.itemView.setOnClickListener {
                                // The id is read at click time from the object captured when the
                                // row was bound.
                                val id = `object`.metadata?.id
                                if (id != null) {
                                    // Only objects with an id are kept in recent, keyed by id, so
                                    // tapping the same result again overwrites its entry. The
                                    // click still goes through when there is no id.
                                    Toplink.Search.recent[id] = `object`
                                }
                                onItemClick(`object`)
                            }
                        }
                    }
                }
            } else super.onBindViewHolder(holder, position)
        }
    }

    override fun getCachedSearchResult(context: Context): Toplink.Search.Result? {
        return null
    }
}
