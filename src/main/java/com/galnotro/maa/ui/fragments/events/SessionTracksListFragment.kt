/*
 * Shows the tracks linked to one session as a vertical list, and opens a track-filtered programme
 * view when a row is tapped. newInstance stores the session id in the arguments, and
 * onActivityCreated sets up the header and layout manager before calling reload with those
 * arguments. getListCursor and getCursorAdapter are overrides that supply the joined track query
 * and the adapter that binds and handles its rows. Each row's image comes from the Toplink track
 * lookup, with a placeholder as fallback.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.IdNamePair
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.data.CursorAdapter
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.fragments.base.BaseListFragment

class SessionTracksListFragment : BaseListFragment() {

    /**
     * Left abstract so click handling can be supplied by the anonymous subclass built in
     * getCursorAdapter, the only concrete subclass here.
     */
    private abstract class SessionTracksCursorAdapter(cursor: Cursor) : CursorAdapter<SessionTracksCursorAdapter.TracksViewHolder>(cursor, true) {

        override fun getViewHolder(parent: ViewGroup, viewType: Int): TracksViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.track_list_item, parent, false)
            return TracksViewHolder(view)
        }

        override fun onBindViewHolder(holder: TracksViewHolder, position: Int) {
            cursor?.let {
                // If the cursor cannot reach this position, the holder is left untouched and keeps
                // whatever a recycled row last showed.
                if (it.moveToPosition(position)) {
                    val trackId = it.getString(it.getColumnIndex("track_id"))
                    holder.titleTV.text = it.getString(it.getColumnIndex("track_name"))

                    val trackToplink = Toplink.Tracks.get(trackId)
                    if (trackToplink != null) {
                        // The full photo is preferred, and the thumbnail is used only when
                        // photoUrl is null.
                        val imageUrl = trackToplink.photoUrl ?: trackToplink.thumbnailUrl
                        ImageUtils.loadImage(imageUrl, holder.image,
                                R.drawable.project_placeholder, R.drawable.project_placeholder)
                    } else {
                        // Holders are recycled, so the image must be reset here or a track with no
                        // Toplink entry would show the previous row's picture.
                        holder.image.setImageResource(R.drawable.project_placeholder)
                    }
                }
            }
        }

        class TracksViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleTV = itemView.findViewById<TextView>(R.id.title)
            val image = itemView.findViewById<ImageView>(us.zoom.androidlib.R.id.image)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_list_fragment_wrap_height, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.findViewById<TextView>(R.id.list_header)?.let{
            it.setText(R.string.tracks)
            it.visibility = View.VISIBLE
        }
        view?.findViewById<RecyclerView>(R.id.list)?.apply {
            this.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }

        reload(arguments)
    }

    override fun getListCursor(args: Bundle?): Cursor {
        // Inner join on track_id = sessionTrack_trackId, so only tracks with a sessionTrack row
        // appear, once per matching link row.
        val query: String = DbHelper.Tables.from("track", null)
                .join("sessionTrack").on("track_id", "sessionTrack_trackId")
                .toString()

        // The _id column is qualified with the track table so the projection names the track
        // table's own _id.
        val projection = arrayOf("track._id",
                "track_id",
                "track_name",
                "track_description")

        // The session id is read from the fragment's arguments and bound as the single selection
        // argument.
        return DbProvider.getInstance().query(false, query, projection,
                "sessionTrack_sessionId = ?",
                arrayOf(arguments?.getString(ARG_SESSION_ID)), null, null, null, null)
    }

    override fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*> {
        return object: SessionTracksCursorAdapter(cursor) {
            override fun onItemClick(cursor: Cursor) {
                // Taps do nothing unless the host is an EventsActivity, since showDetail is called
                // on that type.
                activity.let{
                    if(it is EventsActivity) {
                        val id = cursor.getString(cursor.getColumnIndex("track_id"))
                        val name = cursor.getString(cursor.getColumnIndex("track_name"))

                        // The tapped track's id and name are parcelled under FILTER_TRACK so the
                        // new ProgrammeFragment receives them as its track filter.
                        val filList =  IdNamePair(id, name)
                        val bundle = Bundle()
                        bundle.putParcelable(BaseProgrammeFragment.FILTER_TRACK, filList)

                        val fragment = ProgrammeFragment.newInstance(bundle)
                        it.showDetail(fragment, false)
                    }
                }
            }
        }
    }

    override fun shouldDisplayListHeader(): Boolean {
        return true
    }

    companion object {
        private val CLASS = SessionTracksListFragment::class.java.name
        /**
         * The key is prefixed with the class name so it cannot clash with other argument keys in
         * the same Bundle.
         */
        private val ARG_SESSION_ID = "$CLASS.sessionId"

        val TAG = "$CLASS.SessionTracks"

        /**
         * Use this rather than the constructor, since getListCursor reads the session id from the
         * arguments set here.
         */
        fun newInstance(sessionId: String): SessionTracksListFragment {
            val fragment = SessionTracksListFragment()
            val args = Bundle()
            args.putString(ARG_SESSION_ID, sessionId)
            fragment.arguments = args

            return fragment
        }
    }
}
