/*
 * Keeps an in-memory list of group channels and the RecyclerView showing them in step.
 * clearChannelList, insertChannels, updateChannels, moveChannels and removeChannels each change
 * mChannelList and send the matching notify call at the same index, so changes must go through
 * them for rows and positions to agree. Update, move and remove find channels by url. Insert and
 * move place a channel through findIndexOfChannel, which keeps the list newest first under the
 * order passed in. ChannelHolder draws each row and passes taps to the click and long-click
 * listeners set on the adapter.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelListQuery
import com.sendbird.android.SendBird
import com.sendbird.android.UserMessage
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.sendbird.utils.SBParticipantProvider
import com.galnotro.maa.sendbird.utils.SendbirdDateUtils
import com.galnotro.maa.sendbird.utils.TextUtils

/**
 * The inbox rows: one per channel with its title, the other member's picture, the last message, its
 * time and the unread count. The list follows the channel collection's events; the query order
 * decides where inserted and moved channels go.
 */
class GroupChannelListAdapter(private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(channel: GroupChannel)
    }

    interface OnItemLongClickListener {
        fun onItemLongClick(channel: GroupChannel)
    }

    /**
     * Backing list in display order. Each change below is followed by a notify call at the index
     * it touched.
     */
    private val mChannelList = ArrayList<GroupChannel>()
    private var mItemClickListener: OnItemClickListener? = null
    private var mItemLongClickListener: OnItemLongClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mItemClickListener = listener
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener) {
        mItemLongClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_group_channel, parent, false)
        return ChannelHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ChannelHolder).bind(mChannelList[position])
    }

    override fun getItemCount(): Int = mChannelList.size

    fun clearChannelList() {
        mChannelList.clear()
        notifyDataSetChanged()
    }

    fun insertChannels(channels: List<GroupChannel>, order: GroupChannelListQuery.Order) {
        for (channel in channels) {
            // No url lookup happens here, so a channel inserted twice shows as two rows. Each
            // index is computed after the earlier inserts of the same batch, which makes the
            // per-item notify correct.
            val index = findIndexOfChannel(channel, order)
            mChannelList.add(index, channel)
            notifyItemInserted(index)
        }
    }

    fun updateChannels(channels: List<GroupChannel>) {
        for (channel in channels) {
            // A channel that is not in the list is ignored rather than added.
            val index = mChannelList.indexOfFirst { it.url == channel.url }
            if (index != -1) {
                mChannelList[index] = channel
                notifyItemChanged(index)
            }
        }
    }

    fun moveChannels(channels: List<GroupChannel>, order: GroupChannelListQuery.Order) {
        for (channel in channels) {
            val oldIndex = mChannelList.indexOfFirst { it.url == channel.url }
            if (oldIndex != -1) {
                // Removing first means the new position is computed among the other channels only.
                // Example: with [A 300, B 200, C 100], C gets a message at 400, so it is removed
                // from 2 and reinserted at 0, giving notifyItemMoved(2, 0).
                mChannelList.removeAt(oldIndex)
                val newIndex = findIndexOfChannel(channel, order)
                mChannelList.add(newIndex, channel)
                notifyItemMoved(oldIndex, newIndex)
                // The move only relocates the row; this call rebinds it so its new last message,
                // time and unread count show.
                notifyItemChanged(newIndex)
            }
        }
    }

    fun removeChannels(channels: List<GroupChannel>) {
        for (channel in channels) {
            val index = mChannelList.indexOfFirst { it.url == channel.url }
            if (index != -1) {
                mChannelList.removeAt(index)
                notifyItemRemoved(index)
            }
        }
    }

    /**
     * Newest first: by channel creation for a chronological query, otherwise by the time of the
     * last message (a channel without messages counts from its creation).
     */
    private fun findIndexOfChannel(channel: GroupChannel, order: GroupChannelListQuery.Order): Int {
        val key = sortTime(channel, order)
        // Takes the first channel strictly older than the key, so ties go after the channels
        // already there. Example: keys [500, 300, 300, 100] and a new key of 300 give index 3. If
        // no channel is older, the channel goes at the end.
        val index = mChannelList.indexOfFirst { sortTime(it, order) < key }
        return if (index == -1) mChannelList.size else index
    }

    private fun sortTime(channel: GroupChannel, order: GroupChannelListQuery.Order): Long =
        if (order == GroupChannelListQuery.Order.CHRONOLOGICAL) channel.createdAt
        else channel.lastMessage?.createdAt ?: channel.createdAt

    private inner class ChannelHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val topicText: TextView = view.findViewById(R.id.text_group_channel_list_topic)
        private val lastMessageText: TextView = view.findViewById(R.id.text_group_channel_list_message)
        private val dateText: TextView = view.findViewById(R.id.text_group_channel_list_date)
        private val unreadCountText: TextView = view.findViewById(R.id.text_group_channel_list_unread_count)
        private val memberCountText: TextView = view.findViewById(R.id.text_group_channel_list_member_count)
        private val coverImage: ImageView = view.findViewById(R.id.image_group_channel_list_cover)

        fun bind(channel: GroupChannel) {
            // A null or empty name falls back to a title built from the other members.
            topicText.text = if (channel.name.isNullOrEmpty()) TextUtils.getGroupChannelTitle(channel) else channel.name

            val unreadCount = channel.unreadMessageCount
            // INVISIBLE keeps the badge's space in the layout. Counts above 99 are capped, so 150
            // shows as "99+".
            unreadCountText.visibility = if (unreadCount > 0) View.VISIBLE else View.INVISIBLE
            unreadCountText.text = if (unreadCount > 99) "99+" else unreadCount.toString()

            // The member count shows for groups only; a one-to-one chat shows the other person.
            val memberCount = channel.memberCount
            // Unlike the unread badge, a hidden member count takes no space.
            memberCountText.visibility = if (memberCount > 2) View.VISIBLE else View.GONE
            memberCountText.text = memberCount.toString()

            val myUserId = SendBird.getCurrentUser()?.userId
            // The picture belongs to the first member who is not the current user. With no current
            // user the id is null, so the first member with an id is picked. The app's own avatar
            // is preferred, and the channel cover is used when none is known.
            val other = channel.members.firstOrNull { it.userId != myUserId }
            val avatarUrl = other?.let { SBParticipantProvider.getParticipant(it.userId)?.avatarUrl?.toString() }
                ?: channel.coverUrl
            ImageUtils.run { coverImage.loadImage(avatarUrl, R.drawable.john_doe, R.drawable.john_doe) }

            val lastMessage = channel.lastMessage
            if (lastMessage != null) {
                dateText.visibility = View.VISIBLE
                // A message from the same calendar day as now shows only its time; an older one
                // shows its date.
                dateText.text = if (SendbirdDateUtils.hasSameDate(lastMessage.createdAt, System.currentTimeMillis()))
                    SendbirdDateUtils.formatTime(lastMessage.createdAt)
                else SendbirdDateUtils.formatDate(lastMessage.createdAt)
                // Only text and file messages have preview text; any other kind of message leaves
                // the line empty.
                lastMessageText.text = when (lastMessage) {
                    is UserMessage -> lastMessage.message
                    is FileMessage -> lastMessage.name
                    else -> ""
                }
            } else {
                // Rows are recycled, so both fields are reset when the channel has no message.
                dateText.visibility = View.INVISIBLE
                lastMessageText.text = ""
            }

            // Listeners are set again on every bind because a reused holder must report this
            // bind's channel. Returning true consumes the long press.
            itemView.setOnClickListener { mItemClickListener?.onItemClick(channel) }
            itemView.setOnLongClickListener {
                mItemLongClickListener?.onItemLongClick(channel)
                true
            }
        }
    }
}
