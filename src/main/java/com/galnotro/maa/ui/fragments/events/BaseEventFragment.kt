/*
 * Base screen for an event's home page: it inflates a layout chosen by the subclass and wires up
 * the toolbar and search, then fills in the current event's header, a health-status card built
 * from the profile's access control, and an embedded newsfeed with a tap-to-post composer row.
 * Work starts in onViewCreated. A fragment-scoped view model reports community and profile
 * results, and each report runs the feed and health setup again, so both setup methods must cope
 * with being called repeatedly. Two local broadcast receivers are registered in onStart and
 * removed in onStop: one refreshes the header when the current event changes, and one hides the
 * "view all" link when the feed reports it is empty. A help lambda opens a dialog that routes to
 * messaging, live chat or the help center. The companion's getPemIfAny chooses which primary
 * engagement manager to use.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.EventsConnectionManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.User
import com.galnotro.maa.livechat.LiveChatUtils
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.dialogs.HelpDialogFragment
import com.galnotro.maa.ui.fragments.toplink.BaseNewsfeedFragment
import com.galnotro.maa.ui.fragments.toplink.BaseSearchFeedFragment
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment
import com.galnotro.maa.ui.fragments.toplink.EventDetailsSearchFragment
import com.galnotro.maa.ui.fragments.toplink.EventNewsfeedFragment
import com.galnotro.maa.ui.fragments.toplink.ToplinkComposer
import com.galnotro.maa.ui.fragments.toplink.WebViewFragment

import com.salesforce.android.chat.core.ChatConfiguration
import com.salesforce.android.chat.core.ChatCore
import com.salesforce.android.chat.core.model.AvailabilityState

/**
 * Subclasses supply only layoutRes. That layout must contain main_toolbar with a
 * toolbar_title_textview inside it, because both are dereferenced without null checks. The other
 * views are looked up with safe calls, and any that are missing are skipped.
 */
