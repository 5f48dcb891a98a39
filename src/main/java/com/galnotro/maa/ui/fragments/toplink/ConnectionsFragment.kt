/*
 * Shows two horizontal rows of avatars, one for people who follow the user and one for people the
 * user follows, each filled from a Cursor delivered by a view model. onViewCreated sets up each
 * RecyclerView, registers an observer tied to the view lifecycle, and then asks the view model to
 * load. Each cursor delivery shows or hides its section, writes the row count into the "see more"
 * label, and either creates the adapter on the first delivery or swaps the new cursor into the
 * existing one. Tapping an avatar builds a Toplink.Member from the tapped row inside a
 * "people:access" permission check and opens MemberDetailFragment through MainActivity.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.get
import com.galnotro.maa.data.CursorAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

class ConnectionsFragment : Fragment() {

    /**
     * Shared base for both rows: it inflates the large avatar layout and holds the view holder. It
     * stays abstract, and each row supplies its own binding and an anonymous subclass for item
     * clicks.
     */
    abstract inner class PeopleCursorAdapter(cursor: Cursor?): CursorAdapter<PeopleCursorAdapter.ViewHolder>(cursor, true) {

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            /**
             * Views are looked up once per inflated item and reused on every rebind.
             */
            var avatar: ShapeableImageView = itemView.findViewById(R.id.avatar)
            var name: TextView = itemView.findViewById(R.id.name)
        }

        override fun getViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // attachToRoot is false because the RecyclerView attaches the item view itself.
            return ViewHolder(inflater.inflate(R.layout.people_avatar_large, parent, false))
        }
    }

    abstract inner class FollowerCursorAdapter(cursor: Cursor?): PeopleCursorAdapter(cursor) {

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Nothing is bound until a cursor exists, and a position that moveToPosition rejects
            // leaves the holder as it was.
            val cursor = this.cursor ?: return
            if (cursor.moveToPosition(position)) {
                val followerThumbUrl = get(cursor, "followerParticipant_thumbnailUrl")
                ImageUtils.loadImage(holder.avatar, followerThumbUrl,
                    R.drawable.john_doe, R.drawable.john_doe, null, 0f, null)

                val followerFullName =
                    get(cursor, "followerParticipant_fullName")
                holder.name.text = followerFullName
            }
        }
    }

    abstract inner class FollowedCursorAdapter(cursor: Cursor?): PeopleCursorAdapter(cursor) {

        /**
         * Same binding as the follower row, but it reads the followedParticipant_ columns.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val cursor = this.cursor ?: return
            if (cursor.moveToPosition(position)) {
                val followerThumbUrl = get(cursor, "followedParticipant_thumbnailUrl")
                ImageUtils.loadImage(holder.avatar, followerThumbUrl,
                    R.drawable.john_doe, R.drawable.john_doe, null, 0f, null)

                val followedFullName =
                    get(cursor, "followedParticipant_fullName")
                holder.name.text = followedFullName
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.connections, container, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        // Followers

        val viewModel = ViewModelProvider(this).get(PeopleViewModel::class.java)

        val followers = v.findViewById<RecyclerView>(R.id.connections_followers)
        // Horizontal and not reversed, so row 0 of the cursor is the leftmost avatar.
        followers?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // is not stacked again when the view is recreated.
        viewModel.observeFollowers(viewLifecycleOwner) { cursor ->
            v.findViewById<View>(R.id.followers_container)?.visibility = View.VISIBLE
            // A null, closed or empty cursor hides the whole followers section. For example, 12
            // rows show the section with the label "12 > ".
            if (cursor != null && !cursor.isClosed && cursor.count > 0) {
                followers?.visibility = View.VISIBLE
                v.findViewById<TextView>(R.id.followers_see_more)?.text = "${cursor.count} > "
                // The listener is set again on every delivery, which replaces the previous one
                // rather than adding to it.
                v.findViewById<View>(R.id.followers_header)?.setOnClickListener {
                    (activity as MainActivity?)?.showDetail(PeopleListFragment.FollowersListFragment(), false)
                }
            } else {
                v.findViewById<View>(R.id.followers_container)?.visibility = View.GONE
            }
            // The adapter is created only on the first delivery. Later deliveries reuse it through
            // swapCursor, so the RecyclerView keeps its adapter instead of being reset.
            val adapter = followers?.adapter as CursorAdapter<*>?
            if (adapter == null) {
                followers?.adapter = object : FollowerCursorAdapter(cursor) {
                    override fun onItemClick(cursor: Cursor) {
                        // The member detail is built inside the block passed with the
                        // "people:access" feature and the "User" argument.
                        checkUserPermissionAndAccessFeature(activity, "people:access", "User") {
                            // Every field comes from the cursor handed to onItemClick, using the
                            // same followerParticipant_ prefix as the binding above.
                            val member = Toplink.Member()
                            member.id = get(cursor, "followerParticipant_id")
                            member.photo_url =
                                get(cursor, "followerParticipant_thumbnailUrl")
                            member.full_name =
                                get(cursor, "followerParticipant_fullName")
                            member.position =
                                get(cursor, "followerParticipant_positionTitle")
                            member.organizationName =
                                get(cursor, "followerParticipant_organizationName")

                            (activity as MainActivity?)?.showDetail(
                                MemberDetailFragment.newInstance(member), false)
                        }
                    }
                }
            } else {
                adapter.swapCursor(cursor)
            }
        }

        // Called after observe, so the first result posted by this load reaches the observer
        // registered above.
        viewModel.loadFollowers()

        // Followed

        val followed = v.findViewById<RecyclerView>(R.id.connections_followed)
        // Same horizontal row set-up as the followers list.
        followed?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        viewModel.observeFollowed(viewLifecycleOwner) { cursor ->
            if (cursor != null && !cursor.isClosed && cursor.count > 0) {
                v.findViewById<View>(R.id.followed_container)?.visibility = View.VISIBLE
                v.findViewById<TextView>(R.id.followed_see_more)?.text = "${cursor.count} > "
                v.findViewById<View>(R.id.followed_header)?.setOnClickListener {
                    (activity as MainActivity?)?.showDetail(PeopleListFragment.FollowedListFragment(), false)
                }
            } else {
                v.findViewById<View>(R.id.followed_container)?.visibility = View.GONE
            }
            val adapter = followed?.adapter as CursorAdapter<*>?
            if (adapter == null) {
                // Mirrors the follower adapter, but reads the followedParticipant_ columns for
                // both the binding and the Member fields.
                followed?.adapter = object : FollowedCursorAdapter(cursor) {
                    override fun onItemClick(cursor: Cursor) {
                        checkUserPermissionAndAccessFeature(activity, "people:access", "User") {
                            val member = Toplink.Member()
                            member.id = get(cursor, "followedParticipant_id")
                            member.photo_url =
                                get(cursor, "followedParticipant_thumbnailUrl")
                            member.full_name =
                                get(cursor, "followedParticipant_fullName")
                            member.position =
                                get(cursor, "followedParticipant_positionTitle")
                            member.organizationName =
                                get(cursor, "followedParticipant_organizationName")

                            (activity as MainActivity?)?.showDetail(
                                MemberDetailFragment.newInstance(member), false)
                        }
                    }
                }
            } else {
                adapter.swapCursor(cursor)
            }
        }

        // Started after the followers load has been requested.
        viewModel.loadFollowed()
    }
}
