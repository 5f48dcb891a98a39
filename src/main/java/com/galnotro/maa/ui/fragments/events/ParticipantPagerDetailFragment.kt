/*
 * Pages through member detail screens for a list of participants. newInstance packs the starting
 * id, the origin label, the id list and the English names into the arguments. It then calls track,
 * which records a "Browse page" analytics event for the opened participant. Each page is a
 * MemberDetailFragment built on demand from the id at its position.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import com.galnotro.maa.common.Tracker

class ParticipantPagerDetailFragment : ViewPagerDetailFragment() {

    /**
     * Resolves both the id and the position. A given id sets the position to its index, otherwise
     * the id is taken from ids at the position. With ids [p1, p2] and id p2 the position is 1, and
     * the event uses entityId p2.
     */
    override fun track(args: Bundle?, position: Int, id: String?, isToplink: Boolean) {
        val ids = args?.getStringArrayList(ViewPagerDetailFragment.ARG_IDS)

        var memberId = id
        var detailPosition = position

        if (id != null) {
            detailPosition = ids?.indexOf(memberId) ?: position
        } else {
            memberId = ids?.get(position)
        }

        // The event is sent only when the resolved position lies inside ids, so an id that is not
        // in the list records nothing.
        if (detailPosition in 0 until (ids?.size ?: 0)) {
            val englishNames = args?.getStringArrayList(ARG_ENGLISH_NAMES)
            val englishName = englishNames?.get(position)


            // Alternating key and value entries, with the origin read back from the same Bundle.
            val o = arrayOf<Any?>(
                "page", "User", "entityId", memberId, "entityType", "User", "origin", args?.getString("origin"))
            Tracker.track(false, "Browse page", o)
        }
    }

    override fun getAdapter(ids: ArrayList<String>?, types: ArrayList<String>?, recordTypes: ArrayList<String>?): DetailPagerAdapter {
        return object : DetailPagerAdapter(childFragmentManager, ids) {

            override fun getItem(position: Int): MemberDetailFragment {
                // Every page opens the member at that position with the fixed "Participants"
                // label.
                return MemberDetailFragment.newInstance(ids?.get(position), null, "Participants", false)
            }
        }
    }

    companion object {

        private val CLASS = ParticipantPagerDetailFragment::class.java.name
        val ARG_ENGLISH_NAMES = "$CLASS.englishNames"

        fun newInstance(id: String?, origin: String?, ids: ArrayList<String>?, englishNames: ArrayList<String>?, isToplink: Boolean): ParticipantPagerDetailFragment {
            val fragment = ParticipantPagerDetailFragment()

            val args = Bundle()
            args.putString(ViewPagerDetailFragment.ARG_ID, id)
            // Stored under a plain key so track can read it back from the same Bundle.
            args.putString("origin", origin)
            args.putStringArrayList(ViewPagerDetailFragment.ARG_IDS, ids)
            args.putStringArrayList(ARG_ENGLISH_NAMES, englishNames)
            fragment.track(args, 0, id, isToplink)
            fragment.arguments = args
            return fragment
        }
    }
}
