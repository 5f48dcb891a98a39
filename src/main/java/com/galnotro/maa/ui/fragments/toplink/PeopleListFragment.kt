/*
 * Shows a vertical list of people, backed by cursors that ConnectionsViewModel delivers: either
 * the people the user follows or the people who follow the user. The base fragment inflates the
 * layout, gets the view model and sets a linear layout manager. Each nested subclass then sets the
 * toolbar title, observes its cursor and asks the view model to load it. The first cursor creates
 * an adapter and later cursors are swapped into that same adapter. Tapping a row passes a
 * permission check, builds a member from that row's columns and opens its detail screen; the two
 * adapters differ only in the column prefix they read.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.get
import com.galnotro.maa.data.CursorAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

open class PeopleListFragment : Fragment() {
    /**
     * Set in onViewCreated, so subclasses may use it only after calling super.onViewCreated.
     */
    protected var mViewModel: ConnectionsViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.people_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The provider is scoped to this fragment, so each fragment instance has its own view
        // model, and it outlives configuration changes.
        mViewModel = ViewModelProvider(this).get(ConnectionsViewModel::class.java)
        // If the layout has no list view, no layout manager is set, and the subclasses' list
        // lookups then also give null.
        view.findViewById<RecyclerView>(R.id.list)?.run {
            layoutManager = LinearLayoutManager(this@PeopleListFragment.context)
        }
    }

    class FollowedListFragment : PeopleListFragment() {
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            view.findViewById<Toolbar>(R.id.main_toolbar)?.title = "People you follow"
            val list = view.findViewById<RecyclerView>(R.id.list)
            mViewModel?.observeFollowed(viewLifecycleOwner) {
                // On the first cursor the list has no adapter yet, so this is null and an adapter
                // is created; on later cursors the existing one is reused.
                val adapter = list?.adapter as CursorAdapter<*>?
                if (adapter == null) {
                    list?.adapter = object : FollowedCursorAdapter(it) {
                        override fun onItemClick(cursor: Cursor) {
                            // The member is built and the detail screen shown only inside the
                            // action for a granted "people:access" permission.
                            checkUserPermissionAndAccessFeature(
                                context,
                                permissionToCheck = "people:access",
                                trackerValue = "Participants",
                                actionOnPermissionGranted = {
                                    var member = Toplink.Member().apply {
                                        // Column names here must match the "followedParticipant_"
                                        // columns that FollowedCursorAdapter binds, or the detail
                                        // screen gets other values than the row showed.
                                        id = cursor["followedParticipant_id"]
                                        photo_url =
                                            cursor["followedParticipant_thumbnailUrl"]
                                        full_name =
                                            cursor["followedParticipant_fullName"]
                                        position =
                                            cursor["followedParticipant_positionTitle"]
                                        organizationName =
                                            cursor["followedParticipant_organizationName"]
                                    }
                                    var memberFragment = MemberDetailFragment.newInstance(
                                        member = member
                                    )
                                    (activity as MainActivity?)?.showDetail(
                                        memberFragment, false
                                    )
                                }
                            )

                        }
                    }
                } else {
                    // Swapping keeps the same adapter instance and gives it the new cursor.
                    adapter.swapCursor(it)
                }
            }
            mViewModel?.loadFollowed()
        }
    }

    class FollowersListFragment : PeopleListFragment() {
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            view.findViewById<Toolbar>(R.id.main_toolbar)?.title = "Followers"
            val list = view.findViewById<RecyclerView>(R.id.list)
            mViewModel?.observeFollowers(viewLifecycleOwner) {
                // Same create-once, then swap, flow as the followed list, fed by the followers
                // cursor.
                val adapter = list?.adapter as CursorAdapter<*>?
                if (adapter == null) {
                    list?.adapter = object : FollowersCursorAdapter(it) {
                        override fun onItemClick(cursor: Cursor) {
                            checkUserPermissionAndAccessFeature(
                                context,
                                permissionToCheck = "people:access",
                                trackerValue = "Participants",
                                actionOnPermissionGranted = {
                                    var member = Toplink.Member().apply {
                                        // Reads the "followerParticipant_" columns, matching what
                                        // FollowersCursorAdapter binds.
                                        id = cursor["followerParticipant_id"]
                                        photo_url =
                                            cursor["followerParticipant_thumbnailUrl"]
                                        full_name =
                                            cursor["followerParticipant_fullName"]
                                        position =
                                            cursor["followerParticipant_positionTitle"]
                                        organizationName =
                                            cursor["followerParticipant_organizationName"]
                                    }
                                    var memberFragment = MemberDetailFragment.newInstance(
                                        member = member
                                    )

                                    (activity as MainActivity?)?.showDetail(
                                        memberFragment, false
                                    )
                                }
                            )
                        }
                    }
                } else {
                    adapter.swapCursor(it)
                }
            }
            mViewModel?.loadFollowers()
        }
    }

    /**
     * Holds the shared row layout and view holder; subclasses supply only onBindViewHolder,
     * choosing which column prefix to read.
     */
    abstract class PeopleCursorAdapter(cursor: Cursor?) :
        CursorAdapter<PeopleCursorAdapter.ViewHolder>(cursor, true) {
        /**
         * Looks up the avatar and three text views once per row view, so binding does not search
         * the view tree again.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var avatar: ImageView = itemView.findViewById(R.id.participant_list_avatar)
            var name: TextView = itemView.findViewById(R.id.participant_list_name)
            var position: TextView = itemView.findViewById(R.id.participant_list_position)
            var organization: TextView = itemView.findViewById(R.id.participant_list_organization)
        }

        /**
         * Every row uses member_list_item whatever the viewType, with parent given for layout
         * params but not attached.
         */
        override fun getViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.member_list_item, parent, false)
            return ViewHolder(v)
        }
    }

    abstract class FollowersCursorAdapter(cursor: Cursor?) :
        PeopleCursorAdapter(cursor) {
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // With a null cursor the holder is left as it was, so a recycled row keeps its old
            // content.
            cursor?.run {
                // The cursor is moved to the adapter position before each get, because get reads
                // from the current row.
                moveToPosition(position)
                // URLから画像を取得し、表示
                val photoUrl = get("followerParticipant_thumbnailUrl")
                // The same fallback drawable is passed for both drawable arguments.
                ImageUtils.loadImage(
                    holder.avatar,
                    photoUrl,
                    R.drawable.john_doe,
                    R.drawable.john_doe
                )

                holder.name.text = get("followerParticipant_fullName")
                holder.position.text = get("followerParticipant_positionTitle")
                holder.organization.text =
                    get("followerParticipant_organizationName")
            }
        }
    }

    abstract class FollowedCursorAdapter(cursor: Cursor?) :
        PeopleCursorAdapter(cursor) {
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            cursor?.run {
                // Same binding as the followers adapter, but from the "followedParticipant_"
                // columns.
                moveToPosition(position)
                // URLから画像を取得し、表示
                val photoUrl = get("followedParticipant_thumbnailUrl")
                ImageUtils.loadImage(
                    holder.avatar,
                    photoUrl,
                    R.drawable.john_doe,
                    R.drawable.john_doe
                )

                holder.name.text = get("followedParticipant_fullName")
                holder.position.text = get("followedParticipant_positionTitle")
                holder.organization.text =
                    get("followedParticipant_organizationName")
            }
        }
    }

    companion object {
        /**
         * Returns the base class, which sets no title, observes nothing and triggers no load.
         */
        fun newInstance() = PeopleListFragment()
    }
}
