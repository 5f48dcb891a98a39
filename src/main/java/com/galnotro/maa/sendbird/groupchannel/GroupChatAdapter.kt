/*
 * Feeds a RecyclerView chat screen from two lists: messages that failed to send come first, newest
 * first, followed by delivered messages in the order SyncManagerUtils keeps. getItemViewType
 * classifies each row by message class, custom-type checks, MIME type and sender;
 * onCreateViewHolder inflates the matching layout; onBindViewHolder works out the date header and
 * same-sender grouping, then calls the holder's bind. Own-message holders read shared adapter
 * state: the resending set chooses 'sending' over 'failed', and pending file rows register their
 * progress indicator for setFileProgressPercent. List edits notify RecyclerView with positions
 * shifted past the failed rows.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.sendbird.android.AdminMessage
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.User
import com.sendbird.android.UserMessage
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.utils.SBParticipantProvider
import com.galnotro.maa.sendbird.utils.SendbirdDateUtils
import com.galnotro.maa.sendbird.utils.SendbirdImageUtils
import com.galnotro.maa.sendbird.utils.SyncManagerUtils
import com.galnotro.maa.sendbird.utils.UrlPreviewInfo
import org.json.JSONException
import java.util.Hashtable
import java.util.Locale

/**
 * Builds on BaseAdapter, whose mContext this class reads for binds and for the fallback row and
 * replaces through setContext. The channel and both listeners may stay null: holders then skip the
 * channel-dependent hiding and the click and long-click callbacks.
 */
class GroupChatAdapter(mContext: Context) : BaseAdapter(mContext) {
    /**
     * Set by setChannel. markAllMessagesAsRead calls markAsRead on it only when it is set, and
     * holders for other users' messages hide their read-receipt text only when it is non-null.
     */
    private var mChannel: GroupChannel? = null

    /**
     * Maps each own file message that is pending or resending to the progress indicator of the row
     * that last bound it. My*FileMessageHolder.bind adds the entry in that state and removes it in
     * every other state, so setFileProgressPercent only reaches rows bound while sending. Lookups
     * depend on FileMessage's equals and hashCode.
     */
    private val mFileMessageMap = HashMap<FileMessage, CircularProgressIndicator>()
    private val mFailedMessageIdList: MutableList<String> =
        ArrayList()
    /**
     * Local content Uri for each file message that has no server id yet, keyed by requestId.
     * addTempFileMessageInfo fills it and getTempFileMessageUri reads it, so own image and video
     * rows can preview the local file before the message gets an id.
     */
    private val mTempFileMessageUriTable: Hashtable<String, Uri> =
        Hashtable()
    /**
     * These messages occupy adapter positions 0 until its size. insertFailedMessages keeps the
     * list sorted by createdAt descending, and every edit to it runs inside
     * synchronized(mFailedMessageList).
     */
    private val mFailedMessageList: MutableList<BaseMessage> =
        ArrayList()

    private var isMessageListLoading = false

    /**
     * requestIds of failed messages currently treated as being resent. insertFailedMessages adds
     * them; updateFailedMessages and removeFailedMessages take them out. Own-message holders show
     * 'sending' for a failed row whose requestId is here and 'failed' once it is gone.
     */
    private val mResendingMessageSet = HashSet<String>()
    /**
     * Delivered messages, placed after the failed rows: adapter position equals index plus
     * mFailedMessageList.size. Where a new message goes is decided by the SyncManagerUtils index
     * lookups in the insert and update methods.
     */
    private val mMessageList: MutableList<BaseMessage> = ArrayList()

    /**
     * Stored by the setters below and handed to holders on each bind; holders capture them in
     * their click handlers, so a change reaches only rows bound afterwards.
     */
    private var mItemLongClickListener: OnItemLongClickListener? = null
    private var mItemClickListener: OnItemClickListener? = null

    /**
     * Replaces the context kept by BaseAdapter. Later binds pass this context to the holders, and
     * the fallback empty view is built with it, while layout inflation uses the parent's context
     * instead.
     */
    fun setContext(context: Context) {
        this.mContext = context
    }

