/*
 * Lists rooms from a database cursor, each row showing the room name as title and its venue as
 * subtitle. Binding moves the cursor to the row's position and reads the columns by name.
 * Subclasses call showDetail to open a paged room detail built from every row's room id and name.
 */
package com.galnotro.maa.data

import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.fragments.events.RoomPagerDetailFragment

abstract class RoomsCursorAdapter(cursor: Cursor?) :
        CursorAdapter<RoomsCursorAdapter.ViewHolder>(cursor, true) {

    override fun getViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.title_subtitle_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        cursor?.let {
            // The move comes first because the shared cursor may still sit on the row of an
            // earlier bind.
            it.moveToPosition(position)

            var roomName = it.getString(it.getColumnIndex("room_name"))
            holder.roomName.text = roomName

            var venueName = it.getString(it.getColumnIndex("venue_name"))
            holder.venueName.text = venueName
        }
    }
    
    protected fun showDetail(activity: EventsActivity?, cursor: Cursor, replace: Boolean) {
        // The id is read from the cursor's current row, so the caller must first put the cursor on
        // the chosen room. A null id makes the !! below throw.
        val roomId = cursor.getString(cursor.getColumnIndex("room_id"))
        // Fills each list with the values of the column named before it
        val roomIdList = ArrayList<String>()
        val roomNameList = ArrayList<String>()
        DbHelper.getColumnArrayList2(cursor, "room_id", roomIdList, "room_name", roomNameList)
        val detail = RoomPagerDetailFragment.newInstance(roomId!!, roomIdList, roomNameList)
        activity?.showDetail(detail, replace)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var roomName: TextView = itemView.findViewById(R.id.title)
        var venueName: TextView = itemView.findViewById(R.id.subtitle)
    }
}
