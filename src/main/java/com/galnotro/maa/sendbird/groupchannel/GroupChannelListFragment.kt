/*
 * Shows the signed-in user's group chat channels in a list and keeps that list in step with a
 * SendBird SyncManager ChannelCollection. onCreateView builds the views and the
 * GroupChannelListAdapter. onResume runs SyncManagerUtils.setup and then registers a connection
 * handler, and every refresh() replaces the collection and its query. Changes from the collection
 * reach the adapter only through mChannelCollectionHandler, which applies each insert, update,
 * move, remove or clear on the UI thread. A status banner follows SendBird's connection state, and
 * onPause detaches the handlers and the collection that onResume and refresh() set up.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelListQuery
import com.sendbird.android.SendBird
import com.sendbird.syncmanager.ChannelCollection
import com.sendbird.syncmanager.ChannelEventAction
import com.sendbird.syncmanager.handler.ChannelCollectionHandler
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.sendbird.main.ConnectionManager
import com.galnotro.maa.sendbird.utils.SendbirdPreferenceUtils
import com.galnotro.maa.sendbird.utils.SyncManagerUtils
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.toplink.CreateNewGroupRecipientsSearchFragment
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Subclasses supply only inboxType, which decides which channel custom types the query includes;
 * the fragment also observes DbProvider table reloads while started.
 */
abstract class GroupChannelListFragment : Fragment(), DbProvider.DBObserver {

    /**
     * Banner states; showCurrentConnectionStatusFromSendbirdConnectHandler maps SendBird's OPEN to
     * CONNECTED, CONNECTING to CONNECTING, and every other state to OFFLINE.
     */
    enum class ConnectionStatus {
        CONNECTED, CONNECTING, OFFLINE
    }

    private var mLayoutManager: LinearLayoutManager? = null
    private var mChannelListAdapter: GroupChannelListAdapter? = null
    /**
     * Rebuilt on every refresh(); the current ChannelCollection is created from it, so its limit
     * and filters apply to all paging fetches.
     */
    private var mChannelListQuery: GroupChannelListQuery? = null

    /**
     * Banner container; it stays hidden until the first updateConnectionStatus call makes it
     * visible.
     */
    private var mConnectionStatusView: LinearLayout? = null

    private var mConnectionStatusTextView: TextView? = null
    /**
     * Retry icon, shown only in the OFFLINE state, where a click asks SendbirdMessagesService to
     * reconnect.
     */
    private var mConnectionStatusImage: AppCompatImageView? = null

    private var mRecyclerView: RecyclerView? = null
    private var mCreateChannelFab: FloatingActionButton? = null
    private var mSwipeRefresh: SwipeRefreshLayout? = null

    /**
     * Null until the first refresh(), so scroll-triggered paging does nothing before then;
     * refresh() replaces it and onPause detaches and removes it.
     */
    private var mChannelCollection: ChannelCollection? = null
    /**
     * The only path by which channels reach the adapter; the work is posted through the activity,
     * so an event arriving while detached from an activity is dropped.
     */
    private var mChannelCollectionHandler: ChannelCollectionHandler? = ChannelCollectionHandler { collection, channels, action ->
        activity?.runOnUiThread {
            // Any collection event ends a pull-to-refresh spinner that is still running.
            if (mSwipeRefresh?.isRefreshing as Boolean) {
                mSwipeRefresh?.isRefreshing = false
            }
            when (action) {
                // INSERT and MOVE pass the query's sort order so the adapter can place channels by
                // it; UPDATE and REMOVE need only the channels, and each branch skips when no
                // adapter exists.
                ChannelEventAction.INSERT -> if (mChannelListAdapter != null) mChannelListAdapter!!.insertChannels(channels!!, collection.query.order)
                ChannelEventAction.UPDATE -> if (mChannelListAdapter != null) mChannelListAdapter!!.updateChannels(channels!!)
                ChannelEventAction.MOVE -> if (mChannelListAdapter != null) mChannelListAdapter!!.moveChannels(channels!!, collection.query.order)
                ChannelEventAction.REMOVE -> if (mChannelListAdapter != null) mChannelListAdapter!!.removeChannels(channels!!)
                // CLEAR empties the list; any other action is ignored.
                ChannelEventAction.CLEAR -> if (mChannelListAdapter != null) {
                    mChannelListAdapter!!.clearChannelList()
                }
                else -> {}
            }
        }
    }

