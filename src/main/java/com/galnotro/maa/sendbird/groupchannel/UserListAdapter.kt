/*
 * A RecyclerView adapter that lists channel users for a GroupChannelSettingsFragment; subclasses
 * decide what a row tap does through onUserCliked. The adapter keeps its own copy of the users:
 * setUserList replaces the list, and swipe removal deletes by position. Each row takes its name
 * and avatar from SBParticipantProvider by user ID, not from the User object. In a group channel,
 * rows also show blocked and admin markers and accept taps, and the admin state comes from the
 * fragment's isUserAdmin.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sendbird.android.Member
import com.sendbird.android.User
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.sendbird.utils.SBParticipantProvider

abstract class UserListAdapter(
        private val mContext: GroupChannelSettingsFragment,
        private val mIsGroupChannel: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The caller's list is copied in, so later changes to that list do not reach the adapter
     * without another setUserList.
     */
    private val mUsers = mutableListOf<User>()

    abstract fun onUserCliked(user: User)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_user, parent, false)
        return UserHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val rowHolder = holder as UserHolder
        // The holder is also passed to itself, and bind reads its view and profile image through
        // that argument.
        rowHolder.bind(mContext, rowHolder, mUsers[position])
    }

    override fun getItemCount(): Int {
        return mUsers.size
    }

    /**
     * Clearing before adding means the new list replaces the old one and does not append, and all
     * rows redraw.
     */
    fun setUserList(users: List<User>) {
        mUsers.clear()
        mUsers.addAll(users)
        notifyDataSetChanged()
    }

    /**
     * The data is unchanged, and redrawing makes bind ask the fragment again for admin status and
     * read the blocked state.
     */
    fun refreshUIForAdminPurposes(){
        notifyDataSetChanged()
    }

    /**
     * An out-of-range index, including a negative one, gives null instead of throwing.
     */
    fun getUserAtPosition(position: Int): User?{
        return try {
            mUsers[position]
        } catch (e: Exception){
            null
        }
    }

    /**
     * If removeAt throws, the list is unchanged and a full redraw keeps the rows matching it.
     */
    fun removeUserFromCurrentAdapterPositionWithSwipe(position: Int) {
        try {
            mUsers.apply {
                removeAt(position)
            }
            notifyItemRemoved(position)
        } catch (e: Exception) {
            notifyDataSetChanged()
        }
    }

    private inner class UserHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val nameText: TextView
        private val profileImage: ImageView
        private val blockedImage: ImageView
        private val relativeLayoutBlock: RelativeLayout
        private val textViewBlocked: TextView
        private val textViewAdmin: TextView

        init {
            nameText = view.findViewById(R.id.text_user_list_nickname)
            profileImage = view.findViewById(R.id.image_user_list_profile)
            blockedImage = view.findViewById(R.id.image_user_list_blocked)
            relativeLayoutBlock = view.findViewById(R.id.relative_layout_blocked_by_me)
            textViewBlocked = view.findViewById(R.id.text_view_blocked)
            textViewAdmin = view.findViewById(R.id.text_view_is_admin)
        }

        fun bind(context: GroupChannelSettingsFragment, holder: UserHolder, user: User) {
            // With no participant, the name is null and the avatar argument is the text "null",
            // because toString is called on a nullable value.
            val participant = SBParticipantProvider.getParticipant(user.userId)

            nameText.text = participant?.name
            ImageUtils.loadImage(holder.profileImage,
                participant?.avatarUrl.toString(),
                R.drawable.john_doe,
                R.drawable.john_doe,
                null)
            // mIsGroupChannel is fixed for the adapter, so every row takes the same branch, and
            // only group-channel rows get a click listener.
            if (mIsGroupChannel) {
                relativeLayoutBlock.visibility = View.VISIBLE
                holder.view.setOnClickListener { onUserCliked(user) }
                // The cast requires each user in a group-channel adapter to be a Member. The block
                // icon and its label are shown or hidden together.
                if ((user as Member).isBlockedByMe) {
                    blockedImage.visibility = View.VISIBLE
                    textViewBlocked.visibility = View.VISIBLE
                } else {
                    blockedImage.visibility = View.GONE
                    textViewBlocked.visibility = View.GONE
                }

                // Admin status is looked up in the fragment on every bind, so the label follows
                // changes after refreshUIForAdminPurposes.
                if(context.isUserAdmin(user.userId)) {
                    textViewAdmin.visibility = View.VISIBLE
                } else {
                    textViewAdmin.visibility = View.GONE
                }
            } else {
                // Outside a group channel, the block area and icon are hidden, and the admin and
                // blocked labels are left as they are.
                blockedImage.visibility = View.GONE
                relativeLayoutBlock.visibility = View.GONE
            }
        }

    }
}
