/*
 * Shows the current user's notifications as a scrollable list, with pull-to-refresh, loading of
 * further pages, a Follow button on follow notifications and a detail screen opened for each
 * notification's resource. ToplinkNotificationsViewModel is the data source: its ldNotifications
 * LiveData feeds the abstract ToplinkNotificationAdapter, and the fragment fills in the adapter's
 * two click hooks with an anonymous subclass. The set of followed member ids is shared state: the
 * view model refreshes it, and the fragment pushes each new value into the adapter, which decides
 * per row whether to show the Follow button. Notifications are reloaded on every onStart, and
 * leaving the view marks them as seen through the host MainActivity's view model.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.imageview.ShapeableImageView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.ToplinkNotificationsViewModel
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.dialogs.EventsPrivacySettingsDialogFragment
import com.galnotro.maa.ui.fragments.events.MeetingDetailFragment
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment
import com.galnotro.maa.ui.widgets.RoundedCornersImageView
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Fragment that owns the view model and the adapter; both are created in onViewCreated and stay
 * null until then, so every use goes through a safe call.
 */
class ToplinkNotificationsFragment: Fragment() {

    /**
     * Reference to this fragment. It is handed to the adapter constructor from inside the
     * anonymous adapter object, where `this` would mean the adapter.
     */
    private val mContext: ToplinkNotificationsFragment = this

    /**
     * Scoped to this fragment through ViewModelProvider, so the same instance and its LiveData
     * survive a rebuilt view.
     */
    var mViewModel: ToplinkNotificationsViewModel? = null
    /**
     * Holds the anonymous subclass built in onViewCreated. The follow callbacks and the
     * followed-ids refresh reach it through this field to rebind rows.
     */
    var adapter: ToplinkNotificationAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tl_notifications_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called,
        // so the privacy settings button would never appear.
        setHasOptionsMenu(true)

        refreshFollowedParticipantsPossiblyFromServerAndNotifyAdapterIfNeeded()

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        toolbar?.setTitle(R.string.notifications)

        // Shared empty-state layout. The observer below shows it when the list is null or empty
        // and hides it otherwise.
        val emptyContentView = view.findViewById<View>(R.id.test_empty_content_view)
        emptyContentView?.findViewById<TextView>(R.id.empty_content_textview)?.text = getString(R.string.no_new_notifications)

        // Get recyclerView
        val recyclerView = view.findViewById<RecyclerView>(R.id.notifications_list)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // Setup view model
        mViewModel = ViewModelProvider(this).get(ToplinkNotificationsViewModel::class.java)