    /**
     * Registered in onResume and unregistered in onPause; on ACTION_SYNC_MESSAGES it re-reads
     * SendBird's connection state into the banner.
     */
    private val mMessagesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (MainActivity.ACTION_SYNC_MESSAGES == action) {
                showCurrentConnectionStatusFromSendbirdConnectHandler()
            }
        }
    }

    /**
     * When this is InboxType.ALL, createMyGroupChannelListQuery adds "SESSION" to the custom type
     * filter.
     */
    abstract val inboxType: InboxType

    override fun onStart() {
        super.onStart()
        // Database reload notifications reach reload() only between onStart and onStop.
        DbProvider.getInstance().registerObserver(this)
    }

    override fun onStop() {
        super.onStop()
        DbProvider.getInstance().unregisterObserver(this)
    }

    /**
     * Only "user" table reloads matter; every visible row is rebound rather than a single item,
     * and the work runs through runIfStarted.
     */
    override fun reload(tableName: String?) {
        if (tableName == "user") {
            runIfStarted {
                mChannelListAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Runs checkPushNotifications' status checks one at a time, off the UI thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_group_channel_list, container, false)
        // The fragment instance and its fields, including the executor, survive configuration
        // changes, while the views are still inflated again here.
        retainInstance = true

        mConnectionStatusView = rootView.findViewById(R.id.connection_status_view)
        mConnectionStatusTextView = rootView.findViewById(R.id.connection_status_textview)
        mConnectionStatusImage = rootView.findViewById(R.id.connection_status_icon)
        mConnectionStatusImage?.visibility = View.GONE
        // The banner and its retry icon start hidden until a status is known.
        mConnectionStatusView?.visibility = View.GONE

        mRecyclerView = rootView.findViewById<View>(R.id.recycler_group_channel_list) as RecyclerView
        mCreateChannelFab = rootView.findViewById<View>(R.id.fab_group_channel_list) as FloatingActionButton
        mSwipeRefresh = rootView.findViewById<View>(R.id.swipe_layout_group_channel_list) as SwipeRefreshLayout
        // A pull rebuilds the whole collection; the spinner is cleared later by the fetch callback
        // or by the next collection event.
        mSwipeRefresh?.setOnRefreshListener {
            mSwipeRefresh?.isRefreshing = true
            refresh()
        }

        mCreateChannelFab?.setOnClickListener {
            // The flag tells the search screen whether the host is a ToplinkActivity; the result
            // goes to the parent fragment under request code 302.
            val createNewGroupRecipientsSearchFragment = CreateNewGroupRecipientsSearchFragment.newInstance(activity is ToplinkActivity)
            createNewGroupRecipientsSearchFragment.setTargetFragment(parentFragment, INTENT_REQUEST_NEW_GROUP_CHANNEL)
            (activity as MainActivity?)?.showDetail(createNewGroupRecipientsSearchFragment, false)
        }
        // The adapter is created only while attached to an activity; otherwise it stays null and
        // the setup calls below skip adapter work.
        activity?.let {
            mChannelListAdapter = GroupChannelListAdapter(it)
        }
        // Order matters: the adapter must exist before setUpRecyclerView attaches it and before
        // setUpChannelListAdapter wires its click listeners.
        setUpRecyclerView()
        setUpChannelListAdapter()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Announces ACTION_SYNC_MESSAGES on the app-wide local broadcast manager.
        LocalBroadcastManager.getInstance(App.instance).sendBroadcast(Intent(MainActivity.ACTION_SYNC_MESSAGES))

        // A GO_TO_MESSAGES argument opens that chat directly; removing it from the arguments stops
        // the retained fragment from opening it again when its view is recreated.
        arguments?.let {
            val screenName = it.getString(MainActivity.GO_TO_MESSAGES)
            if (screenName != null) {
                it.remove(MainActivity.GO_TO_MESSAGES)
                val channelFragment = GroupChatFragment.newInstance(screenName, true, activity is ToplinkActivity, null, null)
                (activity as MainActivity?)?.showDetail(channelFragment, false)
            }
        }
    }

    override fun onResume() {
        // Paired with the unregister call in onPause, so the receiver is live only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(App.instance).registerReceiver(mMessagesReceiver, IntentFilter(MainActivity.ACTION_SYNC_MESSAGES))
        // The stored user id is asserted non-null when passed to setup, so a missing id throws
        // here.
        val userId = SendbirdPreferenceUtils.getUserId()
        context?.let { context ->
            SyncManagerUtils.setup(context, userId!!) { e ->
                if (e != null) {
                    // On a setup error the exception is only logged, and neither refresh nor the
                    // connection handler is set up.
                    Utils.printStackTrace(e)
                    return@setup
                }
                // Marks SyncManager as set up for the rest of the app.
                App.instance.isSyncManagerSetup = true
                activity?.runOnUiThread {
                    // The callback can arrive after onPause has already removed the handler, so a
                    // paused fragment must not register it again or start a refresh.
                    if (!isResumed) return@runOnUiThread
                    // When the connection is not open the list is rebuilt at once; when it is
                    // already open, no rebuild happens at this point.
                    if (SendBird.getConnectionState() != SendBird.ConnectionState.OPEN) {
                        refresh()
                    }
                    // Registered under a fixed ID that onPause removes; each onConnected,
                    // including reconnects, marks the banner connected and rebuilds the list.
                    ConnectionManager.addConnectionManagementHandler(CONNECTION_HANDLER_ID, object : ConnectionManager.ConnectionManagementHandler {
                        override fun onConnected(reconnect: Boolean) {
                            updateConnectionStatus(ConnectionStatus.CONNECTED)
                            refresh()
                        }

                        override fun onConnectingStarted() {
                            updateConnectionStatus(ConnectionStatus.CONNECTING)
                        }

                        override fun onConnectingFailed() {
                            updateConnectionStatus(ConnectionStatus.OFFLINE)
                        }
                    })
                }
            }
        }

        // Shows the current state right away, without waiting for the asynchronous setup above.
        showCurrentConnectionStatusFromSendbirdConnectHandler()
        super.onResume()
    }

    override fun onPause() {
        // Detaches the receiver registered in onResume.
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(mMessagesReceiver)
        ConnectionManager.removeConnectionManagementHandler(CONNECTION_HANDLER_ID)
        SendBird.removeChannelHandler(CHANNEL_HANDLER_ID)
        // The handler is detached before the collection is removed, so no further events touch the
        // adapter while paused.
        mChannelCollection?.setCollectionHandler(null)
        mChannelCollection?.remove()
        super.onPause()
    }

    private fun showCurrentConnectionStatusFromSendbirdConnectHandler() {
        // The state is read again in each branch; for example, CLOSED falls through to OFFLINE.
        if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN) {
            updateConnectionStatus(ConnectionStatus.CONNECTED)
        } else if (SendBird.getConnectionState() == SendBird.ConnectionState.CONNECTING) {
            updateConnectionStatus(ConnectionStatus.CONNECTING)
        } else {
            updateConnectionStatus(ConnectionStatus.OFFLINE)
        }
    }

    private fun updateConnectionStatus(connectionStatus: ConnectionStatus) {
        // Called from asynchronous callbacks; resources is only usable while attached, so updates
        // arriving while detached are ignored.
        if (activity != null && isAdded) {
            // Every status makes the banner visible; only the delayed check under CONNECTED hides
            // it again.
            mConnectionStatusView?.visibility = View.VISIBLE
            when (connectionStatus) {
                GroupChannelListFragment.ConnectionStatus.CONNECTED -> {
                    mConnectionStatusTextView?.text = "Connected"
                    mConnectionStatusTextView?.setTextColor(resources.getColor(R.color.gray_list_section_header))
                    mConnectionStatusImage?.visibility = View.GONE
                    // The banner hides itself after 3000 ms only if the connection is still OPEN
                    // then, so a drop within that time leaves it showing.
                    runIfStarted(3000) {
                        if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN) {
                            mConnectionStatusView?.visibility = View.GONE
                        }
                    }
                }
                GroupChannelListFragment.ConnectionStatus.CONNECTING -> {
                    mConnectionStatusTextView?.text = "Connecting"
                    mConnectionStatusTextView?.setTextColor(resources.getColor(R.color.gray_list_section_header))
                    mConnectionStatusImage?.visibility = View.GONE
                }
                // OFFLINE shows red text and the retry icon; the click listener is set again on
                // each OFFLINE update.
                GroupChannelListFragment.ConnectionStatus.OFFLINE -> {
                    mConnectionStatusTextView?.text = "Offline"
                    mConnectionStatusTextView?.setTextColor(resources.getColor(R.color.red))
                    mConnectionStatusImage?.visibility = View.VISIBLE
                    mConnectionStatusImage?.setOnClickListener {
                        // Without a current user or a user id the click does nothing.
                        User.getCurrent()?.let { currentUser ->
                            currentUser.id?.let { id ->
                                SendbirdMessagesService.instance.connect(id)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs once and does not change the adapter or collection fields.
     */
    private fun setUpRecyclerView() {
        mLayoutManager = LinearLayoutManager(context)
        mRecyclerView?.let {
            it.layoutManager = mLayoutManager
            it.adapter = mChannelListAdapter
            it.addItemDecoration(DividerItemDecoration(it.context, DividerItemDecoration.VERTICAL))
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Fires on every scroll state change, so reaching the end can trigger more
                    // than one fetch.
                    val lastVisibleItemPosition = mLayoutManager?.findLastVisibleItemPosition()
                    // Paging triggers when the last visible position is the final index: with 20
                    // items, position 19 matches 20 - 1; with an empty list, NO_POSITION (-1)
                    // matches 0 - 1, so a fetch also runs then.
                    if (lastVisibleItemPosition == mChannelListAdapter?.itemCount?.minus(1)) {
                        // The fetch callback only stops the spinner; fetched channels reach the
                        // list through the collection handler.
                        mChannelCollection?.fetch { e ->
                            activity?.runOnUiThread {
                                if (mSwipeRefresh != null && mSwipeRefresh!!.isRefreshing) {
                                    mSwipeRefresh!!.isRefreshing = false
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    private fun setUpChannelListAdapter() {
        // A click opens the chat, and a long click opens the options dialog.
        mChannelListAdapter?.let {
            it.setOnItemClickListener(object : GroupChannelListAdapter.OnItemClickListener {
                override fun onItemClick(channel: GroupChannel) {
                    enterGroupChannel(channel)
                }
            })
            it.setOnItemLongClickListener(object : GroupChannelListAdapter.OnItemLongClickListener {
                override fun onItemLongClick(channel: GroupChannel) {
                    showChannelOptionsDialog(channel)
                }
            })
        }
    }

    private fun showChannelOptionsDialog(channel: GroupChannel) {
        // Any push option other than OFF counts as on, so the toggle offered below turns push off.
        val pushIsOn = channel.myPushTriggerOption != GroupChannel.PushTriggerOption.OFF
        val options: Array<String> =
                if (channel.customType == "SESSION") {
                    arrayOf("Leave channel")
                } else if (pushIsOn) {
                    arrayOf("Leave channel", "Turn push notifications OFF")
                } else {
                    arrayOf("Leave channel", "Turn push notifications ON")
                }
        activity?.let {
            AlertDialog.Builder(it)
                    .setTitle("Channel options")
                    .setItems(options) { _, position ->
                        when (position) {
                            // Leaving asks for confirmation first.
                            0 ->
                                //"Leave Channel"
                                AlertDialog.Builder(it)
                                        .setTitle("Leave channel " + channel.name + "?")
                                        .setPositiveButton("Leave") { dialog, which -> leaveChannel(channel) }
                                        .setNegativeButton("Cancel", null)
                                        .create().show()
                            // Requests the opposite of the current push state.
                            1 ->
                                //"Turn on push notifications" or "Turn off push notifications"
                                checkPushNotifications(channel, !pushIsOn)
                        }
                    }
                    .create().show()
        }
    }

    /**
     * Both enabled checks run on the executor, and the dialogs are shown back on the UI thread.
     */
    private fun checkPushNotifications(channel: GroupChannel, enablePush: Boolean) {
        activity?.let { activity ->
            executor.execute {
                try {
                    val enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled()
                    val enabledOnServer = EventsServiceManager.instance.arePushNotificationsEnabled()

                    activity.runOnUiThread {
                        // Only turning push on can prompt, and it does so when either the OS-level
                        // or the server-side setting is off; turning push off always goes straight
                        // to setChannelPushPreferences.
                        if (enablePush && (!enabled || !enabledOnServer)) {
                            AlertDialog.Builder(activity)
                                    .setTitle("Enable notifications?")
                                    .setMessage("Messaging push notifications are disabled. Would you like to turn them on?")
                                    .setPositiveButton("Turn on") { dialog, _ ->
                                        val url = channel.url
                                        // The channel URL and the requested state go to
                                        // EnableNotificationsDialogFragment, which is shown as a
                                        // child fragment.
                                        EnableNotificationsDialogFragment.newInstance(url, enablePush).show(childFragmentManager, null)
                                        dialog.dismiss()
                                    }
                                    .setNegativeButton("Cancel", null)
                                    .create().show()

                        } else {
                            setChannelPushPreferences(activity, channel, enablePush)
                        }
                    }

                } catch (e: ConnectionException) {
                    Utils.printStackTrace(e)
                    // Every ConnectionException is logged, but only a response code of 0 shows the
                    // error as a toast.
                    if (e.responseCode?.toInt() == 0) {
                        activity.runOnUiThread {
                            Toast.makeText(context, e.error.toString(), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    internal fun enterGroupChannel(channel: GroupChannel) {
        // The channel URL is asserted non-null.
        enterGroupChannel(channel.url!!)
    }

    private fun enterGroupChannel(channelUrl: String) {
        // Opens the chat as a detail screen, passing whether the host is a ToplinkActivity.
        val channelFragment = GroupChatFragment.newInstance(channelUrl, false, activity is ToplinkActivity, null, null)
        (activity as MainActivity?)?.showDetail(channelFragment, false)
    }

    /**
     * The order is needed: the old collection is removed first so it stops sending events, then
     * the list is emptied, a new query is built, and the handler is attached before the fetch so
     * that fetched channels arrive as events.
     */
    private fun refresh() {
        // Refresh channels manually
        mChannelCollection?.remove()

        mChannelListAdapter?.clearChannelList()

        createMyGroupChannelListQuery()

        mChannelCollection = ChannelCollection(mChannelListQuery)
        mChannelCollection?.setCollectionHandler(mChannelCollectionHandler)

        mChannelCollection?.let { collection ->
            collection.fetch { e ->
                if (mSwipeRefresh?.isRefreshing as Boolean) {
                    mSwipeRefresh?.isRefreshing = false
                }
            }
        }
    }

    /**
     * Each fetch returns at most CHANNEL_LIST_LIMIT (20) channels, and empty channels are
     * excluded.
     */
    private fun createMyGroupChannelListQuery() {
        mChannelListQuery = GroupChannel.createMyGroupChannelListQuery()
        mChannelListQuery?.limit = CHANNEL_LIST_LIMIT
        mChannelListQuery?.setIncludeEmpty(false)
        val filterList = ArrayList<String>()
        filterList.add("")
        // Only the ALL inbox includes "SESSION" channels; other inbox types keep just the first
        // filter entry.
        if (inboxType == InboxType.ALL) {
            filterList.add("SESSION")
        }
        mChannelListQuery?.setCustomTypesFilter(filterList)
    }

    /**
     * A failed leave does nothing; a successful one rebuilds the list so the channel disappears.
     */
    private fun leaveChannel(channel: GroupChannel) {
        channel.leave { e ->
            if (e != null) {
                return@leave  // Error
            }
            refresh()
        }
    }


    companion object {
        /**
         * Page size for each query fetch.
         */
        const val CHANNEL_LIST_LIMIT = 20
        private const val CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_GROUP_CHANNEL_LIST"
        private const val CONNECTION_HANDLER_ID = "CONNECTION_HANDLER_GROUP_CHANNEL_LIST"
        /**
         * Request code attached to the recipients search fragment's target.
         */
        const val INTENT_REQUEST_NEW_GROUP_CHANNEL = 302
        const val EXTRA_GROUP_CHANNEL_URL = "GROUP_CHANNEL_URL"

        /**
         * Usable without an instance given a Context; on maps to PushTriggerOption.ALL and off
         * maps to OFF, and a toast reports either the new state or the error message.
         */
        fun setChannelPushPreferences(context: Context, channel: GroupChannel, on: Boolean) {
            val option = if (on) GroupChannel.PushTriggerOption.ALL else GroupChannel.PushTriggerOption.OFF
            channel.setMyPushTriggerOption(option) { e ->
                val text: String = if (e == null) {
                    if (on) "Push notifications have been turned ON" else "Push notifications have been turned OFF"
                } else {
                    Utils.printStackTrace(e)
                    "Error: " + e.message
                }
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
            }
        }
    }

}
