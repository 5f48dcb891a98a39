package com.galnotro.maa.sendbird.utils

import android.content.Context
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.SendBirdException
import com.sendbird.android.UserMessage
import com.sendbird.syncmanager.SendBirdSyncManager
import com.sendbird.syncmanager.handler.CompletionHandler

/**
 * Helpers around the chat's local sync cache. Message lists here are ordered newest first, as the
 * chat adapter shows them.
 */
object SyncManagerUtils {

    /**
     * Opens the user's sync cache; the handler gets null on success or the error.
     */
    fun setup(context: Context, userId: String?, handler: (SendBirdException?) -> Unit) {
        SendBirdSyncManager.setup(context, userId, CompletionHandler { e -> handler(e) })
    }

    /**
     * Where a new message goes so that the list stays newest first, or -1 when the message is
     * already in it.
     */
    fun findIndexOfMessage(messages: List<BaseMessage>, newMessage: BaseMessage): Int {
        if (getIndexOfMessage(messages, newMessage) != -1) {
            return -1
        }
        val index = messages.indexOfFirst { it.createdAt <= newMessage.createdAt }
        return if (index == -1) messages.size else index
    }

    /**
     * The position of the same message, or -1. A message the server has not stored yet has id 0,
     * so it is matched by the request id it was sent with.
     */
    fun getIndexOfMessage(messages: List<BaseMessage>, targetMessage: BaseMessage): Int =
        if (targetMessage.messageId == 0L) {
            val requestId = requestIdOf(targetMessage)
            if (requestId == null) -1 else messages.indexOfFirst { requestIdOf(it) == requestId }
        } else {
            messages.indexOfFirst { it.messageId == targetMessage.messageId }
        }

    private fun requestIdOf(message: BaseMessage): String? = when (message) {
        is UserMessage -> message.requestId
        is FileMessage -> message.requestId
        else -> null
    }
}
