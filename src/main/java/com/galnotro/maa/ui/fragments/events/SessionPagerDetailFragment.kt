/*
 * Shows a pager of session-like entries, picking a detail screen for each page from parallel type
 * and record-type lists, and logs a browse event for the entry shown. newInstance stores ids,
 * names, tiers, types and record types as lists under shared argument keys. track and the adapter
 * read them back by the same index, so the lists must stay aligned.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.common.Tracker

class SessionPagerDetailFragment : ViewPagerDetailFragment() {

    /**
     * Finds the entry to log. Without an entityId, the position picks the id. With one, the id's
     * index in ids replaces the position: for ids [a, b, c] and entityId "c", the index is 2.
     */
    override fun track(args: Bundle?, position: Int, entityId: String?, isToplink: Boolean) {
        var trackPosition = position
        var id = entityId

        val ids = args?.getStringArrayList(ViewPagerDetailFragment.ARG_IDS)

        if (entityId == null) {
            id = ids?.get(position)
        } else if (ids != null) {
            trackPosition = ids.indexOf(entityId)
        }

        // Returns when the index is -1 (the id is not in ids) or past the end. It also returns
        // when ids is absent, because a null list counts as size 0.
        if (trackPosition < 0 || trackPosition >= (ids?.size ?: 0)) {
            return
        }


        // Reads names at the same index as ids, which relies on the lists being parallel.
        val names = args?.getStringArrayList(ARG_ENGLISH_NAMES)
        val name = names?.get(trackPosition)

        val participationTiers = args?.getStringArrayList(ARG_TIERS)
        val participationTier = participationTiers?.get(trackPosition)

        val origin = args?.getString("origin")

        val types = args?.getStringArrayList(ViewPagerDetailFragment.ARG_TYPES)
        val type = types?.get(trackPosition)

        // Personal entries are never logged. Every other type sends a Session overview event.
        if (type != "personal_entry") {
            Tracker.track(context,
                "Browse page",
                "page", "Session",
                "subpage", "Overview",
                "entityId", id,
                "entityName", name,
                "entityType", "Session",
                "origin", origin)
        }
    }

    override fun getAdapter(
            ids: ArrayList<String>?,
            types: ArrayList<String>?,
            recordTypes: ArrayList<String>?
    ): ViewPagerDetailFragment.DetailPagerAdapter {

        return object : ViewPagerDetailFragment.DetailPagerAdapter(childFragmentManager, ids) {

            /**
             * Personal entries get the filter text. Record type "Bilateral" opens a meeting.
             * Anything else opens a session with the origin.
             */
            override fun getItem(position: Int): Fragment {
                val origin = arguments?.getString("origin")
                val filter = arguments?.getString(Filterable.FILTER_TEXT)


                val names = arguments?.getStringArrayList(ARG_ENGLISH_NAMES)
                val name = names?.get(position)

                val id = ids?.get(position)

                // A missing id still gives the pager a page, a blank Fragment.
                if (id != null) {
                    return if(types?.get(position) == "personal_entry") {
                        PersonalEntryDetailFragment.newInstance(id, filter)
                    } else {
                        val recordType = recordTypes?.get(position)
                        if (recordType == "Bilateral") {
                            MeetingDetailFragment.newInstance(id)
                        } else {
                            SessionDetailFragment.newInstance(id, origin = origin)
                        }
                    }

                } else return Fragment()
            }
        }
    }

    companion object {

        private val CLASS = SessionPagerDetailFragment::class.java.name
        val TAG = "$CLASS.tag"
        val ARG_ENGLISH_NAMES = "$CLASS.englishNames"
        val ARG_TIERS = "$CLASS.tiers"

        fun newInstance(
            id: String?,
            origin: String?,
            textFilter: String?,
            ids: ArrayList<String?>?,
            englishNames: ArrayList<String?>?,
            tiers: ArrayList<String?>?,
            types: ArrayList<String?>?,
            recordTypes: ArrayList<String?>?
        ): SessionPagerDetailFragment {
            val fragment = SessionPagerDetailFragment()
            val args = Bundle()
            args.putString(ViewPagerDetailFragment.Companion.ARG_ID, id)
            args.putStringArrayList(ViewPagerDetailFragment.Companion.ARG_IDS, ids)
            args.putStringArrayList(ARG_ENGLISH_NAMES, englishNames)
            args.putStringArrayList(ARG_TIERS, tiers)
            args.putStringArrayList(ViewPagerDetailFragment.ARG_TYPES, types)
            args.putStringArrayList(ViewPagerDetailFragment.ARG_RECORD_TYPES, recordTypes)
            args.putString("origin", origin)
            args.putString(Filterable.FILTER_TEXT, textFilter)
            fragment.arguments = args
            // Passes position 0 with the starting id, so track finds the real index through
            // indexOf.
            fragment.track(args, 0, id, false)

            return fragment
        }
    }
}
