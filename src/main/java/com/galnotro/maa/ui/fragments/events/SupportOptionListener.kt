/*
 * Handles a pick in the help dialog. The dialog is dismissed first, then the option index routes
 * the user to messaging, live chat or the help center, and any other index does nothing. Messaging
 * and help-center picks navigate through the host main activity. The live chat pick first asks the
 * chat service whether agents are online, and the answer arrives asynchronously. A tracking call
 * is made only on paths that go ahead: messaging when it is enabled, chat once an availability
 * result comes back, and help every time.
 */
package com.galnotro.maa.ui.fragments.events

import com.salesforce.android.chat.core.ChatConfiguration
import com.salesforce.android.chat.core.ChatCore
import com.salesforce.android.chat.core.model.AvailabilityState
import com.galnotro.maa.R
import com.galnotro.maa.connection.EventsConnectionManager
import com.galnotro.maa.data.User
import com.galnotro.maa.livechat.LiveChatUtils
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.dialogs.HelpDialogFragment
import com.galnotro.maa.ui.fragments.toplink.WebViewFragment

internal class SupportOptionListener(
        private val helpDialogFragment: HelpDialogFragment,
        private val isFeatureActive: Boolean?,
        private val baseFragment: BaseMoreFragment
) : HelpDialogFragment.HelpDialogFragmentOnClickListener {

    override fun onOptionSelected(optionSelected: Int) {
        helpDialogFragment.dismiss()
        when (optionSelected) {
            // Option 0 acts only when messaging is enabled. The participant id comes from
            // getPemIfAny, and nothing happens if that returns null or has no id.
            0 -> {
                if (SendbirdMessagesService.isMessagingEnabled()) {
                    BaseMoreFragment.trackHelpAction("message", baseFragment.context)
                    val pemIfAny = BaseEventFragment.getPemIfAny()
                    val id = pemIfAny?.id
                    if (id != null) {
                        (baseFragment.activity as MainActivity?)?.navigateToMessageForParticipantId(id)
                    }
                }
            }
            1 -> {
                val currentUser = User.current
                // Live chat needs a signed-in user, the user's live_chat_available flag and an
                // explicit true feature flag. A null feature flag counts as off and falls through
                // to the unavailable alert.
                if (currentUser != null
                        && currentUser.live_chat_available
                        && (isFeatureActive == true)) {
                    // Check the agent availability
                    val configBuilder = ChatConfiguration.Builder(
                            LiveChatUtils.kSalesforceOrgId,
                            LiveChatUtils.kSalesforceMainButtonId,
                            LiveChatUtils.kSalesforceDeploymentId,
                            LiveChatUtils.kSalesforceLiveAgentPod)
                    // check() returns an async handle, so the result is handled in the callback
                    // below rather than on this line.
                    val async = ChatCore.configureAgentAvailability(configBuilder.build()).check()
                    async.onResult { _, availability ->
                        BaseMoreFragment.trackHelpAction("chat", baseFragment.context)
                        // Only AgentsAvailable starts the chat. NoAgentsAvailable and every other
                        // status show the same unavailable alert, whose action opens feedback.
                        when (availability.status) {
                            AvailabilityState.Status.AgentsAvailable -> BaseMoreFragment.startChat(baseFragment.activity)

                            AvailabilityState.Status.NoAgentsAvailable -> BaseMoreFragment.displayAlertWithTitleMessageAndAction(
                                    baseFragment.activity,
                                    baseFragment.getString(R.string.live_chat_agent_unavailable),
                                    baseFragment.getString(R.string.live_chat_contact_us),
                                    { BaseMoreFragment.sendFeedback(baseFragment.context) }
                            )

                            else -> BaseMoreFragment.displayAlertWithTitleMessageAndAction(
                                    baseFragment.activity,
                                    baseFragment.getString(R.string.live_chat_agent_unavailable),
                                    baseFragment.getString(R.string.live_chat_contact_us),
                                    { BaseMoreFragment.sendFeedback(baseFragment.context) }
                            )
                        }
                    }
                } else {
                    // This is the same alert shown when no agents are online, but it is reached
                    // without tracking a chat action.
                    BaseMoreFragment.displayAlertWithTitleMessageAndAction(
                            baseFragment.activity,
                            baseFragment.getString(R.string.live_chat_agent_unavailable),
                            baseFragment.getString(R.string.live_chat_contact_us),
                            { BaseMoreFragment.sendFeedback(baseFragment.context) }
                    )
                }
            }
            // Option 2 opens the help center address in a web view as a detail screen.
            2 -> {
                BaseMoreFragment.trackHelpAction("Help", baseFragment.context)
                val generalAgendaFragment = WebViewFragment.newInstance(EventsConnectionManager.HELPCENTER_SSO)
                (baseFragment.activity as MainActivity?)?.showDetail(generalAgendaFragment, false)
            }
            else -> {
            }
        }
    }

}
