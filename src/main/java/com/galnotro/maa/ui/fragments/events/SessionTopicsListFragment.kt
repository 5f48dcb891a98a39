/*
 * Shows the topics linked to one session as a horizontal list under a visible header, reading rows
 * from the local database. newInstance stores the session id in the fragment arguments.
 * getListCursor uses that id to select topic rows, and getCursorAdapter wraps the resulting cursor
 * in an adapter that binds topic names. Tapping a row opens that topic's details, but only for a
 * signed-in user whose id is not "guest".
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
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseListFragment
import com.galnotro.maa.ui.fragments.toplink.TopicDetailsFragment

class SessionTopicsListFragment : BaseListFragment() {

    companion object {
        private val CLASS = SessionTopicsListFragment::class.java.name
        /**
         * The key is prefixed with the class name, so it stays distinct from bundle keys built by
         * other classes.
         */
        val ARG_SESSION_ID = "$CLASS.sessionId"

        val TAG = CLASS + ".childDetailTag"

        fun newInstance(sessionId: String?): SessionTopicsListFragment {
            val fragment = SessionTopicsListFragment()
            val args = Bundle()
            args.putString(ARG_SESSION_ID, sessionId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_list_fragment_wrap_height, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listHeader = view.findViewById<TextView>(R.id.list_header)
        // A layout without a list_header view is tolerated, because of the safe call.
        listHeader?.run {
            setText(R.string.category_insight_areas)
            visibility = View.VISIBLE
        }

        val list = view.findViewById<RecyclerView>(R.id.list)
        // The list scrolls horizontally and in normal, non-reversed order.
        list?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        reload(arguments)
    }

    override fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*> {
        return object : SessionTopicsCursorAdapter(cursor) {
            override fun onItemClick(cursor: Cursor) {
                // Both column names are in the projection built by getListCursor. A name missing
                // from it would make getColumnIndex return -1.
                val topicId = cursor.getString(cursor.getColumnIndex("topic_id"))
                val topicName = cursor.getString(cursor.getColumnIndex("topic_name"))

                val currentUser = User.getCurrent()
                currentUser?.run {
                    // The click is ignored when there is no current user, or when the user's id is
                    // null, empty or "guest". In those cases no detail fragment is created.
                    if (id != null && id!!.isNotEmpty() && id != "guest") {
                        val topicFragment = TopicDetailsFragment.newInstance(topicId, topicName, null, false)
                        (activity as MainActivity?)?.showDetail(topicFragment, false)
                    }
                }
            }
        }
    }

    override fun getListCursor(args: Bundle?): Cursor {
        val tables = DbHelper.Tables.from("topic", null).toString()
        // _id is qualified with the table name, while the other two columns are unqualified.
        val projection = arrayOf("topic._id", "topic_id", "topic_name")

        val selection = "topic_sessionId = ?"
        // The session id is read from the fragment's own arguments, not from the args parameter.
        val selectionArgs = arrayOf(arguments?.getString(ARG_SESSION_ID))

        return DbProvider.getInstance().query(false, tables, projection, selection, selectionArgs,
                null, null, null, null)
    }

    override fun shouldDisplayListHeader(): Boolean {
        return true
    }

    /**
     * Abstract so that each user of the adapter supplies onItemClick, as getCursorAdapter does
     * with an anonymous subclass.
     */
    abstract class SessionTopicsCursorAdapter(cursor: Cursor) :
        CursorAdapter<SessionTopicsCursorAdapter.TopicsViewHolder>(cursor, true) {

        override fun getViewHolder(parent: ViewGroup, viewType: Int): TopicsViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.article_topic, parent, false)
            return TopicsViewHolder(v)
        }

        override fun onBindViewHolder(holder: TopicsViewHolder, position: Int) {
            val cursor = this.cursor
            // When there is no cursor or the position cannot be reached, binding stops and the
            // holder keeps whatever text it showed before.
            if (cursor == null || !cursor.moveToPosition(position)) {
                return
            }

            val itemText = cursor.getString(cursor.getColumnIndex("topic_name"))
            holder.textView.text = itemText
        }

        class TopicsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The text view is looked up once per holder and reused on every bind.
             */
            val textView: TextView = itemView.findViewById(R.id.text)
        }
    }
}
