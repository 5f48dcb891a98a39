/*
 * Runs after the initial message fetch and ignores its result flags: it loads failed messages,
 * then on the UI thread shows a toast if there are no messages while offline, marks everything
 * read when the chat is displayed, and scrolls to the last read position.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.widget.Toast
import com.sendbird.android.SendBirdException
import com.sendbird.syncmanager.handler.FetchCompletionHandler
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils

class InitialMessagesFetchHandler(private val fragment: GroupChatFragment) : FetchCompletionHandler {
    override fun onCompleted(p0: Boolean, p1: SendBirdException?) {
        fragment.mMessageCollection?.fetchFailedMessages {
            val activity = fragment.activity
            activity?.runOnUiThread {
                if (fragment.mMessageCollection?.messageCount == 0) {
                    // Handle error, no messages
                    if(!Utils.isOnline()) Toast.makeText(activity, R.string.messages_loading_failure_disclaimer, Toast.LENGTH_SHORT).show()
                }

                if (fragment.properlyIsDisplayed()) {
                    fragment.mChatAdapter?.markAllMessagesAsRead()
                }

                fragment.mChatAdapter?.let {
                    val lastReadPosition = it.getLastReadPosition(fragment.mLastRead)
                    // The offset is half the list height, putting the last read message near
                    // mid-screen; with no list view the scroll is skipped.
                    fragment.mRecyclerView?.height?.div(2)?.let { offset ->
                        fragment.mLayoutManager?.scrollToPositionWithOffset(lastReadPosition,
                                offset
                        )
                    }
                }

            }
        }
    }

}
