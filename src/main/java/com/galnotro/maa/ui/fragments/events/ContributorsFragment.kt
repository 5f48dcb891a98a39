/*
 * Shows the contributors of one session under a contributors list header, either queried from the
 * local contribution table by session id or taken from an in-memory array. The two newInstance
 * factories pick the source: the session id goes into the arguments bundle, the array into the
 * contributors field, and getListCursor checks the field first. Both sources give a cursor with
 * the same column names after _id, so ContributionCursorAdapter binds either one the same way.
 * Tapping a row opens a participant pager at that participant once the people:access check lets
 * the action run.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.database.MatrixCursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.CursorAdapter
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.base.BaseListFragment

class ContributorsFragment : BaseListFragment() {
    companion object {
        private val CLASS = ContributorsFragment::class.java.name
        val ARG_SESSION_ID = "$CLASS.sessionId"
        val TAG = "$CLASS.childDetailTag"

        fun newInstance(sessionId: String?): ContributorsFragment {
            val fragment = ContributorsFragment()

            val args = Bundle()
            args.putString(ARG_SESSION_ID, sessionId)
            fragment.arguments = args

            return fragment
        }

        /**
         * These contributors are held only in the field, not in the arguments bundle, and no
         * session id is set: the list shows them as given instead of querying a session.
         */
        fun newInstance(contributors: Array<Toplink.Session.Contributor>): ContributorsFragment {
            val fragment = ContributorsFragment()
            fragment.contributors = contributors

            return fragment
        }
    }

    /**
     * Non-null switches getListCursor to in-memory rows; null means the query by ARG_SESSION_ID
     * runs.
     */
    private var contributors: Array<Toplink.Session.Contributor>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_list_fragment_wrap_height, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the header text read by the header that shouldDisplayListHeader turns on.
        view.findViewById<TextView>(R.id.list_header)?.setText(R.string.contributors)
        reload(null)
    }

    override fun shouldDisplayListHeader(): Boolean {
        return true
    }

    override fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*> {
        return object : ContributionCursorAdapter(cursor) {
            override fun onItemClick(cursor: Cursor) {
                // The block runs only after checkUserPermissionAndAccessFeature passes for
                // people:access with the User role.
                checkUserPermissionAndAccessFeature(context, "people:access", "User") {
                    // Reads the participant of the clicked row; a null id, as for a contribution
                    // with no participant, does nothing.
                    val participantId = cursor.getString(cursor.getColumnIndex("contribution_participantId"))

                    if (participantId != null) {
                        val ids = ArrayList<String>()
                        val names = ArrayList<String>()
                        // Fills ids and names from the contribution_participantId and
                        // participant_englishFullName columns of this cursor so the pager can page
                        // through the speakers.
                        DbHelper.getColumnArrayList2(cursor, "contribution_participantId", ids, "participant_englishFullName", names)
                        // The last argument tells the pager whether the host is a ToplinkActivity.
                        val fragment = ParticipantPagerDetailFragment.newInstance(participantId, "Session speakers", ids, names, activity is ToplinkActivity)
                        (activity as MainActivity?)?.showDetail(fragment, false)
                    }
                }
            }
        }
    }

    override fun getListCursor(args: Bundle?): Cursor {
        // Left joins keep contributions with no matching participant; followedParticipant_id is
        // null unless the participant is followed.
        val table = DbHelper.Tables
                .from("contribution", null)
                .leftJoin("participant")
                .on("participant_id", "contribution_participantId")
                .leftJoin("followedParticipant")
                .on("participant_id", "followedParticipant_id")
                .toString()
        val columns = arrayOf(
                "contribution._id",
                "contribution_participantId",
                "contribution_photoURL",
                "contribution_participantName",
                "contribution_organizationName",
                "contribution_position",
                "contribution_type",
                "followedParticipant_id",
                "participant_id",
                "participant_englishFullName"
        )
        contributors?.let { list ->
            return MatrixCursor(arrayOf("_id") + columns.drop(1)).apply {
                list.forEachIndexed { i, c -> addRow(arrayOf<Any?>(i, c.participantId, c.photoURL, c.participantName,
                        c.organizationName, c.position, c.type, null, c.participantId, c.participantName)) }
            }
        }
        val selection = "contribution_sessionId = ?"
        // The session id comes from the arguments set by the first newInstance.
        val selectionArgs = arrayOf(arguments?.getString(ARG_SESSION_ID))
        // Groups the rows by contribution type, then sorts by name within each type, ignoring
        // case.
        val orderBy = "contribution_type, participant_sortByName COLLATE NOCASE, participant_firstName COLLATE NOCASE"
        val cursor = DbProvider.instance.query(
                false, table, columns,
                selection, selectionArgs,
                null, null,
                orderBy, null
        )
        return cursor
    }

    /**
     * Left abstract so each user supplies onItemClick, as getCursorAdapter does here.
     */
    abstract class ContributionCursorAdapter(cursor: Cursor) : CursorAdapter<ContributionCursorAdapter.ViewHolder>(cursor, true) {
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var avatar: ImageView = itemView.findViewById<View>(R.id.participant_list_avatar) as ImageView
            var name: TextView = itemView.findViewById<View>(R.id.participant_list_name) as TextView
            var organization: TextView = itemView.findViewById<View>(R.id.participant_list_organization) as TextView
            var position: TextView = itemView.findViewById<View>(R.id.participant_list_position) as TextView
            var type: TextView = itemView.findViewById<View>(R.id.participant_list_contribution_type) as TextView
        }

        override fun getViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.participant_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            cursor?.let {
                // A position the cursor can't move to leaves the holder unchanged.
                if (!it.moveToPosition(position)) return

                it.apply {
                    val avatarUrl = getString(getColumnIndex("contribution_photoURL"))
                    // The same john_doe drawable is passed to loadImage for both fallback images.
                    ImageUtils.loadImage(holder.avatar, avatarUrl, R.drawable.john_doe, R.drawable.john_doe)

                    val name = getString(getColumnIndex("contribution_participantName"))
                    holder.name.text = name

                    val organizationName = getString(getColumnIndex("contribution_organizationName"))
                    holder.organization.text = organizationName

                    val position = getString(getColumnIndex("contribution_position"))
                    holder.position.text = position

                    // Display the type of contribution, if any
                    val contributionType = getString(getColumnIndex("contribution_type"))
                    // GONE rather than INVISIBLE, so rows without a type take no space for it.
                    if (contributionType != null) {
                        holder.type.text = contributionType
                        holder.type.visibility = View.VISIBLE
                    } else holder.type.visibility = View.GONE
                }
            }
        }
    }
}
