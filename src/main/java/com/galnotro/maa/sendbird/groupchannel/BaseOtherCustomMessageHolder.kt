/*
 * Binds a message from another user into a chat row. It resolves the sender to a participant and
 * sets the date header. Unless the row continues the previous sender's run, it also shows an
 * avatar and nickname. Then it lets the subclass parse the body and sets the time and edited
 * views. Here the body is parsed after the header views, not first as in the sent-message holder.
 * Each branch sets visibility explicitly, so a recycled row never keeps the previous message's
 * header or avatar.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sendbird.android.GroupChannel
import com.sendbird.android.UserMessage
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.sendbird.utils.SBParticipantProvider
import com.galnotro.maa.sendbird.utils.SendbirdDateUtils

abstract class BaseOtherCustomMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        CustomMessageParser {

    private val editedText: TextView = itemView.findViewById(R.id.text_group_chat_edited)
    private val nicknameText: TextView = itemView.findViewById(R.id.text_group_chat_nickname)
    private val timeText: TextView = itemView.findViewById(R.id.text_group_chat_time)
    private val readReceiptText: TextView = itemView.findViewById(R.id.text_group_chat_read_receipt)
    private val dateText: TextView = itemView.findViewById(R.id.text_group_chat_date)
    private val profileImage: ImageView = itemView.findViewById(R.id.image_group_chat_profile)

    fun bind(context: Context?,
             message: UserMessage,
             channel: GroupChannel?,
             isNewDay: Boolean,
             isContinuous: Boolean,
             position: Int) {
        val sender = message.sender
        // With no sender, a fixed fallback string is used as the id, so the participant lookup
        // still gets a non-null value.
        val senderUserId = sender?.userId ?: "Not a real user id. This situation should not happen"
        val participant = SBParticipantProvider.getParticipant(senderUserId)

        // The unread count is hidden only when a channel is given; with a null channel the view
        // keeps its current visibility.
        channel?.let {
            GroupChatAdapter.hideTheUnreadCountTextView(readReceiptText)
        }

        // Show date
        if (isNewDay) {
            dateText.visibility = View.VISIBLE
            dateText.text = SendbirdDateUtils.formatDate(message.createdAt)
        } else {
            dateText.visibility = View.GONE
        }

        // Show nickname and profile image
        if (isContinuous) {
            // INVISIBLE keeps the avatar's space, so continuous messages stay aligned with the
            // first message of the run, while GONE collapses the nickname line.
            profileImage.visibility = View.INVISIBLE
            nicknameText.visibility = View.GONE
        } else {
            // Without a participant, a placeholder avatar and the sender's nickname are shown.
            if (participant != null) {
                profileImage.visibility = View.VISIBLE
                // The participant's avatarUrl is passed as text, with the john_doe drawable as the
                // fallback image.
                ImageUtils.loadImage(profileImage, participant.avatarUrl.toString(), R.drawable.john_doe, listener = null)

                nicknameText.visibility = View.VISIBLE
                nicknameText.text = participant.name
            } else {
                profileImage.visibility = View.VISIBLE
                // A null URL is passed, with john_doe given for both drawable arguments.
                ImageUtils.loadImage(profileImage, null, R.drawable.john_doe, R.drawable.john_doe)

                nicknameText.visibility = View.VISIBLE
                // An empty nickname is shown when the message has no sender.
                nicknameText.text = sender?.nickname ?: ""
            }
        }

        parseMessage(context, message)

        // Show messages sent at time.
        timeText.text = SendbirdDateUtils.formatTime(message.createdAt)

        // As in the sent-message holder, a positive updatedAt marks an edited message.
        if (message.updatedAt > 0) {
            editedText.visibility = View.VISIBLE
        } else {
            editedText.visibility = View.GONE
        }
    }
}