abstract class BaseEventFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is not attached here (attachToRoot is false) because the fragment manager adds
        // it to the container itself.
        return inflater.inflate(layoutRes, container, false)
    }

    /**
     * Layout resource inflated by onCreateView. It is read before any view exists, so it must not
     * depend on view state.
     */
    abstract val layoutRes: Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The header receiver is registered as soon as the view exists. onStart registers it
        // again, and onStop's unregister removes it.
        LocalBroadcastManager.getInstance(App.instance)
            .registerReceiver(
                currentEventDidUpdateReceiver,
                IntentFilter(CurrentEvent.CURRENT_EVENT_SET)
            )

        // The nullable casts only tolerate a null activity. The host must be a MainActivity (and
        // so an AppCompatActivity), because any other activity type throws a ClassCastException.
        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)

        (activity as MainActivity?)?.showNotificationMenuItem(R.color.white)

        // The search button layout is added to the toolbar first, so that the search_button lookup
        // below can find it. If it is missing, the safe call simply attaches no listener.
        ToplinkUtils.inflate(toolbar, R.layout.search_button, true)
        toolbar.findViewById<TextView>(R.id.toolbar_title_textview).setText(R.string.home)
        toolbar.findViewById<View>(R.id.search_button)?.setOnClickListener {
            // Search is gated by the "search:access" permission check. It opens an event-scoped
            // search for the stored current event and does nothing when no event is stored.
            activity.checkUserPermissionAndAccessFeature("search:access", trackerValue = "Search") {
                CurrentEvent.load()?.let {

                    // searchObjectType is null, and the event's id and name identify what to
                    // search within. The search is tagged with the "Overview" origin.
                    val fragment = EventDetailsSearchFragment.newInstance(searchObjectType = null, itemId = it.id, itemName = it.name, itemType = BaseSearchFeedFragment.ItemType.EVENT, useCache = true, mixpanelType = "Overview")

                    (activity as MainActivity?)?.showDetail(fragment, false)
                }
            }
        }

        // The header is drawn from stored data right away, before any network-backed view model
        // results arrive.
        setupEventHeader()
        // The view model is scoped to this fragment, so it survives configuration changes together
        // with it.
        val model = ViewModelProvider(this).get(OngoingEventFragment.HomeViewModel::class.java)
        // Success and error both rebuild the feed section. The feed therefore still appears even
        // when loading community details fails.
        model.observeCommunity(this, observer = {
            setupFeedFragment()
        }, errorObserver = {
            setupFeedFragment()
        })
        // Community details are requested only when a current event with an id is stored.
        // Otherwise neither observer above fires from this call.
        CurrentEvent.load()?.id?.let {
            model.loadCommunityDetails(it)
        }
        // Passing null makes the card use the stored profile's access control right away. The
        // profile refresh below then redraws it with fresh data and rebuilds the feed section.
        setupHealthStatusUI(null)
        model.updateMyProfile(this, observer = {
            setupHealthStatusUI(it)
            setupFeedFragment()
        })
    }

    /**
     * Public so the current-event broadcast can redraw the header. It is a no-op when no event is
     * stored or the view is gone, because every lookup goes through view?.
     */
    fun setupEventHeader() {
        CurrentEvent.load()?.let { event ->
            val photoUrl = event.photoUrl()
            view?.findViewById<ImageView>(R.id.background_image)?.let {
                ImageUtils.loadImage(
                    it,
                    photoUrl,
                    R.drawable.event_card_placeholder,
                    R.drawable.event_card_placeholder
                )
            }
            view?.findViewById<TextView>(R.id.event_name)?.text =
                event.name
            // The date text comes from EventDetailsFragment.getEventPeriod, so the format matches
            // the detail screen.
            view?.findViewById<TextView>(R.id.event_date)?.text =
                EventDetailsFragment.getEventPeriod(event)
        }
    }

    /**
     * This registration is paired with the unregistration in onStop, so feed-empty updates are
     * only received while the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(App.instance)
            .registerReceiver(receiver, IntentFilter(HomeNewsfeedFragment.ACTION_FEED_UPDATED))
        LocalBroadcastManager.getInstance(App.instance)
            .registerReceiver(
                currentEventDidUpdateReceiver,
                IntentFilter(CurrentEvent.CURRENT_EVENT_SET)
            )
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(receiver)
        LocalBroadcastManager.getInstance(App.instance)
            .unregisterReceiver(currentEventDidUpdateReceiver)
    }

    /**
     * Results delivered to this fragment are also forwarded to every child fragment, including the
     * embedded newsfeed. Each child gets the same request code and decides for itself whether the
     * result applies to it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        childFragmentManager.fragments.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * This can run several times (after community success, community error and each profile
     * update). The container is hidden when there is no profile, no event-feed permission, a guest
     * user or no current event.
     */
    private fun setupFeedFragment() {
        val profile = Profile.load()
        if (profile != null && profile.hasEventFeedPermission()) {
            view?.findViewById<View>(R.id.container_feed_plus_composer)?.let { container ->
                CurrentEvent.load()?.let { event ->
                    val isGuest = User.current?.id == "guest"
                    // let is inline, so this return exits setupFeedFragment entirely, which skips
                    // the listeners and the VISIBLE call below.
                    if (isGuest) {
                        container.visibility = View.GONE
                        return
                    }

                    val eventId = event.id
                    val eventName = event.name
                    // The tag check makes repeated calls add the newsfeed child only once. The
                    // child is a HomeNewsfeedFragment, but it is stored under this tag, so both
                    // lookup and add must keep the same string.
                    if (childFragmentManager.findFragmentByTag("EventNewsfeedFragment.tag") == null) {
                        val fragment = HomeNewsfeedFragment()
                        val bundle = Bundle().apply {
                            putString("origin", "Overview")
                            putString(BaseNewsfeedFragment.ARG_OBJECT_ID, eventId)
                            putString(EventNewsfeedFragment.ARG_EVENT_ID, eventId)
                            // Posting from inside the embedded feed is disabled. New posts go
                            // through the composer row instead.
                            putBoolean(EventNewsfeedFragment.ARG_COMPOSER_ALLOWED, false)
                            putString(BaseNewsfeedFragment.ARG_POST_OBJECT_ID, eventId)
                            putString(BaseNewsfeedFragment.ARG_POST_OBJECT_TYPE, "event")
                            putString(BaseNewsfeedFragment.ARG_POST_OBJECT_NAME, eventName)
                        }
                        fragment.arguments = bundle
                        // commitAllowingStateLoss is used because this can run from asynchronous
                        // view model callbacks after the state has been saved. A normal commit
                        // would throw in that case.
                        childFragmentManager.beginTransaction()
                            .add(
                                R.id.home_newsfeed_fragment_container,
                                fragment,
                                "EventNewsfeedFragment.tag"
                            )
                            .commitAllowingStateLoss()
                    }

                    // Tapping the placeholder composer row opens the real composer for this event.
                    // The listener is set again on each call, which only replaces the previous
                    // one.
                    view?.findViewById<View>(R.id.composer_fake_layout)?.setOnClickListener {
                        ToplinkComposer.newInstance(eventId, "event", eventName)
                            .apply {
                                // The composer's target is this fragment, with the post/edit
                                // request code, so the composer can hand its result back here.
                                setTargetFragment(
                                    this@BaseEventFragment,
                                    RequestCode.POST_NEW_POINT_OR_EDIT_EXISTING_POINT
                                )
                            }
                            .let { fragment ->
                                (activity as MainActivity?)
                                    ?.showFragment(fragment, ToplinkActivity.COMPOSER_TAG, true)
                            }
                    }

                    view?.findViewById<ImageView>(R.id.composer_avatar)
                        ?.let {
                            // The placeholder drawable is used both while the current user's photo
                            // loads and when it is missing.
                            ImageUtils.loadImage(
                                it,
                                User.current?.photoUrl,
                                R.drawable.john_doe,
                                R.drawable.john_doe
                            )
                        }

                    view?.let {
                        // "View all" opens the full EventNewsfeedFragment with the same event
                        // arguments as the embedded feed, except for the "origin" entry.
                        it.findViewById<View>(R.id.view_all_feed_posts)?.setOnClickListener {
                            val feedBundle = Bundle().apply {
                                putString(BaseNewsfeedFragment.ARG_OBJECT_ID, eventId)
                                putString(
                                    EventNewsfeedFragment.ARG_EVENT_ID,
                                    eventId
                                )
                                putBoolean(EventNewsfeedFragment.ARG_COMPOSER_ALLOWED, false)
                                putString(
                                    BaseNewsfeedFragment.ARG_POST_OBJECT_ID,
                                    eventId
                                )
                                putString(BaseNewsfeedFragment.ARG_POST_OBJECT_TYPE, "event")
                                putString(BaseNewsfeedFragment.ARG_POST_OBJECT_NAME, eventName)
                            }
                            val eventNewsfeedFragment = EventNewsfeedFragment().apply {
                                arguments = feedBundle
                            }
                            (activity as MainActivity?)?.showDetail(eventNewsfeedFragment, false)
                        }
                    }
                    // The section is made visible only after every listener and image has been set
                    // up.
                    container.visibility = View.VISIBLE
                } ?: run {
                    // Reached when there is a permitted profile but no current event stored.
                    container.visibility = View.GONE
                }
            }
        } else {
            view?.findViewById<View>(R.id.container_feed_plus_composer)?.visibility = View.GONE
        }
    }

    /**
     * Public lambda for wiring to a help button. Live chat availability is computed once when the
     * dialog opens, and option 1 reuses the captured isLiveAgentActive instead of querying the
     * view model again.
     */
    val blockHelpClick: () -> Unit = {
        val viewModel = (activity as MainActivity?)?.viewModel
        val isLiveAgentActive = viewModel?.isLiveAgentActive()

        val isLiveChatAvailable = (User.current?.live_chat_available == true
                && isLiveAgentActive == true
                )
        val isMessagingEnabled = getPemIfAny() != null && SendbirdMessagesService.isMessagingEnabled()
        val fragment = HelpDialogFragment.newInstance(
            isLiveChatAvailable,
            isMessagingEnabled
        )
        fragment.listener = object : HelpDialogFragment.HelpDialogFragmentOnClickListener {
            // Option indices map as 0 for messaging, 1 for live chat and 2 for the help center.
            // Any other index only dismisses the dialog.
            override fun onOptionSelected(optionSelected: Int) {
                fragment.dismiss()

                when (optionSelected) {
                    0 -> {
                        // The messaging flag is checked again at tap time. The "message" action is
                        // tracked even if no engagement manager id is found, in which case no
                        // navigation happens.
                        if (SendbirdMessagesService.isMessagingEnabled()) {
                            BaseMoreFragment.trackHelpAction("message", context)
                            getPemIfAny()?.id?.let { pemId ->
                                (activity as MainActivity?)?.navigateToMessageForParticipantId(pemId)
                            }
                        }
                    }
                    1 -> {
                        if (User.current?.live_chat_available == true && isLiveAgentActive == true) {
                            // The chat SDK is asked for current agent availability using the
                            // LiveChatUtils deployment constants. The "chat" action is tracked
                            // only when that check returns a result.
                            ChatCore.configureAgentAvailability(
                                ChatConfiguration.Builder(
                                    LiveChatUtils.kSalesforceOrgId,
                                    LiveChatUtils.kSalesforceMainButtonId,
                                    LiveChatUtils.kSalesforceDeploymentId,
                                    LiveChatUtils.kSalesforceLiveAgentPod
                                )
                                    .build()
                            ).check().onResult { _, result ->
                                BaseMoreFragment.trackHelpAction("chat", context)
                                // Only AgentsAvailable starts a chat. NoAgentsAvailable and every
                                // other status show the same alert, whose OK button sends
                                // feedback.
                                when (result.status) {
                                    AvailabilityState.Status.AgentsAvailable -> {
                                        BaseMoreFragment.startChat(activity)
                                    }

                                    AvailabilityState.Status.NoAgentsAvailable -> {
                                        BaseMoreFragment.displayAlertWithTitleMessageAndAction(
                                            activity,
                                            getString(R.string.live_chat_agent_unavailable),
                                            getString(R.string.live_chat_contact_us)
                                        ) {
                                            BaseMoreFragment.sendFeedback(context)
                                        }
                                    }

                                    else -> {
                                        BaseMoreFragment.displayAlertWithTitleMessageAndAction(
                                            activity,
                                            getString(R.string.live_chat_agent_unavailable),
                                            getString(R.string.live_chat_contact_us)
                                        ) {
                                            BaseMoreFragment.sendFeedback(context)
                                        }
                                    }
                                }
                            }
                        } else {

                            // When the user flag or the live-agent state rules chat out, the alert
                            // is shown without asking the SDK.
                            BaseMoreFragment.displayAlertWithTitleMessageAndAction(
                                activity,
                                getString(R.string.live_chat_agent_unavailable),
                                getString(R.string.live_chat_contact_us)
                            ) {
                                BaseMoreFragment.sendFeedback(context)
                            }
                        }
                    }
                    2 -> {
                        BaseMoreFragment.trackHelpAction("Help", context)
                        // The help center opens in an in-app web view using the HELPCENTER_SSO
                        // connection URL.
                        val webFragment =
                            WebViewFragment.newInstance(connectionUrl = EventsConnectionManager.HELPCENTER_SSO)
                        (activity as MainActivity?)?.let {
                            it.showDetail(webFragment, false)
                        }
                    }
                }
            }
        }
        activity?.supportFragmentManager?.let { fragment.show(it, "HelpDialogFragmentTAG") }
    }

    /**
     * A freshly loaded access control takes priority, and the stored profile's value is the
     * fallback. With neither, the card is hidden. Views are reused between calls, so any property
     * that is not set on a later call keeps its earlier value.
     */
    private fun setupHealthStatusUI(refreshedAccessControl: Profile.AccessControl?) {
        val accessControl =
            refreshedAccessControl ?: Profile.load()?.accessControl
        val healthControlView = view?.findViewById<View>(R.id.health_control_card)
        if (accessControl == null) {
            healthControlView?.visibility = View.GONE
            return
        }

        val packageName = App.instance.getPackageName()
        healthControlView?.visibility = View.VISIBLE
        val healthControlTitle = healthControlView?.findViewById<TextView>(R.id.health_control_title)
        val healthControlSubtitle1 = healthControlView?.findViewById<TextView>(R.id.health_control_subtitle_1)
        val healthControlSubtitle1ImageView = healthControlView?.findViewById<ImageView>(R.id.health_control_subtitle_1_imageview)
        val healthControlSubtitle2 = healthControlView?.findViewById<TextView>(R.id.health_control_subtitle_2)
        val healthControlSubtitle2ImageView = healthControlView?.findViewById<ImageView>(R.id.health_control_subtitle_2_imageview)
        val healthControlAction = healthControlView?.findViewById<TextView>(R.id.health_control_action)
        val healthControlBottomLayout = healthControlView?.findViewById<View>(R.id.health_control_bottom_layout)
        val healthControlContainer =  healthControlView?.findViewById<View>(R.id.health_control_container)
        healthControlTitle?.text = accessControl?.title
        // Both message lines are treated as HTML, so markup from the server such as bold text is
        // rendered instead of being shown literally.
        healthControlSubtitle1?.text = Html.fromHtml(accessControl?.firstLineMessage, Html.FROM_HTML_MODE_COMPACT)
        // Icons are resolved by name at runtime. For example, an icon value "Check" becomes
        // "health_status_check". getIdentifier returns 0 when no drawable has that name.
        val healthControlSubtitleIcon1Drawable = App.instance.resources.getIdentifier("health_status_"+accessControl?.firstLineMaterialIcon?.lowercase(),
            "drawable", packageName)
        healthControlSubtitle1ImageView?.setImageResource(healthControlSubtitleIcon1Drawable);
        healthControlSubtitle2?.text = Html.fromHtml(accessControl?.secondLineMessage, Html.FROM_HTML_MODE_COMPACT)
        val healthControlSubtitleIcon2Drawable = App.instance.resources.getIdentifier("health_status_"+accessControl?.secondLineMaterialIcon?.lowercase(),
            "drawable", packageName)
        healthControlSubtitle2ImageView?.setImageResource(healthControlSubtitleIcon2Drawable);
        // Status matching ignores case, so "RED" and "red" behave the same. An unrecognised status
        // changes no colors, so the layout colors or those from an earlier call remain.
        when(accessControl?.status?.lowercase()){
            "orange" -> {
                healthControlTitle?.setTextColor(resources?.getColor(R.color.health_control_orange_title) ?: Color.YELLOW)
                healthControlContainer?.setBackgroundColor(resources?.getColor(R.color.health_control_orange_light) ?: Color.YELLOW)
                healthControlBottomLayout?.setBackgroundColor(resources?.getColor(R.color.health_control_orange_dark) ?: Color.YELLOW)
            }
            "blue" ->{
                healthControlTitle?.setTextColor(resources?.getColor(R.color.health_control_blue_title) ?: Color.BLUE)
                healthControlContainer?.setBackgroundColor(resources?.getColor(R.color.health_control_blue_light) ?: Color.BLUE)
                healthControlBottomLayout?.setBackgroundColor(resources?.getColor(R.color.health_control_blue_dark) ?: Color.BLUE)
            }
            "red" ->{
                healthControlTitle?.setTextColor(resources?.getColor(R.color.health_control_red_title) ?: Color.BLACK)
                healthControlContainer?.setBackgroundColor(resources?.getColor(R.color.health_control_red_light) ?: Color.RED)
                healthControlBottomLayout?.setBackgroundColor(resources?.getColor(R.color.health_control_red_dark) ?: Color.RED)
            }
            "green" ->{
                healthControlTitle?.setTextColor(resources?.getColor(R.color.health_control_green_title) ?: Color.GREEN)
                healthControlContainer?.setBackgroundColor(resources?.getColor(R.color.health_control_green_light) ?: Color.GREEN)
                healthControlBottomLayout?.setBackgroundColor(resources?.getColor(R.color.health_control_green_dark) ?: Color.GREEN)
            }

        }

        // hasAction holds the action title text itself, not a boolean.
        val hasAction = accessControl?.actionTitle
        val hasCtaUrl = accessControl?.actionExternalUrl.isNullOrEmpty() == false
        val hasCtaMessage = accessControl?.actionMessage.isNullOrEmpty() == false
        // The action row appears only when there is a non-empty title plus either a URL or a
        // message. For example, a title of "Book" with an empty URL and the message "Call us"
        // shows the row, and tapping it opens an alert.
        if (hasAction.isNullOrEmpty() == false && (hasCtaUrl || hasCtaMessage))
        {
            healthControlBottomLayout?.visibility = View.VISIBLE
            healthControlAction?.text = accessControl.actionTitle
            // The whole card is clickable, not just the action row. A URL takes priority over a
            // message when both are present.
            healthControlView?.setOnClickListener {
                if (accessControl.actionExternalUrl.isNullOrEmpty() == false){
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(accessControl.actionExternalUrl)
                            )
                        )
                    } catch (e: Throwable) {
                        // This covers failures such as a URL that no installed app can open.
                        Toast.makeText(App.instance, "Cannot open URL", Toast.LENGTH_LONG).show()
                    }
                } else if (accessControl.actionMessage.isNullOrEmpty() == false) {
                    // The alert reuses the first status line as its title and the action message
                    // as its body.
                    displayAlertWithTitleMessageAndAction(activity, accessControl.firstLineMessage, accessControl.actionMessage) {
                        //No action needed after OK
                    }
                }
            }
        }
        else{
            healthControlBottomLayout?.visibility = View.GONE
        }
    }

    /**
     * Both title and message are parsed as HTML, and the local values shadow the parameters.
     * Nothing is shown without an activity. The callback runs after dismissal and always receives
     * the fixed string "Action executed".
     */
    fun displayAlertWithTitleMessageAndAction(activity: FragmentActivity?, title:String?, message: String?, actionOnOkClick : (String) -> Unit){
        val title: Spanned = Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT)
        val message = Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT)
        (activity)?.let {
            val alertDialog = MaterialAlertDialogBuilder(it, R.style.CustomDialogTheme)
                .create()
            alertDialog.setIcon(R.drawable.ic_information)
            alertDialog.setTitle(title)
            alertDialog.setMessage(message)

            // The single "Ok" button sits in the negative position, so it is the only way to
            // confirm apart from cancelling the dialog.
            alertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE, "Ok"
            ) { dialog, _ ->
                dialog.dismiss()
                actionOnOkClick("Action executed")
            }
            alertDialog.show()
        }
    }

    /**
     * Reacts to the feed's update broadcast through runIfStarted. A missing IS_FEED_EMPTY extra or
     * a null intent counts as not empty, so the "view all" link is shown.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            runIfStarted {
                val isEmpty =
                    intent?.extras?.getBoolean(HomeNewsfeedFragment.IS_FEED_EMPTY) ?: false
                view?.findViewById<View>(R.id.view_all_feed_posts)?.visibility =
                    if (isEmpty) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Redraws only the header. Feed and health card content are not rebuilt when the current event
     * changes.
     */
    private val currentEventDidUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                CurrentEvent.CURRENT_EVENT_SET -> {
                    setupEventHeader()
                }
            }
        }
    }

    companion object {
        /**
         * Used by the help flow both to decide whether messaging is offered and to pick the
         * conversation partner. It returns null when no engagement manager can be found.
         */
        fun getPemIfAny(): User.IdNamePair? {
            val isToplinkModeActive = App.instance.isInToplinkMode
            return if (isToplinkModeActive) {
                // In toplink mode we show the member based pem (that might be null)
                User.current?.primaryEngagementManager
            } else {
                // In event mode the pem of the profile registration is preferred, falling back to the member's
                val brandContextPem = Profile.load()?.registration?.primaryEngagementManager
                // The registration's manager is turned into an IdNamePair with its name chosen in
                // order: name, then full_name, then first and last names joined by a space. For
                // example, with name and full_name null, first_name "X" and last_name "Y" give "X
                // Y".
                brandContextPem?.let { pem ->
                    User.IdNamePair(pem.id, pem.name ?: pem.full_name ?: "${pem.first_name} ${pem.last_name}")
                } ?: run {
                    // Used only when the profile's registration has no engagement manager.
                    User.current?.primaryEngagementManager
                }
            }
        }
    }
}
