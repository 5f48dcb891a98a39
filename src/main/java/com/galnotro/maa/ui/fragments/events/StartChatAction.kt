/*
 * Callback, run with a ready chat UI client, that starts a live chat session on the given activity
 * and then registers two listeners on that client.
 */
package com.galnotro.maa.ui.fragments.events

import androidx.fragment.app.FragmentActivity
import com.salesforce.android.chat.core.SessionInfoListener
import com.salesforce.android.chat.core.model.ChatSessionInfo
import com.salesforce.android.chat.ui.ChatUIClient
import com.salesforce.android.chat.ui.PreChatUIListener
import com.salesforce.android.service.common.utilities.control.Async
import com.galnotro.maa.common.Utils

internal class StartChatAction(private val activity: FragmentActivity) : ((Async<*>, ChatUIClient) -> Unit) {

    override fun invoke(params: Async<*>, client: ChatUIClient) {
        client.startChatSession(this.activity)
        // Both pre-chat callbacks are empty, so cancel and submit events are received but ignored.
        client.addPreChatUIListener(object : PreChatUIListener {
            override fun onPreChatCancelled() {}

            override fun onPreChatSubmitted() {}
        })

        client.addSessionInfoListener(object : SessionInfoListener {
            override fun onSessionInfoReceived(sessionInfo: ChatSessionInfo?) {
                // A null session info logs the text null as the visitor id.
                Utils.logInfo("Visitor id for live chat is " + sessionInfo?.visitorId)
            }
        })
    }

}
