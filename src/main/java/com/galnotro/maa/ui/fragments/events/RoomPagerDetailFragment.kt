/*
 * Pages through room details, with one RoomDetailFragment for each id in the ARG_IDS list, and
 * reports each shown room to Tracker with its id and name. The ARG_NAMES list runs parallel to the
 * ids, so a room's name is read at the same index as its id.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galnotro.maa.common.Tracker
import java.util.ArrayList

class RoomPagerDetailFragment : ViewPagerDetailFragment() {

    /**
     * With an id, the index is that id's position in the ids; without one, the id is taken at
     * position. For ids [a, b, c] and id "b", index is 1 and the name is names[1]; an id not in
     * the list gives -1, and nothing is tracked.
     */
    override fun track(args: Bundle?, position: Int, id: String?, isToplink: Boolean) {
        var index = position
        var roomId : String? = id

        val keys = args?.getStringArrayList(ARG_IDS)
        if (roomId != null && keys != null)
            index = keys.indexOf(roomId)
        else
            roomId = keys?.get(index)

        if (keys == null || index < 0 || index >= keys.size)
            return

        val names = args?.getStringArrayList(ARG_NAMES)

        val entityType = "Room"
        val entityName = names?.get(index)

        Tracker.track(
                context,
                "Browse page",
                "page", entityType,
                "entityId", roomId,
                "entityName", entityName,
                "entityType", entityType
        )
    }

    override fun getAdapter(ids: ArrayList<String>?, types: ArrayList<String>?, recordTypes: ArrayList<String>?): ViewPagerDetailFragment.DetailPagerAdapter =
            object: ViewPagerDetailFragment.DetailPagerAdapter(childFragmentManager, ids) {
                // Each page builds its detail fragment from the id at its own position.
                override fun getItem(position: Int): Fragment =
                        RoomDetailFragment.newInstance(ids!![position])
            }

    companion object {
        private val CLASS = RoomPagerDetailFragment::class.java.name
        val ARG_NAMES = "$CLASS.names"

        fun newInstance(roomId: String, ids: ArrayList<String>, names: ArrayList<String>): RoomPagerDetailFragment {
            val args = Bundle()
            args.putString(ARG_ID, roomId)
            args.putStringArrayList(ARG_IDS, ids)
            args.putStringArrayList(ARG_NAMES, names)

            val fragment = RoomPagerDetailFragment()
            fragment.arguments = args
            // The starting room is tracked as soon as the fragment is built, found by its id
            // rather than by position 0.
            fragment.track(args, 0, roomId, false)
            return fragment
        }
    }
}
