/*
 * Lists the booklet participants of one top-level organization. They are read from the local
 * "participant" table through a cursor and shown under a fixed header. The organization id arrives
 * through newInstance in the fragment arguments. Loading starts once the view exists, and tapping
 * a row opens that participant's detail in the hosting EventsActivity.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.data.ParticipantCursorAdapter
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.fragments.base.BaseListFragment

class OrganizationParticipantsFragment : BaseListFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Uses the wrap-height list layout so the list can sit inside another scrolling detail
        // screen.
        return inflater.inflate(R.layout.base_list_fragment_wrap_height, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view.findViewById<View>(R.id.list_header) as TextView).setText(R.string.participants_at_the_event)
        // getListCursor ignores the Bundle passed here and reads the fragment arguments instead,
        // so null is enough.
        reload(null)
    }

    override fun shouldDisplayListHeader(): Boolean {
        return true
    }

    override fun getListCursor(args: Bundle?): Cursor {
        val projection = arrayOf("participant._id", "participant_id", "participant_thumbnailUrl", "participant_fullName", "participant_englishFullName", "participant_organizationName", "participant_positionTitle")
        // inBooklet is compared with the text 'true', so rows that store the flag in any other
        // form are left out.
        val where = "participant_topLevelOrganizationId NOTNULL AND participant_inBooklet = 'true' AND participant_topLevelOrganizationId = ?"
        val whereArgs = arrayOf(arguments?.getString(ARG_TOP_LEVEL_ID))

        val sortOrder = "participant_sortByName COLLATE NOCASE"
        // Rows with the same sort name fall back to first name, and both comparisons ignore case,
        // so "anna Smith" comes before "Ben Smith".
        val orderBy = sortOrder + ", participant_firstName COLLATE NOCASE"

        return DbProvider.getInstance().query(false, "participant", projection, where, whereArgs, null, null, orderBy, null)
    }

    override fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*> {
        return object : ParticipantCursorAdapter(cursor) {

            override fun onItemClick(cursor: Cursor) {
                // Assumes the host activity is an EventsActivity. The label identifies where the
                // detail was opened from.
                showDetail(activity as EventsActivity, cursor, "Organization participants", false)
            }
        }
    }

    companion object {

        private val CLASS = OrganizationParticipantsFragment::class.java.name
        /**
         * Argument key for the organization id that filters participant_topLevelOrganizationId.
         */
        val ARG_TOP_LEVEL_ID = "$CLASS.topLevelId"
        val TAG = "$CLASS.childDetailTag"

        fun newInstance(topLevelId: String?): OrganizationParticipantsFragment {
            val args = Bundle()
            args.putString(ARG_TOP_LEVEL_ID, topLevelId)

            val fragment = OrganizationParticipantsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
