/*
 * Lists participants who appear in the booklet and have at least one contribution, read from the
 * local database through DbProvider. BaseListFragment drives the list: onViewCreated asks it to
 * reload, and this class supplies the query in getListCursor and the row adapter in
 * getCursorAdapter. A tapped row's cursor is passed to showDetail with the EventsActivity host.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.data.ParticipantCursorAdapter
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.fragments.base.BaseListFragment

class ContributorListFragment : BaseListFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reload(null)
    }

    override fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*> {

        return object : ParticipantCursorAdapter(cursor) {
            override fun onItemClick(cursor: Cursor) {
                showDetail(activity as EventsActivity, cursor, "Participants", false)
            }
        }
    }

    override fun getListCursor(args: Bundle?): Cursor {
        // Left joins keep participants with no organization or forum network; the inner join on
        // contribution drops participants with no contribution.
        val table = DbHelper.Tables
                .from("participant", null)
                .leftJoin("organization")
                    .on("participant_organizationId", "organization_id")
                .leftJoin("participantForumNetwork")
                    .on("participant_id", "participantForumNetwork_participantId")
                .leftJoin("forumNetwork")
                    .on("participantForumNetwork_forumNetworkId", "forumNetwork_id")
                .join("contribution")
                    .on("participant_id", "contribution_participantId")
                .toString()
        val columns = arrayOf(
                "participant._id",
                "participant_id", "participant_thumbnailUrl",
                "participant_fullName", "participant_englishFullName",
                "participant_organizationName",
                "participant_positionTitle",
                "forumNetwork_network",
                "forumNetwork_forumCommunity"
        )
        // inBooklet is compared with the text "true", so only rows storing that exact string
        // match.
        val selection = "participant_inBooklet = ?"
        val selectionArgs = arrayOf("true")
        // Sorts by sort name, then first name, ignoring case.
        val orderBy = "participant_sortByName COLLATE NOCASE, participant_firstName COLLATE NOCASE"
        // Grouping by participant_id folds the extra rows the joins produce into one row per
        // participant; for example two contributions and two forum networks would give four joined
        // rows but one list row.
        val cursor = DbProvider.instance.query(
                false, table, columns,
                selection, selectionArgs,
                "participant_id", null,
                orderBy, null
        )
        return cursor
    }

    override fun shouldDisplayEmptyContentView(): Boolean {
        return true
    }
}
