/*
 * Shows a list of sessions chosen by a column and a set of values passed in the fragment's
 * arguments. SessionsCursorProvider supplies the cursor and SessionCursorAdapter displays it.
 * Clicking a row opens a paged session detail.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle

import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.data.SessionCursorAdapter
import com.galnotro.maa.data.SessionsCursorProvider
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseListFragment

class RoomSessionListFragment: BaseListFragment() {

    companion object {
        val TAG = "${RoomSessionListFragment::class.java.name}.tag"

        /**
         * Stores the column and values under SessionsCursorProvider's own argument keys, so
         * getListCursor can pass the Bundle to the provider unchanged.
         */
        fun newInstance(column: String, values: Array<String?>): RoomSessionListFragment {
            val args = Bundle()
            args.putString(SessionsCursorProvider.ARG_COLUMN, column)
            args.putStringArray(SessionsCursorProvider.ARG_VALUES, values)
            val fragment = RoomSessionListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loads the list from the arguments set in newInstance.
        reload(arguments)
    }

    override fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*> {
        return object : SessionCursorAdapter(cursor, true) {
            override fun onItemClick(cursor: Cursor) {
                val idIndex = cursor.getColumnIndex("session_id")
                val id = cursor.getString(idIndex)

                val ids = ArrayList<String>()
                val titles = ArrayList<String>()
                val tiers = ArrayList<String>()
                val types = ArrayList<String>()
                // Fills the four lists from the named columns of the same cursor. Together with
                // the clicked id, they let the detail pager step through the listed sessions.
                DbHelper.getColumnArrayList2(cursor, "session_id", ids, "session_englishName", titles, "session_tier", tiers, "type", types)
                val detailFragment = SessionPagerDetailFragment.newInstance(id, "Locations", null, ids as ArrayList<String?>, titles as ArrayList<String?>, tiers as ArrayList<String?>, types as ArrayList<String?>, null)
                (activity as MainActivity).showDetail(detailFragment, false)
            }
        }
    }


    override fun getListCursor(args: Bundle?): Cursor {
        var args = args
        // Missing arguments are replaced with an empty Bundle, so the provider always receives
        // one.
        if (args == null)
            args = Bundle()
        return SessionsCursorProvider().getListOfSessions(args)
    }

}
