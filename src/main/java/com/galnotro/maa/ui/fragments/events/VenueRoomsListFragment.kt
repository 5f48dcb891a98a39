/*
 * Lists the rooms of one venue. newInstance stores the venue id under
 * RoomsCursorProvider.ARG_VENUE_ID, onViewCreated reloads with those arguments, and getListCursor
 * asks RoomsCursorProvider for the rooms cursor. A tap passes the tapped row to showDetail.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import com.galnotro.maa.data.CursorAdapter
import com.galnotro.maa.data.RoomsCursorAdapter
import com.galnotro.maa.data.RoomsCursorProvider
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.fragments.base.BaseListFragment

class VenueRoomsListFragment : BaseListFragment() {
  override fun getCursorAdapter(cursor: Cursor): CursorAdapter<*> {
    return object : RoomsCursorAdapter(cursor) {
      override fun onItemClick(cursor: Cursor) {
        // The non-null cast throws unless the fragment is attached to an EventsActivity.
        showDetail(activity as EventsActivity, cursor, false);
      }
    }
  }

  override fun getListCursor(args: Bundle?): Cursor {
    return RoomsCursorProvider().getListOfRoomsCursor(args)
  }

  override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    reload(arguments)
  }

  companion object {

    fun newInstance(venueId: String?): VenueRoomsListFragment {
      val fragment = VenueRoomsListFragment()
      val args = Bundle()
      args.putString(RoomsCursorProvider.ARG_VENUE_ID, venueId)
      fragment.arguments = args
      return fragment
    }
  }
}
