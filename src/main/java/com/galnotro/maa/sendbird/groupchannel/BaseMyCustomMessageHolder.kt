/*
 * Binds a message the current user sent into a chat row. Subclasses draw the message body through
 * parseMessage, and bind then sets the shared time, edited, delivery-state, padding and date
 * views. The five views are looked up once per holder in the field initializers, so every layout
 * used with a subclass must contain all five ids. bind sets each view's visibility on every call,
 * because a recycled holder keeps whatever state its previous row left behind. The companion's
 * trackOpenAttachment, and the Context extension that forwards to it, let subclasses log when an
 * attachment is opened.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sendbird.android.GroupChannel
import com.sendbird.android.UserMessage
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.sendbird.utils.SendbirdDateUtils

abstract class BaseMyCustomMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        CustomMessageParser {

    private val editedText: TextView = itemView.findViewById(R.id.text_group_chat_edited)
    private val timeText: TextView = itemView.findViewById(R.id.text_group_chat_time)
    private val readReceiptText: TextView = itemView.findViewById(R.id.text_group_chat_read_receipt)
    private val dateText: TextView = itemView.findViewById(R.id.text_group_chat_date)
    private val padding: View = itemView.findViewById(R.id.view_group_chat_padding)

    fun bind(context: Context?,
             message: UserMessage,
             channel: GroupChannel?,
             isContinuous: Boolean,
             isNewDay: Boolean,
             isTempMessage: Boolean,
             isFailedMessage: Boolean,
             position: Int) {
        // The subclass body is drawn before the shared views are set, and context is passed
        // through as given, including null.
        parseMessage(context, message)

        // Show messages sent at time.
        timeText.text = SendbirdDateUtils.formatTime(message.createdAt)

        // Show message is edited or not.
        if (message.updatedAt > 0) {
            editedText.visibility = View.VISIBLE
        } else {
            editedText.visibility = View.GONE
        }

        // Failed takes priority over sending when both flags are set. With neither flag set, the
        // unread count is hidden, with or without a channel.
        if (isFailedMessage) {
            readReceiptText.setText(R.string.message_failed)
            readReceiptText.visibility = View.VISIBLE
        } else if (isTempMessage) {
            readReceiptText.setText(R.string.message_sending)
            readReceiptText.visibility = View.VISIBLE
        } else {
            // Hide the unread count
            GroupChatAdapter.hideTheUnreadCountTextView(readReceiptText)
        }

        // Show padding view
        if (isContinuous) {
            padding.visibility = View.GONE
        } else {
            padding.visibility = View.VISIBLE
        }

        // Show date
        if (isNewDay) {
            dateText.visibility = View.VISIBLE
            dateText.text = SendbirdDateUtils.formatDate(message.createdAt)
        } else {
            dateText.visibility = View.GONE
        }
    }


    companion object {

        /**
         * Sends one event named "Open attachment" with the source fixed to "message", plus the
         * type and name, passed as alternating key and value arguments; the name may be null.
         */
        fun trackOpenAttachment(context: Context?, attachmentType: String, attachmentName: String?) {
            Tracker.track(context, "Open attachment",
                    "source", "message",
                    "attachmentType", attachmentType,
                    "attachmentName", attachmentName)
        }
    }
}

/** The same log, on the context the holder shows in. */
fun Context?.trackOpenAttachment(attachmentType: String, attachmentName: String?) =
    BaseMyCustomMessageHolder.trackOpenAttachment(this, attachmentType, attachmentName)
