/*
 * Shows a participants screen where a chip group chooses which list fills a child container. Each
 * chip maps to a ParticipantsListFragment subclass whose search override calls
 * EventsServiceManager. The chip id and the filters live in ViewModels scoped to this fragment, so
 * they outlast view recreation. The listener is attached before the saved chip is re-checked, so
 * that check loads the list. Filter changes update the badge on the parent NetworkFragment.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import com.google.android.material.chip.ChipGroup
import com.galnotro.maa.R
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.toplink.FiltersViewModel

class ParticipantsFragment : Fragment() {

    /**
     * Remembers the last chip the listener handled; it starts at chip_all.
     */
    private val chipModel by viewModels<ChipViewModel>()
    private val filtersModel by viewModels<FiltersViewModel>()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_participants, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val chipGroup: ChipGroup = view.findViewById(R.id.chips)
        // Runs both for user taps and for the programmatic check at the end of onViewCreated.
        chipGroup.setOnCheckedChangeListener { _, checkedId ->
            // Switching to another chip clears the filters of the previous list
            if (chipModel.checkedId != checkedId) {
                filtersModel.deleteFilters()
                chipModel.checkedId = checkedId
            }
            // Any id not listed gives null, and the current child list stays in place.
            val f: ParticipantsListFragment? = when (checkedId) {
                R.id.chip_all -> AllListFragment()
                R.id.chip_speakers -> SpeakersListFragment()
                R.id.chip_followed -> FollowedListFragment()
                R.id.chip_communities -> CommunitiesListFragment()
                else -> null
            }
            // replace swaps out the previous list fragment, and commitNow applies the change
            // before the listener returns.
            f?.let {
                childFragmentManager
                        .beginTransaction()
                        .replace(R.id.participants_list, it)
                        .commitNow()
            }
        }
        // Tied to viewLifecycleOwner so the observer is dropped with the view; if the parent is
        // not a NetworkFragment, the badge is not updated.
        filtersModel.filters.observe(viewLifecycleOwner, {
            (parentFragment as? NetworkFragment)?.updateBadgeNumberOnFilterButton(filtersModel.getActiveFiltersCount())
        })
        // On a restored view chipModel.checkedId already equals this id, so the listener keeps the
        // filters and only reloads the list.
        chipGroup.check(chipModel.checkedId)
    }

    val filters: java.util.ArrayList<Toplink.FilterModelWithEverything>? get() = filtersModel.currentFilters

    fun setActiveFilters(filtersMap: HashMap<String, String>?) = filtersModel.setActiveFilters(filtersMap)

    fun resetActiveFilters() = filtersModel.deleteFilters()

    class AllListFragment : ParticipantsListFragment() {

        override fun search(
                offset: Int, size: Int, filters: HashMap<String, String>?
        ): Toplink.Search.Result? {
            return EventsServiceManager.instance.searchParticipants(offset, size, filters)
        }
    }

    class SpeakersListFragment : ParticipantsListFragment() {

        override fun search(
                offset: Int, size: Int, filters: HashMap<String, String>?
        ): Toplink.Search.Result? {
            return EventsServiceManager.instance.searchSpeakers(offset, size, filters)
        }
    }

    class FollowedListFragment : ParticipantsListFragment() {

        /**
         * The filtered search yields nothing for this list; members come from the offset and size
         * overload below, which takes no filters.
         */
        override fun search(offset: Int, size: Int, filters: HashMap<String, String>?): Toplink.Search.Result? = null

        override fun search(offset: Int, size: Int): List<Toplink.Member>? =
                EventsServiceManager.instance.searchFollowed(offset, size)
    }

    class CommunitiesListFragment : ParticipantsListFragment() {

        override fun search(
                offset: Int, size: Int, filters: HashMap<String, String>?
        ): Toplink.Search.Result? = null

        override fun search(offset: Int, size: Int): List<Toplink.Member>? =
                EventsServiceManager.instance.searchCommunity(offset, size)
    }

    class ChipViewModel : ViewModel() {
        var checkedId = R.id.chip_all
    }
}
