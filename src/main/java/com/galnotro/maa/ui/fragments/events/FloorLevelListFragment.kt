/*
 * Lists the floor levels of one venue from the local database and opens a detail screen for a
 * tapped level. newInstance stores the venue id in the arguments, and onViewCreated asks the base
 * list to reload. The getListCursor override reads that id back to filter the query, and
 * getCursorAdapter wraps the resulting cursor. Its click handler reads the image URL column of the
 * tapped row and passes it to FloorLevelDetailFragment. Rows show only the level name, and the
 * list is ordered by the numeric value of the level column.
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
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.data.CursorAdapter
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.fragments.base.BaseListFragment

class FloorLevelListFragment : BaseListFragment() {

    companion object {
        private val CLASS = FloorLevelListFragment::class.java.name
        /**
         * The key is the fully qualified class name plus ".venueId", so it does not clash with
         * keys from other fragments that share a Bundle.
         */
        val ARG_VENUE_ID = "$CLASS.venueId"

        /**
         * A null venueId is stored as is and later becomes the query's only selection argument.
         */
        fun newInstance(venueId: String?): FloorLevelListFragment {
            val fragment = FloorLevelListFragment()
            val args = Bundle()
            args.putString(ARG_VENUE_ID, venueId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reload(null)
    }

    override fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*> {
        return object : FloorLevelAdapter(cursor) {

            override fun onItemClick(cursor: Cursor) {
                // getColumnIndex returns -1 for a column that is not in the cursor, so
                // "floorLevel_imageUrl" must stay in the projection built in getListCursor.
                val imageUrl = cursor.getString(cursor.getColumnIndex("floorLevel_imageUrl"))
                val f = FloorLevelDetailFragment.newInstance(imageUrl)
                (activity as MainActivity?)?.showDetail(f, false)
            }
        }
    }

    override fun getListCursor(args: Bundle?): Cursor {
        val floorLevelTable = DbHelper.Tables.from("floorLevel", null).toString()

        val projection = arrayOf("_id", "floorLevel_name", "floorLevel_imageUrl")
        val selection = "floorLevel_venueId = ?"
        val selectionArgs = arrayOfNulls<String>(1)
        // If the fragment has no arguments, the argument is null.
        selectionArgs[0] = arguments?.getString(ARG_VENUE_ID)

        // Casting the level to INTEGER sorts numerically, so levels "2" and "10" come out as 2
        // then 10 instead of the text order 10 then 2.
        return DbProvider.getInstance().query(false, floorLevelTable, projection, selection,
               selectionArgs, null, null, "CAST(floorLevel_level AS INTEGER)", null)
    }

    /**
     * Left abstract so the fragment can supply onItemClick as an anonymous subclass that can reach
     * its activity.
     */
    private abstract class FloorLevelAdapter(cursor: Cursor) : CursorAdapter<FloorLevelAdapter.ViewHolder>(cursor, true) {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var name: TextView

            init {
                name = itemView.findViewById<View>(R.id.list_item_text) as TextView
            }
        }

        protected override fun getViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.simple_list_item, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Copies the cursor property into a local so the null check smart-casts it for the
            // calls below.
            val cursor = cursor;
            // If there is no cursor or the position is past its end, the holder is left unchanged.
            if (cursor != null && cursor.moveToPosition(position)) {
                val name = cursor.getString(cursor.getColumnIndex("floorLevel_name"))
                holder.name.text = name
            }
        }

    }
}
