package com.galnotro.maa.ui.fragments.events

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.salesforce.android.chat.core.ChatConfiguration
import com.salesforce.android.chat.ui.ChatUI
import com.salesforce.android.chat.ui.ChatUIConfiguration
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.livechat.LiveChatUtils
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.base.general.GeneralAdapter
import com.galnotro.maa.ui.fragments.base.general.GeneralListConfiguratorObject
import com.galnotro.maa.ui.fragments.base.general.viewholders.ImageTextObject
import com.galnotro.maa.ui.fragments.base.general.viewholders.ImageTextViewHolder
import com.galnotro.maa.ui.fragments.dialogs.HelpDialogFragment
import com.galnotro.maa.ui.fragments.toplink.MasqueradeAsListFragment

/**
 * The More tab of both modes: a list of the places not on the bottom bar (communities, initiatives,
 * the other mode, help, settings) and of account actions. [getFragmentType] says which mode.
 */
abstract class BaseMoreFragment : Fragment() {

    enum class Type {
        TYPE_MORE_EVENTS,
        TYPE_MORE_TOPLINK
    }

    abstract fun getFragmentType(): Type

    private var mList: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.empty_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mList = view.findViewById(R.id.empty_list)
        mList?.layoutManager = LinearLayoutManager(context)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on each return, as the user, the communities and the switched-to user may change.
        reloadDatasource()
    }

    private fun reloadDatasource() {
        val dataSet = arrayListOf<GeneralListConfiguratorObject>()
        val user = User.current
        val parent = User.getParent()

        if (getFragmentType() == Type.TYPE_MORE_TOPLINK) {
            dataSet.add(row(getString(R.string.browse_communities)) { BrowseCommunitiesAction(this)() })
            Toplink.Communities.all.values.firstOrNull()?.let { community ->
                dataSet.add(row(community.name, community.imageUrl) { CommunityDetailsAction(community, this)() })
            }
        }
        dataSet.add(row(getString(R.string.platform_initiatives)) { InitiativesAction(this)() })

        if (getFragmentType() == Type.TYPE_MORE_EVENTS) {
            if (user?.canSwitchToToplinkMode() == true) {
                dataSet.add(row(getString(R.string.leave_event_mode)) {
                    // The other mode is not available while switched to another user.
                    if (User.getParent() == null) {
                        openMode(ToplinkActivity::class.java, true)
                    } else {
                        ToplinkDisabledNotifier(this).show()
                    }
                })
            }
        } else if (CurrentEvent.load() != null) {
            dataSet.add(row(getString(R.string.settings_launch_event_mode)) { openMode(EventsActivity::class.java, false) })
        }

        dataSet.add(row(getString(R.string.support)) { showHelp() })
        dataSet.add(row(getString(R.string.settings)) {
            (activity as MainActivity?)?.showDetail(EventsSettingsFragment(), false)
        })

        if (user?.super_admin == true && parent == null) {
            dataSet.add(row(getString(R.string.masquerade_as)) {
                (activity as MainActivity?)?.showDetail(MasqueradeAsListFragment(), false)
            })
        }
        if (parent != null) {
            val title = getString(R.string.log_back_in_as).replace("%s", parent.full_name ?: "")
            if (getFragmentType() == Type.TYPE_MORE_EVENTS) {
                dataSet.add(row(title) { SwitchUserDialogOpener(this).show() })
            } else {
                dataSet.add(row(title) { ToplinkSwitchUserDialogOpener(this).show() })
            }
        }

        mList?.adapter = GeneralAdapter(dataSet)
    }

    private fun row(text: CharSequence?, imageUrl: String? = null, onClick: () -> Unit): GeneralListConfiguratorObject {
        return GeneralListConfiguratorObject().apply {
            dataObject = ImageTextObject().also {
                it.text = text
                it.imageUrl = imageUrl
                it.placeholderResId = R.drawable.community_placeholder
            }
            viewHolder = object : ImageTextViewHolder(LayoutInflater.from(context).inflate(R.layout.image_text_list_item, mList, false)) {
                override fun onItemClick(dataObject: Any) {
                    onClick()
                }
            }
        }
    }

    private fun openMode(activityClass: Class<out MainActivity>, toToplink: Boolean) {
        val fragmentActivity = activity ?: return
        val intent = Intent(fragmentActivity, activityClass)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        if (toToplink) {
            fragmentActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
        } else {
            fragmentActivity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
        }
        fragmentActivity.finish()
    }

    /**
     * The help dialog offers messaging the engagement manager and live chat only where they are
     * available; SupportOptionListener carries out the choice.
     */
    private fun showHelp() {
        val isLiveAgentActive = (activity as MainActivity?)?.viewModel?.isLiveAgentActive()
        val isLiveChatAvailable = User.current?.live_chat_available == true && isLiveAgentActive == true
        val isMessagingEnabled = BaseEventFragment.getPemIfAny() != null && SendbirdMessagesService.isMessagingEnabled()
        val dialog = HelpDialogFragment.newInstance(isLiveChatAvailable, isMessagingEnabled)
        dialog.listener = SupportOptionListener(dialog, isLiveAgentActive, this)
        activity?.supportFragmentManager?.let { dialog.show(it, HELP_DIALOG_TAG) }
    }

    companion object {
        private const val HELP_DIALOG_TAG = "HelpDialogFragmentTAG"

        fun trackHelpAction(action: String, context: Context?) {
            Tracker.track(context, "Help", "action", action)
        }

        /**
         * Opens a live chat with an agent, with the user's details filled in the pre-chat form.
         */
        fun startChat(activity: FragmentActivity?) {
            if (activity == null) return
            val (userData, entities) = LiveChatUtils.getPrechatFieldsAndEntities()
            val configuration = ChatConfiguration.Builder(
                    LiveChatUtils.kSalesforceOrgId,
                    LiveChatUtils.kSalesforceMainButtonId,
                    LiveChatUtils.kSalesforceDeploymentId,
                    LiveChatUtils.kSalesforceLiveAgentPod)
                    .chatUserData(userData)
                    .chatEntities(entities)
                    .build()
            val startChatAction = StartChatAction(activity)
            ChatUI.configure(ChatUIConfiguration.create(configuration))
                    .createClient(activity)
                    .onResult { async, client -> startChatAction(async, client) }
        }

        /**
         * May be called from a background callback; the alert is shown on the UI thread. The
         * positive button runs the action.
         */
        fun displayAlertWithTitleMessageAndAction(activity: Activity?, title: String, message: String, action: () -> Unit) {
            activity?.runOnUiThread {
                AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { _, _ -> action() }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
            }
        }

        /**
         * Opens a mail to the feedback address with the event, OS version and device model.
         */
        fun sendFeedback(context: Context?) {
            if (context == null) return
            val body = " \n -- \nEvent: " + CurrentEvent.load()?.name + " \nOS version: " + Build.VERSION.RELEASE +
                    " \nDevice model: " + Build.MODEL
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "Android Forum Events app feedback")
            intent.putExtra(Intent.EXTRA_TEXT, body)
            intent.type = "text/html"
            context.startActivity(Intent.createChooser(intent, "Send mail").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