        // Init adapter
        adapter = object : ToplinkNotificationAdapter(null, mViewModel?.ldFollowedParticipantsIds?.value, mContext) {
            // Runs after the adapter has already swapped the row's Follow button for its progress
            // bar. The follow request and the list refresh go through the view model's
            // executeAsync, and the row is redrawn afterwards on either outcome.
            override fun onFollowClick(notification: Toplink.Notification, member: Toplink.Member) {
                // A member without an id can't be followed, so nothing is tracked or sent, and the
                // row keeps showing its progress bar.
                member.id?.let { memberId ->
                    if (activity is EventsActivity) {
                        // Inside the events section the Follow event is tracked with the current
                        // event's id and name. In ToplinkActivity it is tracked without them, and
                        // with any other host activity it is not tracked at all, though the follow
                        // still happens.
                        val event = CurrentEvent.load()
                        Tracker.track(context, "Follow",
                                "eventId", event?.id, "eventName", event?.name, "entityId", memberId, "entityType", "User",
                                "page", "Notifications", "created", true, "origin", "Notifications")

                    } else if (activity is ToplinkActivity) {
                        Tracker.track(context, "Follow",
                                "entityId", memberId, "entityType", "User",
                                "page", "Notifications", "created", true, "origin", "Notifications")
                    }

                    // UI work inside this block is posted through runOnUiThread, so the view code
                    // does not depend on which thread executeAsync runs the block on.
                    mViewModel?.executeAsync {
                        try {
                            EventsServiceManager.instance.followParticipant(memberId)
                            // Reloads the followed ids, so the adapter's list holds the new member
                            // and the Follow button stays hidden on later binds.
                            this@ToplinkNotificationsFragment.refreshFollowedParticipantsPossiblyFromServerAndNotifyAdapterIfNeeded()

                            // After follow the notification becomes a simple point notification
                            notification.actionType = null

                            // Clearing actionType means onBindViewHolder no longer matches the
                            // Follow case, so the rebind hides the follow container for this row.
                            activity?.runOnUiThread {
                                adapter?.notifyDataSetChanged()
                            }
                        } catch (ex: Throwable) {
                            Utils.printStackTrace(ex)
                            // On failure actionType is left as it was and the member is still
                            // missing from the followed ids, so the rebind shows the Follow button
                            // again instead of the progress bar.
                            activity?.runOnUiThread {
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }

            // Chooses a detail screen from the resource type and the resource's runtime class. A
            // resource whose class does not match its type opens nothing, and a notification with
            // a null resourceType is neither opened nor tracked.
            override fun onItemClick(notification: Toplink.Notification) {
                var detailFragment: Fragment? = null
                if (notification.resourceType != null) {
                    if (notification.resourceType == Toplink.Notification.ResourceType.Point) {
                        var discussion = notification.resource as? Toplink.Discussion
                        if (discussion != null) {
                            // When a discussion has a parent point with a non-blank id, the parent
                            // is opened instead. For example, a notification about a comment opens
                            // the point that the comment belongs to.
                            if (discussion.parent_point?.point?.id?.isNotBlank() == true) {
                                discussion = discussion.parent_point
                            }
                            if (discussion != null) {
                                detailFragment = DiscussionDetailFragment.newInstance(
                                        discussion,
                                        null,
                                        false,
                                        "Notifications"
                                )
                            }
                        }
                    } else if (notification.resourceType == Toplink.Notification.ResourceType.Community) {
                        val community: Toplink.Community? = (notification.resource as? Toplink.Community)
                        if (community != null) {
                            // Community access is checked first, and the callback shows the
                            // community screen itself. detailFragment therefore stays null here,
                            // and the shared showDetail call below is skipped for communities.
                            checkUserPermissionAndAccessFeature(activity, "communities:access", "Community") {
                                val communityFragment = CommunityDetailsFragment.newInstance(
                                        community,
                                        "Notifications"
                                )
                                (activity as MainActivity?)?.showDetail(communityFragment, false)
                            }
                        }
                    } else if (notification.resourceType == Toplink.Notification.ResourceType.Bilateral) {
                        // Bilateral notifications carry either a bilateral meeting or a plain
                        // session: a BilateralSession opens the meeting screen, and any other
                        // resource is tried as a Session.
                        if (notification.resource is Toplink.BilateralSession) {
                            val session = notification.resource as? Toplink.BilateralSession
                            if (session != null) {
                                detailFragment = MeetingDetailFragment.newInstance(
                                        session.id
                                )
                            }
                        } else {
                            val session = notification.resource as? Toplink.Session
                            if (session != null) {
                                detailFragment = SessionDetailFragment.newInstance(
                                        session.id,
                                        null,
                                        null,
                                        null,
                                        "Notifications"
                                )
                            }
                        }
                    } else if (notification.resourceType == Toplink.Notification.ResourceType.Session) {
                        val session = notification.resource as? Toplink.Session
                        if (session != null) {
                            detailFragment = SessionDetailFragment.newInstance(
                                    session.id,
                                    null,
                                    null,
                                    null,
                                    "Notifications"
                            )
                        }
                    } else if (notification.resourceType == Toplink.Notification.ResourceType.Event) {
                        val event = notification.resource as? Toplink.Event
                        if (event != null) {
                            detailFragment = EventDetailsFragment.newInstance(
                                    event
                            )
                        }
                    } else if (notification.resourceType == Toplink.Notification.ResourceType.Engagement) {
                        val engagement = notification.resource as? Toplink.ProjectEngagement
                        if (engagement != null) {
                            detailFragment = ProjectEngagementsListFragment.newInstance(
                                    engagement.project?.id
                            )
                        }
                    } else if (notification.resourceType == Toplink.Notification.ResourceType.User) {
                        val member = notification.resource as? Toplink.Member
                        if (member != null) {
                            detailFragment = MemberDetailFragment.newInstance(
                                    member,
                                    null,
                                    null,
                                    "Notifications"
                            )
                        }
                    }

                    // Reached for every resource type; it stays a no-op when the resource was
                    // missing or of the wrong class.
                    if (detailFragment != null) {
                        (activity as MainActivity?)?.showDetail(detailFragment as Fragment, false)
                    }

                    //tracker
                    val resourceTypeString = notification.resourceType?.toString()
                    val resource = notification.resource
                    // The resource name is left out of tracking for User resources, so only their
                    // id is sent.
                    val resourceName = if (resourceTypeString != "User" && resource != null) {resource.name} else {null}
                    // The action field joins the resource type and action type with a slash, for
                    // example "Point/Like", or "Point/null" once a follow has cleared the action
                    // type.
                    Tracker.track(App.instance.isInToplinkMode, "Open notification",
                            "entityType", resourceTypeString, "entityId", resource?.id, "entityName", resourceName,
                            "eventId", null, "eventName", null,
                            "action", "${notification.resourceType}/${notification.actionType}",
                            "origin", "Notifications")
                }
            }
        }


        // Get swipe refresh
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)

        // Prepare live data observers
        mViewModel?.ldNotifications?.observe(viewLifecycleOwner, Observer { notifications ->
            if (notifications?.isNotEmpty() == true) {
                // The observer runs both on first load and after each refresh or page load, so the
                // empty view follows the latest list.
                emptyContentView?.visibility = View.GONE
            } else {
                emptyContentView?.visibility = View.VISIBLE
            }
            // The followed ids are pushed together with the data, so rows bound from this list use
            // the view model's most recent set.
            adapter?.setData(notifications)
            adapter?.setFollowedParticipants(mViewModel?.ldFollowedParticipantsIds?.value)
            // Also ends the spinner started by pull-to-refresh, since the refresh only ends here,
            // when new data arrives.
            swipeRefreshLayout?.isRefreshing = false
        })

        // Add pull-to-refresh listener
        swipeRefreshLayout?.setOnRefreshListener {
            // Only asks the view model to reload. The spinner stays on until the ldNotifications
            // observer above turns it off.
            mViewModel?.refreshNotifications()
        }
        recyclerView.adapter = adapter

        // Loads the next page once the last visible row passes 80% of the loaded rows and the view
        // model still has a non-empty nextUrl. For example, 8 visible children from position 12
        // out of 25 loaded gives 20 / 25 = 0.8, which triggers a load.
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = recyclerView.childCount

                val llm = recyclerView.layoutManager as LinearLayoutManager?
                llm?.let {
                    val totalItemCount = llm.itemCount
                    val scrollPosition = it.findFirstVisibleItemPosition()

                    // The sum is converted to float before dividing, so the ratio is not truncated
                    // to 0 by integer division.
                    if ((visibleItemCount + scrollPosition).toFloat() / totalItemCount >= 0.8f && mViewModel?.nextUrl?.isNotEmpty() == true) {
                        mViewModel?.getNextNotificationsForUrl(mViewModel?.nextUrl)
                    }
                }
            }
        })
    }

    /**
     * The settings item is added only for a signed-in user with the "user:privacy_settings"
     * permission. Otherwise the menu stays unchanged.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val user = User.getCurrent()
        if ((user != null) && (user.getPermission("user:privacy_settings"))) {
            val settings = menu.add(Menu.NONE, R.id.notifications_settings, 1,"")
            // Uses a custom action view, so clicks are handled by a listener on that view, set in
            // onPrepareOptionsMenu, rather than through item selection.
            settings.setActionView(R.layout.settings_button_custom_layout)
            settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            settings.isVisible = true
        }
    }

    /**
     * Checks the same permission again before wiring the click, and finds the item by the id added
     * in onCreateOptionsMenu. If the item is missing, the safe calls make this a no-op.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val user = User.getCurrent()
        if ((user != null) && (user.getPermission("user:privacy_settings"))) {
            val settings = menu.findItem(R.id.notifications_settings)
            // The click opens the privacy settings dialog and tracks the page. Nothing happens
            // while the fragment has no fragment manager.
            settings?.actionView?.setOnClickListener {
                val fm = fragmentManager
                if (fm != null) {
                    val eventsPrivacySettingsDialogFragment = EventsPrivacySettingsDialogFragment()
                    eventsPrivacySettingsDialogFragment.show(fm, null)
                    Tracker.track(context, "Browse page","page", "Settings", "subpage", "Privacy Preferences")
                }
            }
        }

    }

    /**
     * Followed ids and notifications are reloaded every time the fragment becomes visible, not
     * only on first creation, so returning to the screen shows fresh state.
     */
    override fun onStart() {
        super.onStart()
        refreshFollowedParticipantsPossiblyFromServerAndNotifyAdapterIfNeeded()
        mViewModel?.refreshNotifications()
    }

    /**
     * Marks the notifications as seen using the host's view model. This only happens when the host
     * is a MainActivity with a non-null view model.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val mainActivity = activity as MainActivity?
        mainActivity?.viewModel?.let { mainViewModel ->
            mViewModel?.markNotificationsAsSeen(mainViewModel)
        }
    }

    /**
     * Public so that the follow callback can call it through the fragment. The view model
     * refreshes the followed ids, and the completion hands the new value to the adapter and
     * redraws every row.
     */
    fun refreshFollowedParticipantsPossiblyFromServerAndNotifyAdapterIfNeeded() {
        mViewModel?.refreshFollowedParticipantsWithCompletion {
            // If the fragment is detached by the time the completion runs, activity is null and
            // the update is dropped.
            activity?.runOnUiThread {
                adapter?.setFollowedParticipants(mViewModel?.ldFollowedParticipantsIds?.value)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Abstract adapter that binds each notification row: highlighted text, mention preview, icon,
     * avatar, relative date, and a Follow button for follow notifications. The subclass supplies
     * the two click hooks, and the followed ids are replaced from outside through
     * setFollowedParticipants.
     */
    abstract class ToplinkNotificationAdapter(data: ArrayList<Toplink.Notification>?,
                                              followedParticipants: ArrayList<String>?,
                                              context: ToplinkNotificationsFragment)
        : RecyclerViewArrayListAdapter<Toplink.Notification, ToplinkNotificationAdapter.ToplinkNotificationViewHolder>(data) {

        /**
         * Member ids the user follows. A null list hides the Follow button, as does a list that
         * contains the member.
         */
        private var mFollowedParticipants: ArrayList<String>? = followedParticipants

        fun setFollowedParticipants(followedParticipants: ArrayList<String>?) {
            mFollowedParticipants = followedParticipants
        }

        protected abstract fun onItemClick(notification: Toplink.Notification)
        protected abstract fun onFollowClick(notification: Toplink.Notification, member: Toplink.Member)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToplinkNotificationsFragment.ToplinkNotificationAdapter.ToplinkNotificationViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.toplink_notification_list_item, parent, false)
            return ToplinkNotificationViewHolder(view)
        }

        /**
         * Each bind first resets visibility and background, then applies the rules for each action
         * type, because rows are recycled and would otherwise keep state from an earlier
         * notification.
         */
        override fun onBindViewHolder(holder: ToplinkNotificationViewHolder, position: Int) {
            data?.let { data ->

                val notification = data[position]

                notification?.let {
                    // Reset here because only the Follow case turns the container on again.
                    holder.followContainer.visibility = View.GONE
                    // Unseen notifications get a light blue background, and seen ones a white
                    // background.
                    holder.parentLinearLayout.setBackgroundColor(App.instance.getResources().getColor(if (it.seen) R.color.white else R.color.light_blue_transparent))

                    // The names to highlight come from the aggregators when there are any, and
                    // otherwise from the single sender. Empty names are skipped so that indexOf
                    // can't match at position 0.
                    val names: ArrayList<String> = ArrayList()
                    if (it.aggregators?.isNotEmpty() == true) {
                        it.aggregators?.forEach { aggregator ->
                            aggregator.name?.let { name ->
                                if (name.isNotEmpty()) {
                                    names.add(name)
                                }
                            }
                        }
                    } else {
                        it.from?.let { from ->
                            from.name?.let { name ->
                                if (name.isNotEmpty()) {
                                    names.add(name)
                                }
                            }
                        }
                    }

                    // Sets a null name to an empty string on the model itself, so SpannableString
                    // and the indexOf calls below get a non-null text.
                    if (it.name == null) {
                        it.name = ""
                    }

                    val spanNotificationText = SpannableString(it.name)
                    // Only the first occurrence of each name is colored. For example, "Ann and Bo
                    // liked your point" with names Ann and Bo gets spans at 0..3 and 8..10. A name
                    // that does not occur in the text is skipped.
                    names.forEach { name ->
                        val indexOfName = it.name?.indexOf(name) ?: -1
                        if (indexOfName >= 0) {
                            spanNotificationText.setSpan(
                                    ForegroundColorSpan(App.instance.getResources().getColor(R.color.gray_list_item_title)),
                                    indexOfName, indexOfName + name.length,
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    }

                    var mention:String? = null
                    if (it.actionType != null && it.resourceType != null) {
                        // For manager and featured notifications on a point, the name of the
                        // discussion's container is also colored where it appears in the text.
                        if ((it.actionType == Toplink.Notification.ActionType.Manager.toString() || it.actionType == Toplink.Notification.ActionType.Featured.toString()) &&
                                it.resourceType == Toplink.Notification.ResourceType.Point) {
                            val discussion = (it.resource ?: null) as? Toplink.Discussion
                            if (discussion != null) {
                                discussion.container?.name?.let { containerName ->
                                    if (containerName.isNotBlank()) {
                                        val indexOfName = it.name?.indexOf(containerName) ?: -1
                                        if (indexOfName >= 0) {
                                            spanNotificationText.setSpan(
                                                    ForegroundColorSpan(App.instance.getResources().getColor(R.color.gray_list_item_title)),
                                                    indexOfName, indexOfName + containerName.length,
                                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                        }
                                    }
                                }
                            }
                        }

                        if (it.actionType == Toplink.Notification.ActionType.Comment.toString() && it.resourceType == Toplink.Notification.ResourceType.Point) {
                            val discussion = (it.resource ?: null) as? Toplink.Discussion
                            if (discussion != null && discussion.parent_point != null) {
                                discussion.parent_point?.author?.name?.let { authorName ->
                                    if (authorName.isNotEmpty()) {
                                        val indexOfName = it.name?.indexOf(authorName) ?: -1
                                        var start = indexOfName
                                        // Unlike the other highlights, this loop colors every
                                        // occurrence of the parent point author's name. Each
                                        // search starts one past the previous match and stops when
                                        // indexOf returns -1.
                                        while (start >= 0) {
                                            spanNotificationText.setSpan(
                                                    ForegroundColorSpan(App.instance.getResources().getColor(R.color.gray_list_item_title)),
                                                    start, start + authorName.length,
                                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                                            //highlight every occurrence of the author name
                                            start = (it.name?.indexOf(authorName, start + 1)) ?: -1
                                        }
                                    }
                                }
                            }
                        }

                        // The Follow button is offered only for Follow actions on a User resource
                        // that is a Member. The extra is-check duplicates the safe cast below.
                        if (it.actionType == Toplink.Notification.ActionType.Follow.toString() &&
                                it.resourceType == Toplink.Notification.ResourceType.User &&
                                it.resource is Toplink.Member) {
                            val member = (it.resource ?: null) as? Toplink.Member
                            if (member != null) {
                                // A comparison with false, so a null followed list gives null ==
                                // false, which is false, and the container is hidden instead of
                                // shown.
                                if (mFollowedParticipants?.contains(member.id) == false) {
                                    holder.followContainer.visibility = View.VISIBLE
                                    holder.followButton.visibility = View.VISIBLE
                                    holder.progressFollow.visibility = View.INVISIBLE

                                    // Swaps the button for the progress bar before calling
                                    // onFollowClick. The fragment's rebind, after the follow
                                    // succeeds or fails, decides what the row shows next.
                                    holder.followButton.setOnClickListener { _ ->
                                        holder.progressFollow.visibility = View.VISIBLE
                                        holder.followButton.visibility = View.INVISIBLE
                                        this.onFollowClick(it, member)
                                    }
                                } else {
                                    holder.followContainer.visibility = View.GONE
                                }
                            }
                        }

                        // Only mention notifications on a point set the mention text, which is the
                        // discussion's point body. All other rows leave mention null, so the
                        // mention view is hidden.
                        if (it.actionType == Toplink.Notification.ActionType.Mention.toString() &&
                                it.resourceType == Toplink.Notification.ResourceType.Point) {
                            val discussion: Toplink.Discussion? = (it.resource ?: null) as? Toplink.Discussion
                            mention = discussion?.point?.point
                        }

                        if ((it.actionType == Toplink.Notification.ActionType.AddedToGroup.toString() ||
                                it.actionType == Toplink.Notification.ActionType.RequestedAccessToGroup.toString()) &&
                                it.resourceType == Toplink.Notification.ResourceType.Community) {
                            val group: Toplink.Community? = (it.resource ?: null) as? Toplink.Community
                            if (group != null && group.name?.isNotEmpty() == true) {
                                group.name?.let { groupName ->
                                    val indexOfName = it.name?.indexOf(groupName) ?: -1
                                    if (indexOfName >= 0) {
                                        spanNotificationText.setSpan(
                                                ForegroundColorSpan(App.instance.getResources().getColor(R.color.gray_list_item_title)),
                                                indexOfName, indexOfName + groupName.length,
                                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                    }
                                }
                            }
                        }

                    }

                    // Mention chips are turned into plain names before display, so the raw markup
                    // never reaches the view.
                    if (!mention.isNullOrEmpty()) {
                        holder.mentionTextView.visibility = View.VISIBLE

                        holder.mentionTextView.text = findMentions(mention!!)
                    } else {
                        holder.mentionTextView.visibility = View.GONE
                    }

                    holder.notificationTextView.setText(spanNotificationText, TextView.BufferType.SPANNABLE)
                    holder.actionTypeIconImageView.setImageResource(iconResourceForNotification(it))

                    // Uses the sender's thumbnail, falls back to the full photo URL, and leaves
                    // null when there is no sender. ImageUtils then shows the placeholder
                    // drawable.
                    var fromThumbnailUrl: String? = null
                    it.from?.let { from ->
                        fromThumbnailUrl = from.thumbnail_url
                        if (fromThumbnailUrl == null) {
                            fromThumbnailUrl = from.photo_url
                        }
                    }

                    // Set avatar
                    ImageUtils.loadImage(holder.avatarImageView, fromThumbnailUrl,
                                        R.drawable.john_doe, R.drawable.john_doe)

                    // The creation date must match the UTC pattern exactly. A null or differently
                    // shaped value throws, is only logged, and leaves the date text as it was.
                    try {
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", LocaleUtils.locale)
                        sdf.timeZone = TimeZone.getTimeZone("UTC")

                        // The parsed time is shown as an interval from the current time through
                        // Utils.formatInterval.
                        val date = sdf.parse(it.creationDate)
                        date?.let {
                            holder.notificationDateTextView.text = Utils.formatInterval(System.currentTimeMillis(),
                                    date.time)
                        }
                    } catch (ex: Exception) {
                        Utils.printStackTrace(ex)
                    }

                    // The whole row calls onItemClick. The Follow button keeps its own listener,
                    // so a tap on it calls onFollowClick instead.
                    holder.itemView.setOnClickListener { _ ->
                        this.onItemClick(it)
                    }
                }
            }
        }

        /**
         * Replaces each chip with the text inside its brackets, rescanning from the start after
         * every replacement. For example, "Hi @[Ann](user:1) and @[Bo](user:2)" becomes "Hi Ann
         * and @[Bo](user:2)", then "Hi Ann and Bo".
         */
        private fun findMentions(point: String): StringBuilder {
            val returnString: StringBuilder = StringBuilder(point)

            // Regex for chips
            // ex: @[Jane Roe](user:...)
            val regexString = "@\\[[^\\]]+\\](\\([^)]*\\))?"
            val pattern: Pattern = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE)

            // Each replacement is shorter than the chip it replaces, at least dropping "@[" and
            // "]", so the text shrinks on every pass and the loop ends.
            var matcher: Matcher = pattern.matcher(returnString)
            while (matcher.find()) {
                val start = matcher.start()
                val end = matcher.end()
                val group = matcher.group()
                // Keeps only the text between "@[" and "]", so "@[Jane Roe](user:...)" becomes "Jane
                // Roe". A trailing parenthesized reference is matched too and dropped with the chip.
                val replacement = group.substring(2, group.indexOf(']'))

                // Editing the builder shifts every later index, so the old matcher is no longer
                // valid and is replaced on the next line.
                returnString.replace(start, end, replacement)

                // Reapply to get new index
                matcher = pattern.matcher(returnString)
            }

            return returnString
        }

        /**
         * Picks an icon from the action type string, with the point icon as the default. For
         * example, "Like" gives the thumbs-up icon, and any other non-null action on a Bilateral
         * resource gives the session icon. A null action type always gives the point icon,
         * whatever the resource type.
         */
        fun iconResourceForNotification(notification: Toplink.Notification): Int {
            var iconDrawable: Int = R.drawable.icon_notification_point

            if (notification.actionType != null) {
                // Matches on raw strings, so an action type with different casing falls through to
                // the else branch.
                when (notification.actionType) {
                    "Like" -> iconDrawable = R.drawable.icon_notification_thumbsup
                    "Featured" -> iconDrawable = R.drawable.icon_notification_featured
                    "AddedToGroup" -> iconDrawable = R.drawable.icon_notification_community
                    "RequestedAccessToGroup" -> iconDrawable = R.drawable.icon_notification_community
                    else -> if (notification.resourceType == Toplink.Notification.ResourceType.Bilateral) {
                        iconDrawable = R.drawable.icon_notification_session
                    }
                }
            }

            return iconDrawable
        }

        /**
         * Looks up each row view once when the holder is built. The properties have non-null
         * types, so an id missing from the row layout fails when the holder is built rather than
         * at bind time.
         */
        class ToplinkNotificationViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
            var notificationTextView: TextView = itemView.findViewById(R.id.notificationTextVew)
            var avatarImageView: RoundedCornersImageView = itemView.findViewById(R.id.notificationAvatarImageView)
            var actionTypeIconImageView: ShapeableImageView = itemView.findViewById(R.id.notificationTypeIconImageView)
            var mentionTextView: TextView = itemView.findViewById(R.id.mentionTextView)
            var notificationDateTextView: TextView = itemView.findViewById(R.id.notificationDateTextView)
            var parentLinearLayout: LinearLayout = itemView.findViewById(R.id.notificationListItemLinearLayout)
            var followButton: View = itemView.findViewById(R.id.notifications_list_item_follow)
            var followContainer: View = itemView.findViewById(R.id.notifications_list_item_follow_container)
            var progressFollow: ProgressBar = itemView.findViewById(R.id.progress)
        }
    }

    companion object {
        /**
         * Tracks the Notifications page view when the fragment instance is created, not when it is
         * displayed.
         */
        fun newInstance(): ToplinkNotificationsFragment {
            Tracker.track(true, "Browse page", "page", "Notifications")
            return ToplinkNotificationsFragment()
        }

    }
}
