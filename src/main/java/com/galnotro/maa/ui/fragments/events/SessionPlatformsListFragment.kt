/*
 * Shows the platforms linked to one session as a vertical list under a "platforms" header, and
 * opens a platform's related sessions when a row is tapped. newInstance stores the session id in
 * the fragment arguments, and onViewCreated sets up the header and list before calling reload with
 * those arguments. getListCursor joins platform to platformSession and filters on the stored
 * session id. getCursorAdapter wraps the resulting cursor in an adapter that shows each row's
 * short name and passes clicks on to EventsActivity.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.data.CursorAdapter
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.fragments.base.BaseListFragment

class SessionPlatformsListFragment : BaseListFragment() {
    companion object {
        private val CLASS: String = SessionPlatformsListFragment::class.java.name
        private val ARG_SESSION_ID: String = "$CLASS.sessionId"
        val TAG: String = "$CLASS.SessionPlatforms"

        /**
         * A null sessionId is stored as is, and getListCursor later reads it back unchanged as its
         * only selection argument.
         */
        fun newInstance(sessionId: String?): SessionPlatformsListFragment {
            val fragment = SessionPlatformsListFragment()
            val args = Bundle()
            args.putString(ARG_SESSION_ID, sessionId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun shouldDisplayListHeader(): Boolean {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.base_list_fragment_wrap_height, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both lookups are null-safe, so a layout without these ids simply skips that part of the
        // setup.
        val header = view.findViewById<TextView>(R.id.list_header)
        header?.run {
            setText(R.string.platforms)
            visibility = View.VISIBLE
        }

        val list = view.findViewById<RecyclerView>(R.id.list)
        list?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // Passes the fragment's own arguments, which hold the session id set by newInstance.
        reload(arguments)
    }

    override fun getListCursor(args: Bundle?): Cursor {
        // Builds the table expression joining platform to platformSession, matching platform_id to
        // platformSession_platformId, so each link row for the session yields one platform row.
        val tables = DbHelper.Tables.from("platform", null)
            .join("platformSession")
            .on(
                "platform_id",
                "platformSession_platformId"
            )
            .toString()

        // Only _id carries an explicit table name; the other columns already carry the platform_
        // prefix.
        val projection = arrayOf(
            "platform._id",
            "platform_id",
            "platform_shortName",
            "platform_name",
        )

        val selection = "platformSession_sessionId = ?"
        // The id comes from the fragment's arguments, not from the args parameter, so the bundle
        // passed to this method does not change the filter.
        val selectionArgs = arrayOf(arguments?.getString(ARG_SESSION_ID))

        // The four trailing nulls leave the remaining query options unset.
        return DbProvider.getInstance().query(
            false,
            tables,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            null,
            null
        )
    }

    override fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*> {
        // Supplies the click handling that the abstract adapter leaves open.
        return object : SessionPlatformsCursorAdapter(cursor) {
            override fun onItemClick(cursor: Cursor) {
                // Clicks do nothing unless the host activity is an EventsActivity.
                if (activity is EventsActivity) {
                    val id = cursor.getString(
                        cursor.getColumnIndex(
                            "platform_id"
                        )
                    )
                    if (id != null) {
                        // The short name is preferred as the title, with the full name as
                        // fallback. For example, shortName null and name "X" gives "X". If both
                        // are null, nothing opens.
                        val title = cursor.getString(cursor.getColumnIndex(
                            "platform_shortName"
                        )) ?: cursor.getString(cursor.getColumnIndex(
                            "platform_name"))

                        if (title != null) {
                            val fragment = PlatformRelatedSessionsFragment.newInstance(id, title)
                            (activity as EventsActivity).showDetail(fragment, false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Abstract because onItemClick must come from a subclass, as in getCursorAdapter.
     */
    private abstract class SessionPlatformsCursorAdapter(
        cursor: Cursor
    ) : CursorAdapter<SessionPlatformsCursorAdapter.PlatformViewHolder>(cursor, true) {

        override fun getViewHolder(parent: ViewGroup, viewType: Int): PlatformViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.session_platform_list_item, parent, false)
            return PlatformViewHolder(v)
        }

        override fun onBindViewHolder(holder: PlatformViewHolder, position: Int) {
            // A local copy of the cursor property lets the compiler smart-cast it after the null
            // and position check.
            val cursor = cursor
            // If the cursor is null or cannot reach the position, the holder is not rebound and
            // keeps whatever text it showed before.
            if (cursor?.moveToPosition(position) == true) {
                // Only the short name is shown here, even though the click title falls back to the
                // full name, so a row with a null short name shows blank text.
                holder.textView.text = cursor.getString(cursor.getColumnIndex("platform_shortName"))
            }
        }

        class PlatformViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.text)
        }
    }
}
