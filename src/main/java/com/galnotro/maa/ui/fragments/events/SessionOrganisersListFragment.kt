package com.galnotro.maa.ui.fragments.events

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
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
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseListFragment

class SessionOrganisersListFragment : BaseListFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_list_fragment_wrap_height, container, false)
    }

    /**
     * Ran when the List Fragment's view is created. We need to customize it
     * with a header title.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listHeader = view.findViewById<TextView>(R.id.list_header)
        // With the safe call, the header text is set only when the inflated layout contains
        // list_header.
        listHeader?.setText(R.string.organizations)

        // Reload Cursor data for the list.
        reload(null)
    }

    /**
     * @return Cursor for the List Fragment.
     */
    override fun getListCursor(args: Bundle?): Cursor {
        // Organisers reach the session through organiserSession. Organization is joined on the
        // organiser's own id, so organization_id and organization_name are null when no
        // organization row matches. Because the filter is on organiserSession_sessionId,
        // organisers not linked to this session are dropped. _id is named with its table so it is
        // read from organiser.
        return DbProvider.getInstance().query(
            false,
            DbHelper.Tables.from("organiser", null)
                .leftJoin("organiserSession")
                .on("organiser_id", "organiserSession_organiserId")
                .leftJoin("session")
                .on("organiserSession_sessionId", "session_id")
                .leftJoin("organization")
                .on("organiser_id", "organization_id")
                .toString(),
            arrayOf(
                "organiser._id",
                "organiser_id",
                "organiser_name",
                "organiser_photoUrl",
                "organiser_thumbnailUrl",
                "organiser_type",

                "organization_id",
                "organization_name"
            ),
            "organiserSession_sessionId = ?",
            arrayOf(arguments?.getString(ARG_SESSION_ID)),
            null,
            null,
            null,
            null
        )
    }

    /**
     * @return CursorAdapter for the List Fragment.
     */
    override fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*> {
        return object : SessionOrganisersCursorAdapter(cursor) {
            override fun onItemClick(cursor: Cursor) {
                checkUserPermissionAndAccessFeature(
                    activity as Context,
                    "organizations:access",
                    "Organisation") {
                    val type = cursor.getString(cursor.getColumnIndex("organiser_type"))
                    val id = cursor.getString(cursor.getColumnIndex("organization_id"))
                    val name = cursor.getString(cursor.getColumnIndex("organization_name"))

                    // Only organization-type rows open a detail. organization_id is null when the
                    // left join found no organization, so such rows do nothing on click even if
                    // their type matches.
                    if (TextUtils.equals(type, ORGANIZER_TYPE_ORGANIZATION) && id != null) {
                        val detailFragment = OrganizationDetailFragment.newInstance(context, id, name)
                        (activity as MainActivity?)?.showDetail(detailFragment, false)
                    }
                }
            }
        }
    }

    /**
     * @return Boolean flag determining if we should show a header on the list.
     */
    override fun shouldDisplayListHeader(): Boolean {
        return true
    }

    /**
     * Cursor Adapter used on our List Fragment.
     */
    abstract class SessionOrganisersCursorAdapter(cursor: Cursor) :
        CursorAdapter<SessionOrganisersCursorAdapter.ViewHolder>(cursor, true) {

        /**
         * Called by RecyclerView to display the data at the specified position.
         * Parameters:
         *  holder The ViewHolder which should be updated to represent the contents of the item at the given position in the data set.
         *  position The position of the item within the adapter's data set.
         */
        override fun onBindViewHolder(holder: SessionOrganisersCursorAdapter.ViewHolder, position: Int) {
            // Copied to a local val so the null check can smart-cast it.
            val cursor = cursor
            if (cursor != null) {
                // All rows share one cursor, so it must be moved to this position before any
                // column is read.
                cursor.moveToPosition(position)
                val avatar = cursor.getString(cursor.getColumnIndex("organiser_photoUrl"))
                val type = cursor.getString(cursor.getColumnIndex("organiser_type"))
                // Any type other than "Organization", including null, gets the community
                // placeholder. The photo URL is loaded either way.
                if (TextUtils.equals(type, ORGANIZER_TYPE_ORGANIZATION)) {
                    ImageUtils.loadImage(
                        holder.avatar,
                        avatar,
                        defaultDrawable = R.drawable.organization_placeholder
                    )
                } else {
                    ImageUtils.loadImage(
                        holder.avatar,
                        avatar,
                        defaultDrawable = R.drawable.community_placeholder
                    )
                }
                holder.name.text = cursor.getString(cursor.getColumnIndex("organiser_name"))
            }
        }

        /**
         * Called by RecyclerView when it needs a new ViewHolder of the given type to represent an item.
         * Parameters:
         *  parent The ViewGroup into which the new View will be added after it is bound to an adapter position.
         *  viewType The view type of the new View.
         */
        override fun getViewHolder(parent: ViewGroup, viewType: Int): SessionOrganisersCursorAdapter.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.organiser_list_item, parent, false)
            return ViewHolder(view)
        }

        /**
         * Looks up the row views once, when the holder is created, instead of on every bind.
         */
        class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            var avatar: ImageView = itemView.findViewById(R.id.organiser_list_avatar)
            var name: TextView = itemView.findViewById(R.id.organiser_list_name)
        }
    }

    companion object {
        private val CLASS = SessionOrganisersListFragment::class.java.name
        private const val ORGANIZER_TYPE_ORGANIZATION = "Organization"
        /**
         * Keys are prefixed with the class name so they don't clash with other entries in the same
         * Bundle.
         */
        val ARG_SESSION_ID = "$CLASS.sessionId"
        val TAG = "$CLASS.childDetailTag"

        /**
         * @param sessionId session id
         * @return new instance of the fragment
         */
        fun newInstance(
            sessionId: String?
        ): SessionOrganisersListFragment {
            val fragment = SessionOrganisersListFragment()
            val args = Bundle()
            // A null sessionId is stored as it is and becomes the query's only selection argument.
            args.putString(ARG_SESSION_ID, sessionId)
            fragment.arguments = args
            return fragment
        }
    }

}
