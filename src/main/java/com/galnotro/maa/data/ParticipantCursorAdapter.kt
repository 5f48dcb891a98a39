/*
 * Fills participant list rows from a Cursor and opens a swipeable participant detail. Binding
 * moves the cursor to each row position and reads the thumbnail, name, organization and title by
 * column name. Subclasses call showDetail with a cursor already positioned on the tapped row.
 * showDetail runs only after the "people:access" check passes. It then collects every id and
 * English name from the cursor so the detail pager can swipe between participants, and asks the
 * activity to show the page.
 */
package com.galnotro.maa.data

import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.ParticipantPagerDetailFragment
import java.util.ArrayList

abstract class ParticipantCursorAdapter(cur: Cursor) : CursorAdapter<ParticipantCursorAdapter.ViewHolder>(cur, true) {

    override fun getViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.participant_list_item, parent, false)

        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cursor = cursor
        // If the cursor is null or the position is out of range, nothing is bound, so a recycled
        // holder keeps its previous image and text.
        if (cursor != null && cursor.moveToPosition(position)) {
            val thumbnailUrl = cursor.getString(cursor.getColumnIndex("participant_thumbnailUrl"))
            ImageUtils.loadImage(holder.avatar, thumbnailUrl, R.drawable.john_doe, R.drawable.john_doe)
            val name = cursor.getString(cursor.getColumnIndex("participant_fullName"))
            holder.name.text = name
            val organization = cursor.getString(cursor.getColumnIndex("participant_organizationName"))
            holder.organization.text = organization
            // This shadows the position parameter, which is no longer needed once the cursor has
            // moved.
            val position = cursor.getString(cursor.getColumnIndex("participant_positionTitle"))
            holder.position.text = position
        }
    }

    protected fun showDetail(activity: MainActivity?, cursor: Cursor, origin: String?, replace: Boolean) {
        checkUserPermissionAndAccessFeature(
            activity,
            "people:access",
            "Participants",
            {
                // Read first, while the cursor is still on the tapped row, before both lists are
                // built from the same cursor.
                val participantId = cursor.getString(cursor.getColumnIndex("participant_id"))
                val participantIds = ArrayList<String>()
                val participantArrayList4SwipeLeftRight = ArrayList<String>()
                // fills both lists from the cursor columns
                DbHelper.getColumnArrayList2(
                    cursor,
                    "participant_id",
                    participantIds,
                    "participant_englishFullName",
                    participantArrayList4SwipeLeftRight
                )
                // The id list and the name list are passed together so the pager can move between
                // participants in cursor order.
                val page = ParticipantPagerDetailFragment.newInstance(
                    participantId,
                    origin,
                    participantIds,
                    participantArrayList4SwipeLeftRight,
                    false
                )
                // When activity is null, no page is shown.
                activity?.showDetail(page, replace)
            })
    }

    /**
     * Looks up the four child views once per inflated item, so binding does not search the view
     * tree each time.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatar: ImageView
        var name: TextView
        var organization: TextView
        var position: TextView

        init {
            avatar = itemView.findViewById(R.id.participant_list_avatar)
            name = itemView.findViewById(R.id.participant_list_name)
            organization = itemView.findViewById(R.id.participant_list_organization)
            position = itemView.findViewById(R.id.participant_list_position)
        }
    }
}