    @SuppressLint("RecyclerView")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each view type produced by getItemViewType maps to exactly one layout and holder. Custom
        // messages reuse MyUserMessageHolder and OtherUserMessageHolder with their own layouts, so
        // those layouts must contain every view id the holders look up, or holder construction
        // throws.
        return when (viewType) {
            VIEW_TYPE_USER_MESSAGE_ME -> {
                val newView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_user_me, parent, false)
                MyUserMessageHolder(newView)
            }
            VIEW_TYPE_USER_MESSAGE_OTHER -> {
                val otherView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_user_other, parent, false)
                OtherUserMessageHolder(otherView)
            }
            VIEW_TYPE_CUSTOM_MESSAGE_ME -> {
                val newView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_user_custom_me, parent, false)
                MyUserMessageHolder(newView)
            }
            VIEW_TYPE_CUSTOM_MESSAGE_OTHER -> {
                val otherView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_user_custom_other, parent, false)
                OtherUserMessageHolder(otherView)
            }
            // Session message
            VIEW_TYPE_SESSION_MESSAGE_ME -> {
                val newView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_session_me, parent, false)
                MySessionMessageHolder(newView)
            }
            VIEW_TYPE_SESSION_MESSAGE_OTHER -> {
                val otherView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_session_other, parent, false)
                OtherSessionMessageHolder(otherView)
            }
            // Member message
            VIEW_TYPE_MEMBER_MESSAGE_ME -> {
                val newView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_member_me, parent, false)
                MyMemberMessageHolder(newView)
            }
            VIEW_TYPE_MEMBER_MESSAGE_OTHER -> {
                val otherView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_member_other, parent, false)
                OtherMemberMessageHolder(otherView)
            }
            // Event message
            VIEW_TYPE_EVENT_MESSAGE_ME -> {
                val newView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_event_me, parent, false)
                MyEventMessageHolder(newView)
            }
            VIEW_TYPE_EVENT_MESSAGE_OTHER -> {
                val otherView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_event_other, parent, false)
                OtherEventMessageHolder(otherView)
            }
            // Project message
            VIEW_TYPE_PROJECT_MESSAGE_ME -> {
                val newView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_project_me, parent, false)
                MyProjectMessageHolder(newView)
            }
            VIEW_TYPE_PROJECT_MESSAGE_OTHER -> {
                val otherView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_project_other, parent, false)
                OtherProjectMessageHolder(otherView)
            }
            VIEW_TYPE_FILE_MESSAGE_ME -> {
                val newView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_file_me, parent, false)
                MyFileMessageHolder(newView)
            }
            VIEW_TYPE_FILE_MESSAGE_OTHER -> {
                val otherView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_file_other, parent, false)
                OtherFileMessageHolder(otherView)
            }
            VIEW_TYPE_FILE_MESSAGE_IMAGE_ME -> {
                val newView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_file_image_me, parent, false)
                MyImageFileMessageHolder(newView)
            }
            VIEW_TYPE_FILE_MESSAGE_IMAGE_OTHER -> {
                val otherView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_file_image_other, parent, false)
                OtherImageFileMessageHolder(otherView)
            }
            VIEW_TYPE_FILE_MESSAGE_VIDEO_ME -> {
                val newView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_file_video_me, parent, false)
                MyVideoFileMessageHolder(newView)
            }
            VIEW_TYPE_FILE_MESSAGE_VIDEO_OTHER -> {
                val otherView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_file_video_other, parent, false)
                OtherVideoFileMessageHolder(otherView)
            }
            VIEW_TYPE_ADMIN_MESSAGE -> {
                val adminView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_group_chat_admin, parent, false)
                AdminMessageHolder(adminView)
            }
            else -> {
                // Reached for view type -1, which getItemViewType returns for messages that are
                // neither user, file nor admin messages. The row is a bare View, and
                // onBindViewHolder has no branch for it, so nothing is ever bound into it.
                val emptyView = View(mContext)
                object : RecyclerView.ViewHolder(emptyView) {}
            }
        }
    }

    /**
     * Shared work runs before the holder switch: the grouping and date flags, then the temp,
     * local-Uri and failed lookups, all computed from adapter-wide lists that the holders cannot
     * see themselves.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The assertion holds because RecyclerView binds positions within 0 until getItemCount,
        // which is exactly the range where getMessage returns a message.
        val message = getMessage(position)!!

        // Continuous message
        var hasNewDay = false
        // Each row is compared with the item at position + 1, which is treated as the message sent
        // just before it. Example with 5 rows: for position 2, if rows 2 and 3 share a date, the
        // result is isContinuous(row 2, row 3); otherwise row 2 starts a new day and is not
        // grouped. Position 4, the last row, has nothing before it, so it always gets the date
        // header and is never grouped.
        val isMessageContinuous: Boolean = if (position < (mMessageList.size + mFailedMessageList.size) - 1) {
            val prevMessage = getMessage(position + 1)
            // New day divider
            if (SendbirdDateUtils.hasSameDate(message.createdAt, prevMessage!!.createdAt)) {
                isContinuous(message, prevMessage)
            } else {
                hasNewDay = true
                false
            }
        } else if (position == (mMessageList.size + mFailedMessageList.size) - 1) {
            hasNewDay = true
            false
        } else {
            false
        }

        // Computed once per bind and passed on. tempFileMessageUri is non-null only for a file
        // message without a server id whose requestId has a Uri recorded in
        // mTempFileMessageUriTable.
        val isTempMessage = isTempMessage(message)
        val tempFileMessageUri = getTempFileMessageUri(message)
        val isFailedMessage = isFailedMessage(message)

        // Each cast relies on getItemViewType and onCreateViewHolder agreeing; a holder created
        // for a different type would throw ClassCastException here. MyUserMessageHolder takes
        // isContinuous before isNewDay, while OtherUserMessageHolder and the other-file holders
        // take isNewDay first; own file holders take no grouping flag at all.
        when (holder.itemViewType) {
            VIEW_TYPE_USER_MESSAGE_ME -> {
                (holder as MyUserMessageHolder).bind(
                    mContext, (message as UserMessage), mChannel, isMessageContinuous, hasNewDay, isTempMessage,
                    isFailedMessage, mItemClickListener, mItemLongClickListener, position
                )
            }
            VIEW_TYPE_USER_MESSAGE_OTHER -> {
                (holder as OtherUserMessageHolder).bind(
                    mContext, (message as UserMessage), mChannel, hasNewDay, isMessageContinuous, mItemClickListener,
                    mItemLongClickListener, position
                )
            }
            VIEW_TYPE_CUSTOM_MESSAGE_ME -> {
                (holder as MyUserMessageHolder).bind(
                    mContext, (message as UserMessage), mChannel, isMessageContinuous, hasNewDay, isTempMessage,
                    isFailedMessage, mItemClickListener, mItemLongClickListener, position
                )
            }
            VIEW_TYPE_CUSTOM_MESSAGE_OTHER -> {
                (holder as OtherUserMessageHolder).bind(
                    mContext, (message as UserMessage), mChannel, hasNewDay, isMessageContinuous, mItemClickListener,
                    mItemLongClickListener, position
                )
            }
            // Session message
            VIEW_TYPE_SESSION_MESSAGE_ME -> {
                (holder as MySessionMessageHolder).bind(
                    mContext, (message as UserMessage), mChannel, isMessageContinuous, hasNewDay, isTempMessage,
                    isFailedMessage, position
                )
            }
            // Holders for other users' session, member, event and project messages get no temp or
            // failed flags and no listeners; their own-message counterparts get the temp and
            // failed flags, but also no listeners.
            VIEW_TYPE_SESSION_MESSAGE_OTHER -> {
                (holder as OtherSessionMessageHolder).bind(
                    mContext, (message as UserMessage), mChannel, isMessageContinuous, hasNewDay, position
                )
            }
            // Member message
            VIEW_TYPE_MEMBER_MESSAGE_ME -> {
                (holder as MyMemberMessageHolder).bind(
                    mContext, (message as UserMessage), mChannel, isMessageContinuous, hasNewDay, isTempMessage,
                    isFailedMessage, position
                )
            }
            VIEW_TYPE_MEMBER_MESSAGE_OTHER -> {
                (holder as OtherMemberMessageHolder).bind(
                    mContext, (message as UserMessage), mChannel, isMessageContinuous, hasNewDay, position
                )
            }
            // Event message
            VIEW_TYPE_EVENT_MESSAGE_ME -> {
                (holder as MyEventMessageHolder).bind(
                    mContext, (message as UserMessage), mChannel, isMessageContinuous, hasNewDay, isTempMessage,
                    isFailedMessage, position
                )
            }
            VIEW_TYPE_EVENT_MESSAGE_OTHER -> {
                (holder as OtherEventMessageHolder).bind(
                    mContext, (message as UserMessage), mChannel, isMessageContinuous, hasNewDay, position
                )
            }
            // Project message
            VIEW_TYPE_PROJECT_MESSAGE_ME -> {
                (holder as MyProjectMessageHolder).bind(
                    mContext, (message as UserMessage), mChannel, isMessageContinuous, hasNewDay, isTempMessage,
                    isFailedMessage, position
                )
            }
            VIEW_TYPE_PROJECT_MESSAGE_OTHER -> {
                (holder as OtherProjectMessageHolder).bind(
                    mContext, (message as UserMessage), mChannel, isMessageContinuous, hasNewDay, position
                )
            }
            // Own file rows receive the temp flags and the local Uri so they can show upload
            // progress or a local preview. Only the click listener is passed to them, never the
            // long-click listener.
            VIEW_TYPE_FILE_MESSAGE_ME -> {
                (holder as MyFileMessageHolder).bind(
                    mContext, (message as FileMessage), mChannel, hasNewDay, isTempMessage, isFailedMessage,
                    tempFileMessageUri, mItemClickListener
                )
            }
            VIEW_TYPE_FILE_MESSAGE_OTHER -> {
                (holder as OtherFileMessageHolder).bind(
                    mContext, (message as FileMessage), mChannel, hasNewDay, isMessageContinuous,
                    mItemClickListener
                )
            }
            VIEW_TYPE_FILE_MESSAGE_IMAGE_ME -> {
                (holder as MyImageFileMessageHolder).bind(
                    mContext, (message as FileMessage), mChannel, hasNewDay, isTempMessage, isFailedMessage,
                    tempFileMessageUri, mItemClickListener
                )
            }
            VIEW_TYPE_FILE_MESSAGE_IMAGE_OTHER -> {
                (holder as OtherImageFileMessageHolder).bind(
                    mContext, (message as FileMessage), mChannel, hasNewDay, isMessageContinuous,
                    mItemClickListener
                )
            }
            VIEW_TYPE_FILE_MESSAGE_VIDEO_ME -> {
                (holder as MyVideoFileMessageHolder).bind(
                    mContext, (message as FileMessage), mChannel, hasNewDay, isTempMessage, isFailedMessage,
                    tempFileMessageUri, mItemClickListener
                )
            }
            VIEW_TYPE_FILE_MESSAGE_VIDEO_OTHER -> {
                (holder as OtherVideoFileMessageHolder).bind(
                    mContext, (message as FileMessage), mChannel, hasNewDay, isMessageContinuous,
                    mItemClickListener
                )
            }
            // Admin rows use only the date header. The grouping result is still computed for them
            // (two admin messages in a row count as continuous), but this holder does not take it.
            VIEW_TYPE_ADMIN_MESSAGE -> {
                (holder as AdminMessageHolder).bind(mContext, (message as AdminMessage), mChannel, hasNewDay)
            }
        }
    }

    /**
     * Decides by message class first, UserMessage, then FileMessage, then AdminMessage. In every
     * branch except admin, the ME or OTHER variant is chosen by isOwnMessage.
     */
    override fun getItemViewType(position: Int): Int {
        val message = getMessage(position)

        if (message is UserMessage) {
            // This message is a user message.
            return if (message.isCustomMessage()) {
                when {
                    // check for custom messages here.
                    message.isSessionMessage() -> {
                        if (message.isOwnMessage()) {
                            VIEW_TYPE_SESSION_MESSAGE_ME
                        } else {
                            VIEW_TYPE_SESSION_MESSAGE_OTHER
                        }
                    }
                    message.isMemberMessage() -> {
                        if (message.isOwnMessage()) {
                            VIEW_TYPE_MEMBER_MESSAGE_ME
                        } else {
                            VIEW_TYPE_MEMBER_MESSAGE_OTHER
                        }
                    }
                    message.isEventMessage() -> {
                        if (message.isOwnMessage()) {
                            VIEW_TYPE_EVENT_MESSAGE_ME
                        } else {
                            VIEW_TYPE_EVENT_MESSAGE_OTHER
                        }
                    }
                    message.isProjectMessage() -> {
                        if (message.isOwnMessage()) {
                            VIEW_TYPE_PROJECT_MESSAGE_ME
                        } else {
                            VIEW_TYPE_PROJECT_MESSAGE_OTHER
                        }
                    }
                    message.isOwnMessage() -> {
                        VIEW_TYPE_CUSTOM_MESSAGE_ME
                    }
                    else -> {
                        VIEW_TYPE_CUSTOM_MESSAGE_OTHER
                    }
                }
            } else if (message.isOwnMessage()) {
                VIEW_TYPE_USER_MESSAGE_ME
            } else {
                VIEW_TYPE_USER_MESSAGE_OTHER
            }
        }

        if (message is FileMessage)
        // This message is a file message; its MIME type picks image, video or generic file layout.
        {
            // The type is lowercased with Locale.ROOT before the prefix test. So 'Image/PNG' and
            // 'image/gif' both give an image layout, 'video/mp4' gives a video layout, and
            // anything else, such as 'application/pdf', uses the generic file layout.
            return if (message.type.lowercase(Locale.ROOT).startsWith("image")) {
                if (message.isOwnMessage()) {
                    VIEW_TYPE_FILE_MESSAGE_IMAGE_ME
                } else {
                    VIEW_TYPE_FILE_MESSAGE_IMAGE_OTHER
                }
            } else if (message.type.lowercase(Locale.ROOT).startsWith("video")) {
                if (message.isOwnMessage()) {
                    VIEW_TYPE_FILE_MESSAGE_VIDEO_ME
                } else {
                    VIEW_TYPE_FILE_MESSAGE_VIDEO_OTHER
                }
            } else {
                if (message.isOwnMessage()) {
                    VIEW_TYPE_FILE_MESSAGE_ME
                } else {
                    VIEW_TYPE_FILE_MESSAGE_OTHER
                }
            }
        }

        if (message is AdminMessage) {
            // This message is an admin message.
            return VIEW_TYPE_ADMIN_MESSAGE
        }

        // A null message also lands here, because null matches none of the type checks;
        // onCreateViewHolder turns this value into an empty view.
        return -1
    }

    /**
     * Failed rows and delivered rows together; getMessage splits positions along the same
     * boundary.
     */
    override fun getItemCount(): Int {
        return mMessageList.size + mFailedMessageList.size
    }

    /**
     * Failed messages occupy positions 0 until mFailedMessageList.size, and delivered ones follow.
     * Example with 2 failed and 3 delivered: position 1 is mFailedMessageList[1], position 3 is
     * mMessageList[1], and position 5 returns null.
     */
    private fun getMessage(position: Int): BaseMessage? {
        return if (position < mFailedMessageList.size) {
            mFailedMessageList[position]
        } else if (position < mFailedMessageList.size + mMessageList.size) {
            mMessageList[position - mFailedMessageList.size]
        } else null
    }

    /**
     * Takes effect only for rows bound afterwards; no refresh is triggered here.
     */
    fun setChannel(channel: GroupChannel) {
        mChannel = channel
    }

    /**
     * A messageId of 0 means the message has no server id yet. Own-message holders show such a
     * message as failed when it is neither pending nor in the resending set.
     */
    fun isTempMessage(message: BaseMessage): Boolean {
        return message.messageId == 0L
    }

    /**
     * Uses List.contains, so the answer depends on BaseMessage equality and costs a scan of the
     * failed list on every bind.
     */
    fun isFailedMessage(message: BaseMessage): Boolean {
        return mFailedMessageList.contains(message)
    }

    /**
     * Null gives false, and so does any message whose requestId is absent from the resending set.
     * Admin messages map to the empty requestId, which insertFailedMessages never adds, so they
     * always give false.
     */
    fun isResendingMessage(message: BaseMessage?): Boolean {
        if (message == null) return false
        val requestId = getRequestId(message)
        return mResendingMessageSet.contains(requestId)
    }

    /**
     * Returns a Uri only for a FileMessage without a server id whose requestId was recorded by
     * addTempFileMessageInfo. Sent messages, user messages and unrecorded file messages all give
     * null.
     */
    fun getTempFileMessageUri(message: BaseMessage): Uri? {
        return if (!isTempMessage(message)) {
            null
        } else (message as? FileMessage)?.let { mTempFileMessageUriTable[it.requestId] }
    }

    /**
     * Scans mMessageList from its end for a FileMessage with the same requestId, then sets the
     * indicator stored under the passed message. Nothing happens when no delivered message
     * matches, when the message sits only in the failed list, or when no indicator was registered
     * because its row was not bound as pending. percent goes straight to the indicator's progress
     * value.
     */
    fun setFileProgressPercent(message: FileMessage, percent: Int) {
        var i = mMessageList.size - 1
        while (i >= 0) {
            val candidate = mMessageList[i]
            if (candidate is FileMessage) {
                if (message.requestId == candidate.requestId) {
                    val indicator = mFileMessageMap[message]
                    indicator?.progress = percent
                    return
                }
            }
            i--
        }
    }

    /**
     * The Uri must be recorded before the row binds for the local preview to appear at once;
     * otherwise it shows on the next rebind. A second call with the same requestId replaces the
     * earlier Uri.
     */
    fun addTempFileMessageInfo(message: FileMessage, uri: Uri) {
        mTempFileMessageUriTable[message.requestId] = uri
    }

    /**
     * markAsRead gets an empty completion handler, so its outcome is ignored. The full refresh
     * runs right away, whether or not a channel is set.
     */
    fun markAllMessagesAsRead() {
        if (mChannel != null) {
            mChannel!!.markAsRead { }
        }
        notifyDataSetChanged()
    }

    fun setItemLongClickListener(listener: OnItemLongClickListener) {
        mItemLongClickListener = listener
    }

    fun setItemClickListener(listener: OnItemClickListener) {
        mItemClickListener = listener
    }

    /**
     * The holders declared in this class report only user and file messages through these
     * callbacks.
     */
    interface OnItemClickListener {
        fun onUserMessageItemClick(message: UserMessage)
        fun onFileMessageItemClick(message: FileMessage)
    }

    /**
     * Of the holder classes declared here, only the two user-message holders install a long-click
     * handler, and they pass the adapter position captured when the row was bound.
     */
    interface OnItemLongClickListener {
        fun onUserMessageItemLongClick(message: UserMessage?, position: Int)
        fun onFileMessageItemLongClick(message: FileMessage?)
        fun onAdminMessageItemLongClick(message: AdminMessage?)
    }

    /**
     * Two admin messages in a row always count as continuous. Otherwise both messages must be user
     * or file messages with non-null senders, and the result depends only on equal userIds; any
     * other mix, such as a user message after an admin message, gives false. Example: a file
     * message and a user message both from userId 'a' count as continuous.
     */
    private fun isContinuous(currentMsg: BaseMessage?, precedingMsg: BaseMessage?): Boolean {
        var result = false
        if (currentMsg != null && precedingMsg != null) {
            if (currentMsg is AdminMessage && precedingMsg is AdminMessage) {
                result = true
            } else {
                var currentMsgSender: User? = null
                if (currentMsg is UserMessage) {
                    currentMsgSender = currentMsg.sender
                } else if (currentMsg is FileMessage) {
                    currentMsgSender = currentMsg.sender
                }
                var precedingMsgSender: User? = null
                if (precedingMsg is UserMessage) {
                    precedingMsgSender = precedingMsg.sender
                } else if (precedingMsg is FileMessage) {
                    precedingMsgSender = precedingMsg.sender
                }
                if (currentMsgSender != null && precedingMsgSender != null) {
                    result = currentMsgSender.userId == precedingMsgSender.userId
                }
            }
        }
        return result
    }

    /**
     * findIndexOfMessage supplies the insertion index in mMessageList, and -1 means the message is
     * skipped. Each insert is reported on its own, shifted past the failed rows: with 2 failed
     * messages, an insert at index 0 is announced as position 2. Messages are handled in the given
     * order, so each later lookup already sees the earlier inserts.
     */
    fun insertSucceededMessages(messages: List<BaseMessage>) {
        for (message in messages) {
            val idx = SyncManagerUtils.findIndexOfMessage(mMessageList, message)
            if (idx != -1) {
                mMessageList.add(idx, message)
                notifyItemInserted(idx + mFailedMessageList.size)
            }
        }
    }

    /**
     * getIndexOfMessage locates the existing entry, and a message that is not found is ignored
     * rather than inserted. The replaced row is redrawn at its index plus the failed-row count.
     */
    fun updateSucceededMessages(messages: List<BaseMessage>) {
        for (message in messages) {
            val idx = SyncManagerUtils.getIndexOfMessage(mMessageList, message)
            if (idx != -1) {
                mMessageList[idx] = message
                notifyItemChanged(idx + mFailedMessageList.size)
            }
        }
    }

    /**
     * Unlike insert and update, removals are not reported row by row: a single
     * notifyDataSetChanged after the loop redraws everything, even when nothing was removed.
     */
    fun removeSucceededMessages(messages: List<BaseMessage>) {
        for (message in messages) {
            val idx = SyncManagerUtils.getIndexOfMessage(mMessageList, message)
            if (idx != -1) {
                mMessageList.removeAt(idx)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Messages with an empty requestId, such as admin messages, are skipped. Every accepted
     * message also enters mResendingMessageSet, so it renders as 'sending' in own-message holders
     * until updateFailedMessages removes its requestId. The comparator orders by createdAt
     * descending: entries at 100 and 200 end up as [200, 100]. Entries with equal createdAt keep
     * their existing relative order, because Kotlin's sortWith is stable.
     */
    fun insertFailedMessages(messages: List<BaseMessage>) {
        synchronized(mFailedMessageList) {
            for (message in messages) {
                val requestId = getRequestId(message)
                if (requestId.isEmpty()) {
                    continue
                }
                mResendingMessageSet.add(requestId)
                mFailedMessageList.add(message)
            }
            mFailedMessageList.sortWith { message1, message2 ->
                val createdAt1 = message1.createdAt
                val createdAt2 = message2.createdAt
                if (createdAt1 < createdAt2) {
                    1
                } else if (createdAt1 == createdAt2) {
                    0
                } else {
                    -1
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Only clears the resending mark for each requestId; the failed list is unchanged. Those rows
     * then show 'failed' if their message is not pending and still has id 0, and no status
     * otherwise. Empty requestIds are skipped.
     */
    fun updateFailedMessages(messages: List<BaseMessage>) {
        synchronized(mFailedMessageList) {
            for (message in messages) {
                val requestId = getRequestId(message)
                if (requestId.isEmpty()) {
                    continue
                }
                mResendingMessageSet.remove(requestId)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Drops both the resending mark and the row. There is no empty-requestId check, and removing
     * an empty string from the set changes nothing. List removal goes by equality and removes only
     * the first match.
     */
    fun removeFailedMessages(messages: List<BaseMessage>) {
        synchronized(mFailedMessageList) {
            for (message in messages) {
                val requestId = getRequestId(message)
                mResendingMessageSet.remove(requestId)
                mFailedMessageList.remove(message)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter position of the first delivered message whose createdAt equals lastRead
     * exactly, offset by the failed rows. Example: 1 failed message and a match at index 4 give 5.
     * With no exact match the result is 0, the same value a match at index 0 gives when there are
     * no failed rows.
     */
    fun getLastReadPosition(lastRead: Long): Int {
        var idx = 0
        val itemCount = mMessageList.size
        for (i in 0 until itemCount) {
            val message = mMessageList[i]
            if (message.createdAt == lastRead) {
                idx = i + mFailedMessageList.size
                break
            }
        }
        return idx
    }

    /**
     * Admin and any other message classes map to the empty string, which insertFailedMessages and
     * updateFailedMessages use to skip them.
     */
    private fun getRequestId(message: BaseMessage): String {
        val requestId: String = if (message is UserMessage) {
            message.requestId
        } else if (message is FileMessage) {
            message.requestId
        } else {
            ""
        }
        return requestId
    }

    /**
     * Only the two message lists are emptied. The resending set, the temp Uri table and the
     * progress-indicator map keep their entries.
     */
    fun clear() {
        mMessageList.clear()
        mFailedMessageList.clear()
        notifyDataSetChanged()
    }

    /**
     * An inner class because bind reads mResendingMessageSet. Bind sets both states of each
     * visibility it controls (status, padding, date header, preview card), so a recycled row does
     * not keep another message's layout.
     */
    private inner class MyUserMessageHolder internal constructor(itemView: View?) :
        RecyclerView.ViewHolder(itemView!!) {
        var messageText: TextView = itemView!!.findViewById(R.id.text_group_chat_message)
        var editedText: TextView = itemView!!.findViewById(R.id.text_group_chat_edited)
        var timeText: TextView = itemView!!.findViewById(R.id.text_group_chat_time)
        var readReceiptText: TextView = itemView!!.findViewById(R.id.text_group_chat_read_receipt)
        var dateText: TextView = itemView!!.findViewById(R.id.text_group_chat_date)
        var urlPreviewContainer: ViewGroup = itemView!!.findViewById(R.id.url_preview_container)
        var urlPreviewSiteNameText: TextView = itemView!!.findViewById(R.id.text_url_preview_site_name)
        var urlPreviewTitleText: TextView = itemView!!.findViewById(R.id.text_url_preview_title)
        var urlPreviewDescriptionText: TextView = itemView!!.findViewById(R.id.text_url_preview_description)
        var urlPreviewMainImageView: ImageView = itemView!!.findViewById(R.id.image_url_preview_main)
        var padding: View = itemView!!.findViewById(R.id.view_group_chat_padding)

        @SuppressLint("SetTextI18n")
        fun bind(
            context: Context, message: UserMessage, channel: GroupChannel?,
            isContinuous: Boolean, isNewDay: Boolean, isTempMessage: Boolean, isFailedMessage: Boolean,
            clickListener: OnItemClickListener?, longClickListener: OnItemLongClickListener?,
            position: Int
        ) {
            // Any non-empty custom type gets the placeholder text, including
            // URL_PREVIEW_CUSTOM_TYPE, whose preview card is filled further down.
            if (message.customType.isNotEmpty()) {
                messageText.text = "This message cannot be previewed"
            } else {
                messageText.text = message.message
            }
            // Replaced on every bind, and the ?. call makes a null listener do nothing on tap.
            itemView.setOnClickListener { clickListener?.onUserMessageItemClick(message) }

            // Show Sent At
            timeText.text = SendbirdDateUtils.formatTime(message.createdAt)
            // Show if message is edited
            editedText.visibility = if (message.updatedAt > 0) View.VISIBLE else View.GONE

            // Show the state of the message (sending, failed)
            if (message.sendingStatus == BaseMessage.SendingStatus.PENDING
                || isFailedMessage && mResendingMessageSet.contains(message.requestId)
            ) {
                // 'Sending' shows while the SDK reports PENDING, or while a failed message's
                // requestId is in mResendingMessageSet. && binds tighter than ||, so the resending
                // check only matters for failed rows.
                readReceiptText.setText(R.string.message_sending)
                readReceiptText.visibility = View.VISIBLE
            } else {
                // A message still without a server id that is neither pending nor resending shows
                // as failed. A delivered one hides the status with INVISIBLE, which keeps its
                // space.
                if (isTempMessage) {
                    readReceiptText.setText(R.string.message_failed)
                    readReceiptText.visibility = View.VISIBLE
                } else {
                    hideTheUnreadCountTextView(readReceiptText)
                }
            }
            // The padding view separates groups, so it disappears when this message continues the
            // previous sender's run.
            if (isContinuous) {
                padding.visibility = View.GONE
            } else {
                padding.visibility = View.VISIBLE
            }

            // Show the date header for the first message of a day
            if (isNewDay) {
                dateText.visibility = View.VISIBLE
                dateText.text = SendbirdDateUtils.formatDate(message.createdAt)
            } else {
                dateText.visibility = View.GONE
            }

            // Hidden first on every bind so a recycled row never keeps another message's preview
            // card; only url_preview messages turn it back on.
            urlPreviewContainer.visibility = View.GONE
            if (message.customType == URL_PREVIEW_CUSTOM_TYPE) {
                try {
                    urlPreviewContainer.visibility = View.VISIBLE

                    // UrlPreviewInfo parses message.data. The container has already been made
                    // visible above, so on a JSONException this catch hides it again.
                    val previewInfo = UrlPreviewInfo(message.data)
                    urlPreviewSiteNameText.text =  "@" + previewInfo.siteName
                    urlPreviewTitleText.text = previewInfo.title
                    urlPreviewDescriptionText.text =  previewInfo.description
                    SendbirdImageUtils.displayImageFromUrl(
                        context,
                        previewInfo.imageUrl,
                        urlPreviewMainImageView,
                        null
                    )
                } catch (e: JSONException) {
                    urlPreviewContainer.visibility = View.GONE
                    e.printStackTrace()
                }
            }
            // Handle long click event
            if (longClickListener != null) {
                // Installed only when the listener is non-null; with null, the view's existing
                // long-click handler is left as it is. The callback receives the position captured
                // at this bind.
                itemView.setOnLongClickListener {
                    longClickListener.onUserMessageItemLongClick(message, position);
                    true;
                }
            }
        }
    }

    /**
     * Not an inner class: it uses no adapter state and reaches hideTheUnreadCountTextView through
     * the companion object.
     */
    private class OtherUserMessageHolder internal constructor(itemView: View?) :
        RecyclerView.ViewHolder(itemView!!) {
        var messageText: TextView = itemView!!.findViewById(R.id.text_group_chat_message)
        var editedText: TextView = itemView!!.findViewById(R.id.text_group_chat_edited)
        var nicknameText: TextView = itemView!!.findViewById(R.id.text_group_chat_nickname)
        var timeText: TextView = itemView!!.findViewById(R.id.text_group_chat_time)
        var readReceiptText: TextView = itemView!!.findViewById(R.id.text_group_chat_read_receipt)
        var dateText: TextView = itemView!!.findViewById(R.id.text_group_chat_date)
        var profileImage: ImageView = itemView!!.findViewById(R.id.image_group_chat_profile)

        var urlPreviewContainer: ViewGroup = itemView!!.findViewById(R.id.url_preview_container)
        var urlPreviewSiteNameText: TextView = itemView!!.findViewById(R.id.text_url_preview_site_name)
        var urlPreviewTitleText: TextView = itemView!!.findViewById(R.id.text_url_preview_title)
        var urlPreviewDescriptionText: TextView = itemView!!.findViewById(R.id.text_url_preview_description)
        var urlPreviewMainImageView: ImageView = itemView!!.findViewById(R.id.image_url_preview_main)

        @SuppressLint("SetTextI18n")
        fun bind(
            context: Context, message: UserMessage, channel: GroupChannel?,
            isNewDay: Boolean, isContinuous: Boolean, clickListener: OnItemClickListener?,
            longClickListener: OnItemLongClickListener?, position: Int
        ) {
            val sender = message.sender
            // A missing sender still yields a non-null id string for the lookup, and
            // getParticipant's result for it decides between the participant branch and the
            // fallback below.
            val senderUserId = sender?.userId ?: "Not a real user id. This situation should not happen"
            val participant = SBParticipantProvider.getParticipant(senderUserId)

            // The read-receipt text is hidden only when a channel is set; with no channel it keeps
            // whatever visibility the layout or an earlier bind left.
            if (channel != null) {
                hideTheUnreadCountTextView(readReceiptText)
            }
            if (isNewDay) {
                dateText.visibility = View.VISIBLE
                dateText.text = SendbirdDateUtils.formatDate(message.createdAt)
            } else {
                dateText.visibility = View.GONE
            }
            // INVISIBLE keeps the avatar's width so continued messages stay aligned with the first
            // message of the run, while the nickname collapses entirely.
            if (isContinuous) {
                profileImage.visibility = View.INVISIBLE
                nicknameText.visibility = View.GONE
            } else {
                // Without a participant, a placeholder avatar and the sender's nickname are shown.
                if (participant != null) {
                    profileImage.visibility = View.VISIBLE
                    ImageUtils.loadImage(
                        profileImage,
                        participant.avatarUrl.toString(),
                        R.drawable.john_doe,
                        R.drawable.john_doe
                    )
                    nicknameText.visibility = View.VISIBLE
                    nicknameText.text = participant.name

                    // Tapping the avatar calls checkUserPermissionAndAccessFeature with the
                    // 'people:access' permission, the 'Participants' name and a MemberDetailOpener
                    // for this participant.
                    profileImage.setOnClickListener {
                        checkUserPermissionAndAccessFeature(
                            context,
                            "people:access",
                            "Participants",
                            MemberDetailOpener(context, participant)
                        )
                    }
                } else {
                    profileImage.visibility = View.VISIBLE
                    ImageUtils.loadImage(profileImage, null, R.drawable.john_doe, R.drawable.john_doe)
                    // Clears any avatar click handler left from a participant row this view showed
                    // before.
                    profileImage.setOnClickListener(null)
                    nicknameText.visibility = View.VISIBLE
                    // Falls back to the SDK sender's nickname, or to an empty string when there is
                    // no sender.
                    nicknameText.text = sender?.nickname ?: ""
                }
            }
            if (message.customType.isNotEmpty()) {
                messageText.text = "This message cannot be previewed"
            } else {
                messageText.text = message.message
            }
            itemView.setOnClickListener { clickListener?.onUserMessageItemClick(message) }

            timeText.text = SendbirdDateUtils.formatTime(message.createdAt)
            // Show if message is edited
            editedText.visibility = if (message.updatedAt > 0) View.VISIBLE else View.GONE

            urlPreviewContainer.visibility = View.GONE
            if (message.customType == URL_PREVIEW_CUSTOM_TYPE) {
                try {
                    urlPreviewContainer.visibility = View.VISIBLE

                    val previewInfo = UrlPreviewInfo(message.data)
                    urlPreviewSiteNameText.text = "@" + previewInfo.siteName
                    urlPreviewTitleText.text = previewInfo.title
                    urlPreviewDescriptionText.text =  previewInfo.description
                    SendbirdImageUtils.displayImageFromUrl(
                        context,
                        previewInfo.imageUrl,
                        urlPreviewMainImageView,
                        null
                    )
                } catch (e: JSONException) {
                    urlPreviewContainer.visibility = View.GONE
                    e.printStackTrace()
                }
            }
            // Handle long click event
            if (longClickListener != null) {
                itemView.setOnLongClickListener {
                    longClickListener.onUserMessageItemLongClick(message, position);
                    true;
                }
            }
        }
    }

    /**
     * An inner class because bind reads mResendingMessageSet and writes mFileMessageMap.
     */
    private inner class MyFileMessageHolder internal constructor(itemView: View?) :
        RecyclerView.ViewHolder(itemView!!) {
        var fileNameText: TextView = itemView!!.findViewById(R.id.text_group_chat_file_name)
        var timeText: TextView = itemView!!.findViewById(R.id.text_group_chat_time)
        var readReceiptText: TextView = itemView!!.findViewById(R.id.text_group_chat_read_receipt)
        var dateText: TextView = itemView!!.findViewById(R.id.text_group_chat_date)
        var circleProgressBar: CircularProgressIndicator = itemView!!.findViewById(R.id.circle_progress)

        @SuppressLint("SetTextI18n")
        fun bind(
            context: Context, message: FileMessage, channel: GroupChannel?,
            isNewDay: Boolean, isTempMessage: Boolean, isFailedMessage: Boolean,
            tempFileMessageUri: Uri?, listener: OnItemClickListener?
        ) {
            fileNameText.text = message.name
            timeText.text = SendbirdDateUtils.formatTime(message.createdAt)

            // Show the file message's state (sending, uploading, etc.)
            if (message.sendingStatus == BaseMessage.SendingStatus.PENDING
                || isFailedMessage && mResendingMessageSet.contains(message.requestId)
            ) {
                // A pending or resending file row shows the progress indicator instead of the
                // status text. It registers that indicator under this message, which is how
                // setFileProgressPercent finds it; the status text is set here but stays GONE.
                readReceiptText.setText(R.string.message_sending)
                readReceiptText.visibility = View.GONE
                circleProgressBar.visibility = View.VISIBLE
                mFileMessageMap[message] = circleProgressBar
            } else {
                // Otherwise the indicator is hidden and unregistered, so progress updates for this
                // message stop reaching a recycled view. A message without an id shows 'failed',
                // and a sent one hides the status.
                if (isTempMessage) {
                    readReceiptText.setText(R.string.message_failed)
                    readReceiptText.visibility = View.VISIBLE
                    circleProgressBar.visibility = View.GONE
                    mFileMessageMap.remove(message)
                } else {
                    circleProgressBar.visibility = View.GONE
                    mFileMessageMap.remove(message)
                    hideTheUnreadCountTextView(readReceiptText)
                }
            }

            // Show the date header for the first message of a day
            if (isNewDay) {
                dateText.visibility = View.VISIBLE
                dateText.text = SendbirdDateUtils.formatDate(message.createdAt)
            } else {
                dateText.visibility = View.GONE
            }
            // The click handler is replaced only when the listener is non-null; with null, the
            // view keeps whatever handler it already had.
            listener?.let {
                itemView.setOnClickListener { listener.onFileMessageItemClick(message) }
            }
        }
    }

    /**
     * Uses the same sender, date and grouping handling as OtherUserMessageHolder, except that the
     * avatar gets no click handler and no long-click handler is set.
     */
    private class OtherFileMessageHolder internal constructor(itemView: View?) :
        RecyclerView.ViewHolder(itemView!!) {
        var nicknameText: TextView = itemView!!.findViewById(R.id.text_group_chat_nickname)
        var timeText: TextView = itemView!!.findViewById(R.id.text_group_chat_time)
        var fileNameText: TextView = itemView!!.findViewById(R.id.text_group_chat_file_name)
        var dateText: TextView = itemView!!.findViewById(R.id.text_group_chat_date)

        var readReceiptText: TextView = itemView!!.findViewById(R.id.text_group_chat_read_receipt)
        var profileImage: ImageView = itemView!!.findViewById(R.id.image_group_chat_profile)

        @SuppressLint("SetTextI18n")
        fun bind(
            context: Context, message: FileMessage, channel: GroupChannel?,
            isNewDay: Boolean, isContinuous: Boolean, listener: OnItemClickListener?
        ) {
            fileNameText.text = message.name
            timeText.text = SendbirdDateUtils.formatTime(message.createdAt)

            val sender = message.sender
            val senderUserId = sender?.userId ?: "Not a real user id. This situation should not happen"
            val participant = SBParticipantProvider.getParticipant(senderUserId)

            if (channel != null) {
                hideTheUnreadCountTextView(readReceiptText)
            }
            if (isNewDay) {
                dateText.visibility = View.VISIBLE
                dateText.text = SendbirdDateUtils.formatDate(message.createdAt)
            } else {
                dateText.visibility = View.GONE
            }
            if (isContinuous) {
                profileImage.visibility = View.INVISIBLE
                nicknameText.visibility = View.GONE
            } else {
                if (participant != null) {
                    profileImage.visibility = View.VISIBLE
                    ImageUtils.loadImage(
                        profileImage,
                        participant.avatarUrl.toString(),
                        R.drawable.john_doe,
                        R.drawable.john_doe
                    )
                    nicknameText.visibility = View.VISIBLE
                    nicknameText.text = participant.name
                } else {
                    profileImage.visibility = View.VISIBLE
                    ImageUtils.loadImage(profileImage, null, R.drawable.john_doe, R.drawable.john_doe)
                    nicknameText.visibility = View.VISIBLE
                    nicknameText.text = sender?.nickname ?: ""
                }
            }
            listener?.let { itemView.setOnClickListener { listener.onFileMessageItemClick(message) } }
        }
    }

    /**
     * An inner class for the same reason as MyFileMessageHolder: its status block reads the
     * resending set and registers the progress indicator.
     */
    private inner class MyImageFileMessageHolder internal constructor(itemView: View?) :
        RecyclerView.ViewHolder(itemView!!) {
        var timeText: TextView = itemView!!.findViewById(R.id.text_group_chat_time)
        var readReceiptText: TextView = itemView!!.findViewById(R.id.text_group_chat_read_receipt)
        var dateText: TextView = itemView!!.findViewById(R.id.text_group_chat_date)
        var fileThumbnailImage: ImageView = itemView!!.findViewById(R.id.image_group_chat_file_thumbnail)
        var circleProgressBar: CircularProgressIndicator = itemView!!.findViewById(R.id.circle_progress)

        @SuppressLint("SetTextI18n")
        fun bind(
            context: Context, message: FileMessage, channel: GroupChannel?,
            isNewDay: Boolean, isTempMessage: Boolean, isFailedMessage: Boolean,
            tempFileMessageUri: Uri?, listener: OnItemClickListener?
        ) {
            timeText.text = SendbirdDateUtils.formatTime(message.createdAt)

            // Show the file message's state (sending, uploading, etc.)
            if (message.sendingStatus == BaseMessage.SendingStatus.PENDING
                || isFailedMessage && mResendingMessageSet.contains(message.requestId)
            ) {
                readReceiptText.setText(R.string.message_sending)
                readReceiptText.visibility = View.GONE
                circleProgressBar.visibility = View.VISIBLE
                mFileMessageMap[message] = circleProgressBar
            } else {
                if (isTempMessage) {
                    readReceiptText.setText(R.string.message_failed)
                    readReceiptText.visibility = View.VISIBLE
                    circleProgressBar.visibility = View.GONE
                    mFileMessageMap.remove(message)
                } else {
                    circleProgressBar.visibility = View.GONE
                    mFileMessageMap.remove(message)
                    hideTheUnreadCountTextView(readReceiptText)
                }
            }

            // Show the date header for the first message of a day
            if (isNewDay) {
                dateText.visibility = View.VISIBLE
                dateText.text = SendbirdDateUtils.formatDate(message.createdAt)
            } else {
                dateText.visibility = View.GONE
            }
            // While the message has no server id and a local Uri was recorded, the local file is
            // shown, and null is passed where the other calls pass the current drawable.
            if (isTempMessage && tempFileMessageUri != null) {
                SendbirdImageUtils.displayImageFromUrl(
                    context,
                    tempFileMessageUri.toString(),
                    fileThumbnailImage,
                    null
                )
            } else {
                // thumbnails is asserted non-null with !!. When thumbnails exist, GIFs load the
                // full file url along with the first thumbnail's url, and other images load only
                // the first thumbnail. Without thumbnails, both kinds load message.url. Example:
                // type 'image/gif' with one thumbnail calls displayGifImageFromUrl with
                // message.url and thumbnails[0].url.
                val thumbnails = message.thumbnails
                if (thumbnails!!.size > 0) {
                    // contains, not startsWith: any type with 'gif' anywhere in it, after
                    // lowercasing, takes the GIF loader.
                    if (message.type.lowercase(Locale.ROOT).contains("gif")) {
                        SendbirdImageUtils.displayGifImageFromUrl(
                            context,
                            message.url, fileThumbnailImage,
                            thumbnails[0].url,
                            fileThumbnailImage.drawable
                        )
                    } else {
                        SendbirdImageUtils.displayImageFromUrl(
                            context,
                            thumbnails[0].url,
                            fileThumbnailImage,
                            fileThumbnailImage.drawable
                        )
                    }
                } else {
                    if (message.type.lowercase(Locale.ROOT).contains("gif")) {
                        SendbirdImageUtils.displayGifImageFromUrl(
                            context,
                            message.url, fileThumbnailImage,
                            null,
                            fileThumbnailImage.drawable
                        )
                    } else {
                        SendbirdImageUtils.displayImageFromUrl(
                            context,
                            message.url,
                            fileThumbnailImage,
                            fileThumbnailImage.drawable
                        )
                    }
                }
            }
            listener?.let { itemView.setOnClickListener { listener.onFileMessageItemClick(message) } }
        }
    }

    /**
     * Follows the same image-loading rules as MyImageFileMessageHolder, but without the local-Uri
     * path, because this holder receives no temp flags.
     */
    private class OtherImageFileMessageHolder internal constructor(itemView: View?) :
        RecyclerView.ViewHolder(itemView!!) {
        var timeText: TextView = itemView!!.findViewById(R.id.text_group_chat_time)
        var nicknameText: TextView = itemView!!.findViewById(R.id.text_group_chat_nickname)
        var readReceiptText: TextView = itemView!!.findViewById(R.id.text_group_chat_read_receipt)
        var dateText: TextView = itemView!!.findViewById(R.id.text_group_chat_date)
        var profileImage: ImageView = itemView!!.findViewById(R.id.image_group_chat_profile)
        var fileThumbnailImage: ImageView = itemView!!.findViewById(R.id.image_group_chat_file_thumbnail)

        @SuppressLint("SetTextI18n")
        fun bind(
            context: Context, message: FileMessage, channel: GroupChannel?,
            isNewDay: Boolean, isContinuous: Boolean, listener: OnItemClickListener?
        ) {
            timeText.text = SendbirdDateUtils.formatTime(message.createdAt)

            val sender = message.sender
            val senderUserId = sender?.userId ?: "Not a real user id. This situation should not happen"
            val participant = SBParticipantProvider.getParticipant(senderUserId)

            if (channel != null) {
                hideTheUnreadCountTextView(readReceiptText)
            }
            if (isNewDay) {
                dateText.visibility = View.VISIBLE
                dateText.text = SendbirdDateUtils.formatDate(message.createdAt)
            } else {
                dateText.visibility = View.GONE
            }
            if (isContinuous) {
                profileImage.visibility = View.INVISIBLE
                nicknameText.visibility = View.GONE
            } else {
                if (participant != null) {
                    profileImage.visibility = View.VISIBLE
                    ImageUtils.loadImage(
                        profileImage,
                        participant.avatarUrl.toString(),
                        R.drawable.john_doe,
                        R.drawable.john_doe
                    )
                    nicknameText.visibility = View.VISIBLE
                    nicknameText.text = participant.name
                } else {
                    profileImage.visibility = View.VISIBLE
                    ImageUtils.loadImage(profileImage, null, R.drawable.john_doe, R.drawable.john_doe)
                    nicknameText.visibility = View.VISIBLE
                    nicknameText.text = sender?.nickname ?: ""
                }
            }
            val thumbnails = message.thumbnails
            if (thumbnails!!.size > 0) {
                if (message.type.lowercase(Locale.ROOT).contains("gif")) {
                    SendbirdImageUtils.displayGifImageFromUrl(
                        context,
                        message.url, fileThumbnailImage,
                        thumbnails[0].url,
                        fileThumbnailImage.drawable
                    )
                } else {
                    SendbirdImageUtils.displayImageFromUrl(
                        context,
                        thumbnails[0].url,
                        fileThumbnailImage,
                        fileThumbnailImage.drawable
                    )
                }
            } else {
                if (message.type.lowercase(Locale.ROOT).contains("gif")) {
                    SendbirdImageUtils.displayGifImageFromUrl(
                        context,
                        message.url, fileThumbnailImage,
                        null,
                        fileThumbnailImage.drawable
                    )
                } else {
                    SendbirdImageUtils.displayImageFromUrl(
                        context,
                        message.url,
                        fileThumbnailImage,
                        fileThumbnailImage.drawable
                    )
                }
            }
            listener?.let { itemView.setOnClickListener { listener.onFileMessageItemClick(message) } }
        }
    }

    class IdiotObject<T : Toplink.Object> {
        var `object`: T? = null
            private set
    }

    /**
     * Handles status and the progress indicator the same way as the other own file holders, so
     * upload progress for videos also goes through mFileMessageMap.
     */
    private inner class MyVideoFileMessageHolder internal constructor(itemView: View?) :
        RecyclerView.ViewHolder(itemView!!) {
        var timeText: TextView = itemView!!.findViewById(R.id.text_group_chat_time)
        var readReceiptText: TextView = itemView!!.findViewById(R.id.text_group_chat_read_receipt)
        var dateText: TextView = itemView!!.findViewById(R.id.text_group_chat_date)
        var fileThumbnailImage: ImageView = itemView!!.findViewById(R.id.image_group_chat_file_thumbnail)
        var circleProgressBar: CircularProgressIndicator = itemView!!.findViewById(R.id.circle_progress)

        @SuppressLint("SetTextI18n")
        fun bind(
            context: Context, message: FileMessage, channel: GroupChannel?,
            isNewDay: Boolean, isTempMessage: Boolean, isFailedMessage: Boolean,
            tempFileMessageUri: Uri?, listener: OnItemClickListener?
        ) {
            timeText.text = SendbirdDateUtils.formatTime(message.createdAt)

            // Show the file message's state (sending, uploading, etc.)
            if (message.sendingStatus == BaseMessage.SendingStatus.PENDING
                || isFailedMessage && mResendingMessageSet.contains(message.requestId)
            ) {
                readReceiptText.setText(R.string.message_sending)
                readReceiptText.visibility = View.GONE
                circleProgressBar.visibility = View.VISIBLE
                mFileMessageMap[message] = circleProgressBar
            } else {
                if (isTempMessage) {
                    readReceiptText.setText(R.string.message_failed)
                    readReceiptText.visibility = View.VISIBLE
                    circleProgressBar.visibility = View.GONE
                    mFileMessageMap.remove(message)
                } else {
                    circleProgressBar.visibility = View.GONE
                    mFileMessageMap.remove(message)
                    hideTheUnreadCountTextView(readReceiptText)
                }
            }

            // Show the date header for the first message of a day
            if (isNewDay) {
                dateText.visibility = View.VISIBLE
                dateText.text = SendbirdDateUtils.formatDate(message.createdAt)
            } else {
                dateText.visibility = View.GONE
            }
            // A local video Uri goes through the image loader. Once the message has an id, or when
            // no Uri is recorded, only the first thumbnail is considered.
            if (isTempMessage && tempFileMessageUri != null) {
                SendbirdImageUtils.displayImageFromUrl(
                    context,
                    tempFileMessageUri.toString(),
                    fileThumbnailImage,
                    null
                )
            } else {
                val thumbnails = message.thumbnails
                // With an empty thumbnail list nothing is loaded, and the image view keeps its
                // current content.
                if (thumbnails!!.size > 0) {
                    SendbirdImageUtils.displayImageFromUrl(
                        context,
                        thumbnails[0].url,
                        fileThumbnailImage,
                        fileThumbnailImage.drawable
                    )
                }
            }
            listener?.let { itemView.setOnClickListener { listener.onFileMessageItemClick(message) } }
        }
    }

    /**
     * Handles sender and grouping the same way as the other holders for other users' messages; for
     * the thumbnail it uses only the first server thumbnail.
     */
    private class OtherVideoFileMessageHolder internal constructor(itemView: View?) :
        RecyclerView.ViewHolder(itemView!!) {
        var timeText: TextView = itemView!!.findViewById(R.id.text_group_chat_time)
        var nicknameText: TextView = itemView!!.findViewById(R.id.text_group_chat_nickname)
        var readReceiptText: TextView = itemView!!.findViewById(R.id.text_group_chat_read_receipt)
        var dateText: TextView = itemView!!.findViewById(R.id.text_group_chat_date)
        var profileImage: ImageView = itemView!!.findViewById(R.id.image_group_chat_profile)
        var fileThumbnailImage: ImageView = itemView!!.findViewById(R.id.image_group_chat_file_thumbnail)
        @SuppressLint("SetTextI18n")
        fun bind(
            context: Context, message: FileMessage, channel: GroupChannel?,
            isNewDay: Boolean, isContinuous: Boolean, listener: OnItemClickListener?
        ) {
            timeText.text = SendbirdDateUtils.formatTime(message.createdAt)

            val sender = message.sender
            val senderUserId = sender?.userId ?: "Not a real user id. This situation should not happen"
            val participant = SBParticipantProvider.getParticipant(senderUserId)

            if (channel != null) {
                hideTheUnreadCountTextView(readReceiptText)
            }
            if (isNewDay) {
                dateText.visibility = View.VISIBLE
                dateText.text = SendbirdDateUtils.formatDate(message.createdAt)
            } else {
                dateText.visibility = View.GONE
            }
            if (isContinuous) {
                profileImage.visibility = View.INVISIBLE
                nicknameText.visibility = View.GONE
            } else {
                if (participant != null) {
                    profileImage.visibility = View.VISIBLE
                    ImageUtils.loadImage(
                        profileImage,
                        participant.avatarUrl.toString(),
                        R.drawable.john_doe,
                        R.drawable.john_doe
                    )
                    nicknameText.visibility = View.VISIBLE
                    nicknameText.text = participant.name
                } else {
                    profileImage.visibility = View.VISIBLE
                    ImageUtils.loadImage(profileImage, null, R.drawable.john_doe, R.drawable.john_doe)
                    nicknameText.visibility = View.VISIBLE
                    nicknameText.text = sender?.nickname ?: ""
                }
            }
            // Only the first thumbnail is used; with none, the image view is left unchanged.
            val thumbnails = message.thumbnails
            if (thumbnails!!.size > 0) {
                SendbirdImageUtils.displayImageFromUrl(
                    context,
                    thumbnails[0].url,
                    fileThumbnailImage,
                    fileThumbnailImage.drawable
                )
            }
            listener?.let { itemView.setOnClickListener { listener.onFileMessageItemClick(message) } }
        }
    }

    /**
     * Shows only the text and the date header. It installs no click or long-click handlers, so
     * onAdminMessageItemLongClick is never called from this holder.
     */
    private class AdminMessageHolder internal constructor(itemView: View?) :
        RecyclerView.ViewHolder(itemView!!) {
        private val messageText: TextView = itemView!!.findViewById(R.id.text_group_chat_message)
        private val dateText: TextView = itemView!!.findViewById(R.id.text_group_chat_date)

        fun bind(
            context: Context, message: AdminMessage,
            channel: GroupChannel?, isNewDay: Boolean
        ) {
            messageText.text = message.message

            // Show the date header for the first message of a day
            if (isNewDay) {
                dateText.visibility = View.VISIBLE
                dateText.text = SendbirdDateUtils.formatDate(message.createdAt)
            } else {
                dateText.visibility = View.GONE
            }
        }
    }

    /**
     * The view-type ids only need to be distinct, since each value travels from getItemViewType to
     * onCreateViewHolder and onBindViewHolder; -1 stays free for the fallback row.
     * URL_PREVIEW_CUSTOM_TYPE is public and is the customType value that turns on the preview
     * card.
     */
    companion object {
        private const val VIEW_TYPE_USER_MESSAGE_ME = 10
        private const val VIEW_TYPE_USER_MESSAGE_OTHER = 11
        private const val VIEW_TYPE_FILE_MESSAGE_ME = 20
        private const val VIEW_TYPE_FILE_MESSAGE_OTHER = 21
        private const val VIEW_TYPE_FILE_MESSAGE_IMAGE_ME = 22
        private const val VIEW_TYPE_FILE_MESSAGE_IMAGE_OTHER = 23
        private const val VIEW_TYPE_FILE_MESSAGE_VIDEO_ME = 24
        private const val VIEW_TYPE_FILE_MESSAGE_VIDEO_OTHER = 25
        private const val VIEW_TYPE_ADMIN_MESSAGE = 30
        const val URL_PREVIEW_CUSTOM_TYPE = "url_preview"
        // Session Message
        private const val VIEW_TYPE_SESSION_MESSAGE_ME = 100
        private const val VIEW_TYPE_SESSION_MESSAGE_OTHER = 101
        private const val VIEW_TYPE_CUSTOM_MESSAGE_ME = 12
        private const val VIEW_TYPE_CUSTOM_MESSAGE_OTHER = 13

        // Member Message
        private const val VIEW_TYPE_MEMBER_MESSAGE_ME = 102
        private const val VIEW_TYPE_MEMBER_MESSAGE_OTHER = 103

        // Event Message
        private const val VIEW_TYPE_EVENT_MESSAGE_ME = 104
        private const val VIEW_TYPE_EVENT_MESSAGE_OTHER = 105

        // Project Message
        private const val VIEW_TYPE_PROJECT_MESSAGE_ME = 106
        private const val VIEW_TYPE_PROJECT_MESSAGE_OTHER = 107

        /**
         * Uses INVISIBLE rather than GONE so the status text's space stays in the layout. It lives
         * in the companion object so the nested holders can call it without an adapter instance.
         */
        fun hideTheUnreadCountTextView(readReceiptText: TextView) {
            readReceiptText.visibility = View.INVISIBLE
        }
    }
}
