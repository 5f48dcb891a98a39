/*
 * Lists rooms from a cursor supplied by RoomsCursorProvider, and a click on a row opens that
 * room's detail in EventsActivity. On recreation the filters come from the saved state bundle, and
 * on first creation they come from the arguments built by newInstance.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.data.RoomsCursorAdapter
import com.galnotro.maa.data.RoomsCursorProvider
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.fragments.base.BaseFilterableListFragment

class RoomListFragment : BaseFilterableListFragment() {
    override fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*> =
        object : RoomsCursorAdapter(cursor) {
            override fun onItemClick(cursor: Cursor) {
                showDetail(activity as EventsActivity?, cursor, false)
            }
        }

    override fun getListCursor(args: Bundle?): Cursor = RoomsCursorProvider().getListOfRoomsCursor(args)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // also returns the non-null bundle, so the elvis branch runs only when there is no saved
        // state; both branches pass false to filter.
        savedInstanceState?.also {
            filter(it.getBundle(Filterable.ARG_FILTERS), false)
        } ?: filter(arguments, false)
    }

    companion object {
        fun newInstance(searchTerm: String?): RoomListFragment =
                RoomListFragment().apply {
                    arguments = Bundle().apply {
                        // The same search term is stored under both the filter key and the filter
                        // text key.
                        putString(Filterable.ARG_FILTERS, searchTerm)
                        putString(Filterable.FILTER_TEXT, searchTerm)
                    }
                }
    }
}
