/*
 * Shows one Sendbird group channel as a chat screen: it loads the channel, lists its messages, and
 * lets the user send, edit, retry and delete text and file messages while it shows typing users
 * and the connection state. onCreate takes the channel URL from saved state or arguments and
 * builds the adapter. Once SyncManagerUtils.setup reports success, onCreateView calls
 * createMessageCollection, which resolves mChannel and one MessageCollection; from then on
 * mMessageCollectionHandler feeds every insert, update and removal into GroupChatAdapter on the UI
 * thread. onResume registers the channel handler, the connection handler and a local broadcast
 * receiver, and onPause removes them. Outgoing sends append a temporary message to the collection
 * right away, and the SDK callback then reports the result back to the collection.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.Member
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.User
import com.sendbird.android.UserMessage
import com.sendbird.syncmanager.FailedMessageEventActionReason
import com.sendbird.syncmanager.MessageCollection
import com.sendbird.syncmanager.MessageEventAction
import com.sendbird.syncmanager.MessageFilter
import com.sendbird.syncmanager.handler.FetchCompletionHandler
import com.sendbird.syncmanager.handler.MessageCollectionHandler
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.sendbird.main.ConnectionManager
import com.galnotro.maa.sendbird.utils.MediaPlayerActivity
import com.galnotro.maa.sendbird.utils.PhotoViewerActivity
import com.galnotro.maa.sendbird.utils.SBParticipantProvider
import com.galnotro.maa.sendbird.utils.SendbirdFileUtils
import com.galnotro.maa.sendbird.utils.SendbirdPreferenceUtils
import com.galnotro.maa.sendbird.utils.SyncManagerUtils
import com.galnotro.maa.sendbird.utils.TextUtils
import com.galnotro.maa.sendbird.utils.UrlPreviewInfo
import com.galnotro.maa.ui.BaseActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import org.json.JSONException

open class GroupChatFragment : Fragment() {
    /**
     * Read from the "origin" argument that configureFragment stores, and null when the fragment
     * was built without it; it is only forwarded to Tracker events.
     */
    val origin: String? get() = arguments?.getString("origin")

    /**
     * Async callbacks check this before they touch views, resources or dialogs, so that a detached
     * fragment does nothing.
     */
    fun isAttachedToActivity(): Boolean = activity != null && isAdded

    var mChatAdapter: GroupChatAdapter? = null
    /**
     * Holds the message being edited while mCurrentState is STATE_EDIT; setState sets it and
     * clears it, and the Send button passes it to editMessage.
     */
    private var mEditingMessage: BaseMessage? = null
    private var mIMM: InputMethodManager? = null
    /**
     * Only createMessageCollection assigns this, and only while it is still null, so repeated
     * refresh calls never build a second collection; onDestroy detaches and removes it.
     */
    var mMessageCollection: MessageCollection? = null
        private set
    private var mRootLayout: RelativeLayout? = null
    private var mCurrentEventLayout: View? = null
    private var mCurrentEventText: TextView? = null
    /**
     * Stays null until createMessageCollection resolves the channel; sending, typing, file upload
     * and editing all return early while it is null.
     */
    private var mChannel: GroupChannel? = null
    private var mChannelUrl: String? = null
    /**
     * Set by configureFragment and consumed once:
     * postDelayARefreshIfNavigatedFromPushAndConnectedForChannelUrl resets it to false when it
     * schedules its refresh.
     */
    private var comesFromNotification = false
    private var mMessageEditText: EditText? = null
    private var mMessageSendButton: Button? = null
    private var chatBox: View? = null
    private var replyToSenderButton: Button? = null
    private var mUploadFileButton: ImageButton? = null
    /**
     * Chosen in requestCameraCapture and read again in onActivityResult for TAKE_PICTURE, so it
     * must still hold the same file when the camera app returns.
     */
    private var cameraImageFile: File? = null

    /**
     * Maps each upload's progress handler to the temporary FileMessage that sendFileMessage
     * returned, so that onProgress, which only receives itself as `this`, can find the row whose
     * percentage it should update.
     */
    private var mFileProgressHandlerMap: HashMap<BaseChannel.SendFileMessageWithProgressHandler, FileMessage>? = null
    /**
     * Remembers whether startTyping was the last call sent, so the typing watcher sends
     * startTyping only on the change from idle to typing and not on every keystroke.
     */
    private var mIsTyping = false
    private var mConnectionStatusView: LinearLayout? = null
    private var mConnectionStatusTextView: TextView? = null
    private var mConnectionStatusImage: AppCompatImageView? = null
    var mRecyclerView: RecyclerView? = null
    var mLayoutManager: LinearLayoutManager? = null
    /**
     * The last-read timestamp stored for this channel; it seeds the MessageCollection and is
     * advanced by updateLastSeenTimestamp, where Long.MAX_VALUE is treated as "nothing read yet".
     */
    var mLastRead: Long = 0

    /**
     * Open so that a subclass can supply its own visibility test; an INSERT event marks all
     * messages read only while this returns true.
     */
    open fun properlyIsDisplayed(): Boolean = this.isVisible

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        groupChatFragmentOnCreate(savedInstanceState)
    }

    /**
     * Order matters here: the URL must be resolved before getLastRead and the notification check
     * use it, and the adapter must exist before setUpChatListAdapter attaches listeners. With no
     * activity the adapter stays null and the listener setup is skipped through the safe call.
     */
    fun groupChatFragmentOnCreate(savedInstanceState: Bundle?) {
        mIMM = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mFileProgressHandlerMap = HashMap()
        // Saved state wins over the arguments, so after recreation the URL written in
        // onSaveInstanceState is used even if the arguments were never set.
        mChannelUrl = if (savedInstanceState != null) {
            savedInstanceState.getString(STATE_CHANNEL_URL)
        } else {
            arguments?.getString("GROUP_CHANNEL_URL")
        }
        Utils.logInfo("Channel url is $mChannelUrl")
        mLastRead = SendbirdPreferenceUtils.getLastRead(mChannelUrl)
        mChatAdapter = activity?.let { GroupChatAdapter(it) }
        setUpChatListAdapter()
        // When the fragment was opened from a notification and the connection is already OPEN,
        // this schedules one refresh for this URL.
        postDelayARefreshIfNavigatedFromPushAndConnectedForChannelUrl(mChannelUrl)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_group_chat, container, false)
        // A retained instance survives configuration changes, so mChannel, mMessageCollection and
        // the adapter carry over and onCreate does not run again for it.
        retainInstance = true
        mConnectionStatusView = rootView.findViewById(R.id.connection_status_view)
        mConnectionStatusTextView = rootView.findViewById(R.id.connection_status_textview)
        mConnectionStatusImage = rootView.findViewById(R.id.connection_status_icon)
        mConnectionStatusImage?.visibility = View.GONE
        mConnectionStatusView?.visibility = View.GONE
        mRootLayout = rootView.findViewById<View>(R.id.layout_group_chat_root) as RelativeLayout
        mRecyclerView = rootView.findViewById<View>(R.id.recycler_group_chat) as RecyclerView
        mCurrentEventLayout = rootView.findViewById(R.id.layout_group_chat_current_event)
        mCurrentEventText = rootView.findViewById<View>(R.id.text_group_chat_current_event) as TextView
        mMessageEditText = rootView.findViewById<View>(R.id.edittext_group_chat_message) as EditText
        mMessageSendButton = rootView.findViewById<View>(R.id.button_group_chat_send) as Button
        mUploadFileButton = rootView.findViewById<View>(R.id.button_group_chat_upload) as ImageButton
        replyToSenderButton = rootView.findViewById(R.id.button_group_chat_reply_sender)
        chatBox = rootView.findViewById(R.id.layout_group_chat_chatbox)
        val actionBarToolbar = rootView.findViewById<Toolbar>(R.id.main_toolbar)
        val actionBarToolbar2 = rootView.findViewById<android.widget.Toolbar>(R.id.main_toolbar_2)
        // Only one toolbar is shown. AppCompat hosts use the support Toolbar, and other hosts use
        // the platform Toolbar with a custom view, which updateActionBarTitle fills in for that
        // branch.
        if (activity is AppCompatActivity) {
            actionBarToolbar.visibility = View.VISIBLE
            (activity as AppCompatActivity).setSupportActionBar(actionBarToolbar)
        } else {
            actionBarToolbar.visibility = View.GONE
            actionBarToolbar2.visibility = View.VISIBLE
            activity?.setActionBar(actionBarToolbar2)
            activity?.actionBar?.setDisplayShowCustomEnabled(true)
            activity?.actionBar?.setDisplayShowTitleEnabled(false)
        }
        updateActionBarTitle()
        val sessionIdForBilateral = arguments?.getString(ARGUMENT_SESSION_ID)
        val sessionNameForBilateral = arguments?.getString(ARGUMENT_SESSION_NAME)
        // Keeps Send enabled only when the trimmed text is non-empty; for example, "   " leaves
        // the button disabled.
        mMessageEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) {
                mMessageSendButton?.isEnabled = s.trim().isNotEmpty()
            }
        })
        // Starts disabled because the watcher above only fires when the text changes.
        mMessageSendButton?.isEnabled = false
        // The button has two roles that depend on mCurrentState: in edit mode it saves the edited
        // text, and otherwise it tracks and sends a new message.
        mMessageSendButton?.setOnClickListener { view ->
            if (mCurrentState == GroupChatFragment.STATE_EDIT) {
                val message = mMessageEditText?.text.toString()
                // Empty edited text skips editMessage, but edit mode is still left below either
                // way.
                if (message.isNotEmpty()) {
                    mEditingMessage?.let { editMessage(it, message) }
                }
                // Returning to STATE_NORMAL clears the text box, which fires both text watchers.
                setState(GroupChatFragment.STATE_NORMAL, null, -1)
            } else {
                val userInput = mMessageEditText?.text.toString()
                if (userInput.isNotEmpty()) {
                    val currentEvent = CurrentEvent.load()
                    val id = currentEvent?.id
                    val name = currentEvent?.englishName ?: currentEvent?.name
                    // A local snapshot, so memberCount and lastMessage in both tracking calls come
                    // from the same channel instance.
                    val mChannel = mChannel
                    // The two tracking calls differ only in that the ToplinkActivity variant
                    // leaves out the eventId and eventName keys. newConversation is computed
                    // before sending, so it is true exactly when the channel had no lastMessage
                    // yet.
                    if (this.context is ToplinkActivity) {
                        Tracker.track(
                            this.context, "Send message",
                            "entityId", sessionIdForBilateral,
                            "entityName", sessionNameForBilateral,
                            "entityType", "bilateral",
                            "mimeType", "text/plain",
                            "contextId", id,
                            "contextType", "Event",
                            "contextName", name,
                            "count", mChannel?.memberCount,
                            "length", userInput.length,
                            "newConversation", (mChannel?.lastMessage == null),
                            "conversationId", mChannelUrl,
                            "origin", this.origin
                        )
                    } else {
                        Tracker.track(
                            this.context, "Send message",
                            "entityId", sessionIdForBilateral,
                            "entityName", sessionNameForBilateral,
                            "entityType", "bilateral",
                            "mimeType", "text/plain",
                            "eventId", id,
                            "eventName", name,
                            "contextId", id,
                            "contextType", "Event",
                            "contextName", name,
                            "count", mChannel?.memberCount,
                            "length", userInput.length,
                            "newConversation", (mChannel?.lastMessage == null),
                            "conversationId", mChannelUrl,
                            "origin", this.origin
                        )
                    }

                    sendUserMessage(userInput)

                    // Clearing the field makes the first watcher disable Send and the second
                    // watcher call setTypingStatus(false).
                    mMessageEditText?.setText("")

                }

            }
        }
        mUploadFileButton?.setOnClickListener { view -> displayPictureSourceChooser() }
        mIsTyping = false
        // Drives the typing indicator. Typing "a" from idle sends startTyping once, and deleting
        // back to "" sends endTyping. A programmatic setText("") while idle first sends
        // startTyping and then endTyping in the same callback. While mChannel is null,
        // setTypingStatus changes nothing.
        mMessageEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!mIsTyping) {
                    setTypingStatus(true)
                }
                if (s.isEmpty()) {
                    setTypingStatus(false)
                }
            }

            override fun afterTextChanged(s: Editable) = Unit
        })
        setUpRecyclerView()
        // The settings menu is offered only when the host is MainActivity.
        if (activity is MainActivity) {
            setHasOptionsMenu(true)
        }
        // A null stored user id makes the `!!` below throw.
        val userId = SendbirdPreferenceUtils.getUserId()
        // The callback gives up if the fragment is detached or setup failed. On success it sets
        // App.instance.isSyncManagerSetup so that later onResume calls can register the connection
        // handler directly. It then loads the collection on the UI thread and registers a handler
        // that refreshes on every connect and reconnect.
        context?.let { SyncManagerUtils.setup(it, userId!!) { e ->
            if (activity == null) {
                return@setup
            }
            if (e != null) {
                e.printStackTrace()
                return@setup
            }
            App.instance.isSyncManagerSetup = true
            activity?.runOnUiThread {
                mChannelUrl?.let { createMessageCollection(it) }
                ConnectionManager.addConnectionManagementHandler(CONNECTION_HANDLER_ID, object : ConnectionManager.ConnectionManagementHandler {
                    override fun onConnected(reconnect: Boolean) {
                        refresh()
                    }
                })
            }
        } }
        return rootView
    }

    /**
     * Without a channel, this repeats the full load. With a channel, it re-reads the channel
     * metadata, then the title and composer (the frozen state may have changed), and at the same
     * time fetches NEXT to pull messages newer than those loaded. The fetch does not wait for the
     * channel refresh.
     */
    fun refresh() {
        if (mChannel == null) {
            mChannelUrl?.let { mChannelUrl -> createMessageCollection(mChannelUrl) }
        } else {
            mChannel?.refresh { e ->
                if (e != null) {
                    e.printStackTrace()
                    return@refresh
                }
                updateActionBarTitle()
                updateComposerLayout()
            }
            mMessageCollection?.fetchSucceededMessages(MessageCollection.Direction.NEXT, null)
        }
    }

    override fun onResume() {
        super.onResume()
        groupChatFragmentOnResume()
    }

    /**
     * Public hook that rebinds every visible row, for callers that refresh the user data shown in
     * rows.
     */
    fun reloadChatAdapterWhenUserTableViewRefreshed() { mChatAdapter?.notifyDataSetChanged() }

    /**
     * Each registration here has a matching removal in onPause under the same handler IDs and
     * receiver instance.
     */
    fun groupChatFragmentOnResume() {
        LocalBroadcastManager.getInstance(App.instance).registerReceiver(mMessagesReceiver, IntentFilter(MainActivity.ACTION_SYNC_MESSAGES))
        // Gives the adapter the current activity as its context.
        activity?.let { mChatAdapter?.setContext(it) }
        SendBird.addChannelHandler(CHANNEL_HANDLER_ID, object : SendBird.ChannelHandler() {
            // Read receipts affect every row, so the whole list is rebound; events for other
            // channels are ignored.
            override fun onReadReceiptUpdated(channel: GroupChannel?) {
                if (channel?.url == mChannelUrl) {
                    mChatAdapter?.notifyDataSetChanged()
                }
            }

            override fun onTypingStatusUpdated(channel: GroupChannel?) {
                if (channel?.url == mChannelUrl) {
                    val typingUsers = channel?.typingUsers
                    typingUsers?.let { displayTyping(it) }
                }
            }

            // Left empty because new messages reach the list through mMessageCollectionHandler.
            override fun onMessageReceived(baseChannel: BaseChannel, baseMessage: BaseMessage) = Unit
            override fun onChannelChanged(chl: BaseChannel?) {
                // Fires for any channel; the check against mChannelUrl happens inside the called
                // method.
                postDelayARefreshIfNavigatedFromPushAndConnectedForChannelUrl(chl?.url)
            }
        })
        showCurrentConnectionStatusFromSendbirdConnectHandler()
        // Before SyncManager is set up, the setup callback in onCreateView registers this handler
        // instead.
        if (App.instance.isSyncManagerSetup) {
            ConnectionManager.addConnectionManagementHandler(CONNECTION_HANDLER_ID, object : ConnectionManager.ConnectionManagementHandler {
                override fun onConnected(reconnect: Boolean) {
                    refresh()
                }
            })
        }
    }

    /**
     * Active only between onResume and onPause; on a sync broadcast it redraws the connection
     * banner and may run the one-time refresh for notification launches.
     */
    private val mMessagesReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (MainActivity.ACTION_SYNC_MESSAGES == action) {
                showCurrentConnectionStatusFromSendbirdConnectHandler()
                postDelayARefreshIfNavigatedFromPushAndConnectedForChannelUrl(mChannelUrl)
            }
        }
    }

    /**
     * Maps the SDK state: OPEN becomes CONNECTED, CONNECTING stays CONNECTING, and any other state
     * becomes OFFLINE.
     */
    private fun showCurrentConnectionStatusFromSendbirdConnectHandler() {
        if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN) {
            updateConnectionStatus(GroupChannelListFragment.ConnectionStatus.CONNECTED)
        } else if (SendBird.getConnectionState() == SendBird.ConnectionState.CONNECTING) {
            updateConnectionStatus(GroupChannelListFragment.ConnectionStatus.CONNECTING)
        } else {
            updateConnectionStatus(GroupChannelListFragment.ConnectionStatus.OFFLINE)
        }
    }

    /**
     * The banner appears only under MainActivity. Elsewhere it stays hidden, but OFFLINE still
     * starts a reconnect for the current user at once. Under MainActivity, OFFLINE instead shows
     * an icon that reconnects when tapped.
     */
    fun updateConnectionStatus(connectionStatus: GroupChannelListFragment.ConnectionStatus) {
        if (isAttachedToActivity() && activity is MainActivity) {
            mConnectionStatusView?.visibility = View.VISIBLE
            when (connectionStatus) {
                GroupChannelListFragment.ConnectionStatus.CONNECTED -> {
                    mConnectionStatusTextView?.text = "Connected"
                    mConnectionStatusTextView?.setTextColor(resources.getColor(R.color.gray_list_section_header))
                    mConnectionStatusImage?.visibility = View.GONE
                    // The block checks again that the connection is still OPEN and the fragment
                    // attached before it hides the banner, because the state may have changed by
                    // the time it runs.
                    runIfStarted(this, 3000L) {
                        if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN && isAttachedToActivity()) {
                            mConnectionStatusView?.visibility = View.GONE
                        }
                    }
                }
                GroupChannelListFragment.ConnectionStatus.CONNECTING -> {
                    mConnectionStatusTextView?.text = "Connecting"
                    mConnectionStatusTextView?.setTextColor(resources.getColor(R.color.gray_list_section_header))
                    mConnectionStatusImage?.visibility = View.GONE
                }
                GroupChannelListFragment.ConnectionStatus.OFFLINE -> {
                    mConnectionStatusTextView?.text = "Offline"
                    mConnectionStatusTextView?.setTextColor(resources.getColor(R.color.red))
                    mConnectionStatusImage?.visibility = View.VISIBLE
                    mConnectionStatusImage?.setOnClickListener { view -> com.galnotro.maa.data.User.current?.id?.let { id -> SendbirdMessagesService.instance.connect(id) } }
                }
            }
        } else {
            mConnectionStatusView?.visibility = View.GONE
            if (connectionStatus == GroupChannelListFragment.ConnectionStatus.OFFLINE) {
                com.galnotro.maa.data.User.current?.id?.let { id -> SendbirdMessagesService.instance.connect(id) }
            }
        }
    }

    /**
     * Example: with the flag set, state OPEN and a matching URL, the flag is cleared and one
     * refresh is scheduled. In the CONNECTING or any other state it only logs and keeps the flag,
     * so a later sync broadcast or channel-changed event can trigger the refresh. A URL for
     * another channel is ignored.
     */
    private fun postDelayARefreshIfNavigatedFromPushAndConnectedForChannelUrl(theUrl: String?) {
        if (comesFromNotification) {
            if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN) {
                if (theUrl == mChannelUrl) {
                    comesFromNotification = false
                    runIfStarted(this, 200) {
                        Utils.logInfo("Called channel changed")
                        refresh()
                    }
                }
            } else if (SendBird.getConnectionState() == SendBird.ConnectionState.CONNECTING) {
                Utils.logInfo("Step connecting")
            } else {
                Utils.logInfo("Step connection state " + SendBird.getConnectionState())
            }
        }
    }

    override fun onPause() {
        // Ends the typing indicator before the handlers go away, so other members do not keep
        // seeing this user as typing.
        setTypingStatus(false)
        ConnectionManager.removeConnectionManagementHandler(CONNECTION_HANDLER_ID)
        SendBird.removeChannelHandler(CHANNEL_HANDLER_ID)
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(mMessagesReceiver)
        super.onPause()
    }

    override fun onDestroy() {
        // The handler is detached before remove so that no collection event reaches the fragment
        // after onDestroy.
        mMessageCollection?.setCollectionHandler(null)
        mMessageCollection?.remove()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back in groupChatFragmentOnCreate when the fragment is recreated.
        outState.putString(STATE_CHANNEL_URL, mChannelUrl)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_group_chat, menu)
        val item = menu.findItem(R.id.action_group_channel_settings)
        // Recolors the settings item title dark gray.
        setMenuItemTitleColor(Color.DKGRAY, item.title.toString(), item!!)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun setMenuItemTitleColor(color: Int, title: String, item: MenuItem) {
        // Builds an HTML font color from the ARGB int by dropping the alpha digits. For
        // Color.DKGRAY (0xFF444444), toHexString gives "ff444444", uppercase gives "FF444444", and
        // substring(2) gives "444444".
        item.title = Html.fromHtml("<font color='#${Integer.toHexString(color).uppercase().substring(2)}'>$title</font>")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // If the navigation belongs to the fragment
        if (item.itemId == R.id.action_group_channel_settings) {
            // Only MainActivity can show the settings fragment, but the item is reported as
            // handled under any host.
            if (activity is MainActivity) {
                val newFragment = mChannelUrl?.let { GroupChannelSettingsFragment.newInstance(it) }
                (activity as? MainActivity)?.showDetail(newFragment, false)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Undoes the setAutoBackgroundDetection(false) made before launching the picker or camera,
        // even when the user cancelled.
        SendBird.setAutoBackgroundDetection(true)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCode.TAKE_PICTURE -> {
                    // Rebuilds the content URI for the photo file with the same FileProvider
                    // authority that requestCameraCapture used for EXTRA_OUTPUT.
                    sendFileWithThumbnail(context?.let { cameraImageFile?.let { file -> FileProvider.getUriForFile(it, "com.sendbird.android.fileprovider", file) } })
                }
                INTENT_REQUEST_CHOOSE_MEDIA -> {
                    if (intent == null) {
                        Log.d(LOG_TAG, "data is null!")
                        return
                    }
                    sendFileWithThumbnail(intent.data)
                }
            }
        }
    }

    private fun setUpRecyclerView() {
        // With reverseLayout, position 0 sits at the bottom of the screen, which is where new
        // messages appear.
        mLayoutManager = LinearLayoutManager(activity).apply { reverseLayout = true }
        mRecyclerView?.layoutManager = mLayoutManager
        mRecyclerView?.adapter = mChatAdapter
        mRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Fetches run only once scrolling stops. Reaching position 0 (the bottom) loads NEXT,
            // newer messages. Reaching the last position (the top) loads PREVIOUS, older ones; for
            // example, with 30 items a last visible position of 29 triggers PREVIOUS.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return
                }
                if (mLayoutManager?.findFirstVisibleItemPosition() == 0) {
                    mMessageCollection?.fetchSucceededMessages(MessageCollection.Direction.NEXT, null)
                }
                if (mLayoutManager?.findLastVisibleItemPosition() == mChatAdapter?.itemCount?.minus(1)) {
                    mMessageCollection?.fetchSucceededMessages(MessageCollection.Direction.PREVIOUS, null)
                }
            }
        })
    }

    private fun setUpChatListAdapter() {
        // Tap routing for user messages: a failed message that is not already being resent opens
        // the retry dialog, temporary unsent messages ignore taps, and "url_preview" messages open
        // their stored URL. A JSON parse error is only printed.
        mChatAdapter?.setItemClickListener(object : GroupChatAdapter.OnItemClickListener {
            override fun onUserMessageItemClick(message: UserMessage) {
                if (mChatAdapter!!.isFailedMessage(message)) {
                    if (!(mChatAdapter?.isResendingMessage(message) as Boolean)) {
                        retryFailedMessage(message)
                        return
                    }
                }
                if (mChatAdapter!!.isTempMessage(message)) {
                    return
                }
                if (message.customType == "url_preview") {
                    try {
                        val previewInfo = UrlPreviewInfo(message.data)
                        val url = Uri.parse(previewInfo.url)
                        val intent = Intent(Intent.ACTION_VIEW, url)
                        startActivity(intent)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            // For file messages a failed message opens the retry dialog without the resending
            // check, temporary messages ignore taps, and any other file is opened by type.
            override fun onFileMessageItemClick(message: FileMessage) {
                if (mChatAdapter!!.isFailedMessage(message)) {
                    retryFailedMessage(message)
                    return
                }
                if (mChatAdapter!!.isTempMessage(message)) {
                    return
                }
                onFileMessageClicked(message)
            }
        })
    }

    private fun leaveChannel(channel: GroupChannel?) {
        channel?.leave { e ->
            if (e != null) {
                // Error.
                return@leave
            }
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    /**
     * Either STATE_NORMAL (0) or STATE_EDIT (1), starting at 0; the Send button and onBackLogic
     * branch on it.
     */
    private var mCurrentState = 0
    /**
     * Ignored while detached, so the state then stays as it was. Edit mode hides upload, relabels
     * the button SAVE, and selects the whole text so typing replaces it. After 100 ms it shows the
     * keyboard, and 500 ms later it scrolls to position. editingMessage must be a UserMessage
     * because of the cast.
     */
    private fun setState(state: Int, editingMessage: BaseMessage?, position: Int) {
        if (!isAttachedToActivity()) {
            return
        }
        when (state) {
            STATE_NORMAL -> {
                mCurrentState = STATE_NORMAL
                mEditingMessage = null
                mUploadFileButton?.visibility = View.VISIBLE
                mMessageSendButton?.text = "SEND"
                mMessageEditText?.setText("")
            }
            STATE_EDIT -> {
                mCurrentState = STATE_EDIT
                mEditingMessage = editingMessage
                mUploadFileButton?.visibility = View.GONE
                mMessageSendButton?.text = "SAVE"
                val message = (editingMessage as UserMessage).message ?: ""
                mMessageEditText?.setText(message)

                if (message.isNotEmpty()) {
                    mMessageEditText?.setSelection(0, message.length)
                }
                mMessageEditText?.requestFocus()
                mMessageEditText?.postDelayed({
                    if (isAttachedToActivity()) {
                        mIMM?.showSoftInput(mMessageEditText, 0)
                        mRecyclerView?.postDelayed({ mRecyclerView?.scrollToPosition(position) }, 500)
                    }
                }, 100)
            }
        }
    }

    /**
     * Like the edit-mode focus path, but it waits 300 ms and scrolls to position 0, the newest
     * message at the bottom.
     */
    fun showKeyboard() {
        mMessageEditText?.requestFocus()
        mMessageEditText?.postDelayed({
            if (isAttachedToActivity()) {
                mIMM?.showSoftInput(mMessageEditText, 0)
                mRecyclerView?.postDelayed({ mRecyclerView?.scrollToPosition(0) }, 500)
            }
        }, 300)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? BaseActivity)?.setOnBackPressedListener(object : BaseActivity.OnBackPressedListener {
            override fun onBack(): Boolean = onBackLogic()
        })
    }

    /**
     * Returns true to consume back when it only leaves edit mode; otherwise it hides the keyboard
     * and returns false so the host handles back.
     */
    fun onBackLogic(): Boolean {
        if (mCurrentState == STATE_EDIT) {
            setState(STATE_NORMAL, null, -1)
            return true
        }
        mIMM?.hideSoftInputFromWindow(mMessageEditText?.windowToken, 0)
        return false
    }

    /**
     * Resend: a user message is resent through the channel and the result goes to the collection.
     * A file is uploaded again from its stored temporary URI as a new message, and the old failed
     * row is dropped. Delete: user messages leave through the collection, and files only from the
     * adapter's failed list.
     */
    private fun retryFailedMessage(message: BaseMessage) {
        activity?.let {
            AlertDialog.Builder(it)
                .setMessage("Retry?")
                .setPositiveButton(R.string.resend_message) { di, i ->
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                        // Resend message
                        if (message is UserMessage) {
                            mChannel?.resendUserMessage(message) { message, e -> mMessageCollection?.handleSendMessageResponse(message, e) }
                        } else if (message is FileMessage) {
                            val messageTempFileUri = mChatAdapter?.getTempFileMessageUri(message)
                            sendFileWithThumbnail(messageTempFileUri)
                            mChatAdapter?.removeFailedMessages(listOf(message))
                        }
                    }
                }
                .setNegativeButton(R.string.delete_message) { di, i ->
                    if (i == DialogInterface.BUTTON_NEGATIVE) {
                        // Remove failed message.
                        if (message is UserMessage) {
                            mMessageCollection?.deleteMessage(message)
                        } else if (message is FileMessage) {
                            mChatAdapter?.removeFailedMessages(listOf(message))
                        }
                    }
                }
                .show()
        }
    }

    /**
     * For one name the text is "<name> is typing". For two names X and Y it is "X Y is typing",
     * with a space and no "and". Any other count, including zero participants mapped from
     * non-empty typingUsers, shows "Multiple users are typing". An empty list hides the bar.
     */
    private fun displayTyping(typingUsers: List<User>) {
        if (!isAttachedToActivity()) {
            return
        }
        if (typingUsers.isNotEmpty()) {
            val typingParticipants = SBParticipantProvider.getParticipantsForSBMembers(typingUsers)
            mCurrentEventLayout?.visibility = View.VISIBLE
            val text = if (typingParticipants.size == 1) {
                typingParticipants[0].name + " is typing"
            } else if (typingParticipants.size == 2) {
                typingParticipants[0].name + " " + typingParticipants[1].name + " is typing"
            } else {
                "Multiple users are typing"
            }
            mCurrentEventText?.text = text
        } else {
            mCurrentEventLayout?.visibility = View.GONE
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The original action is retried only when there is exactly one result and it is GRANTED;
        // a denial does nothing.
        when (requestCode) {
            GroupChatFragment.PERMISSION_WRITE_EXTERNAL_STORAGE -> if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestMedia()
            }
            GroupChatFragment.PERMISSION_CAMERA -> if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCameraCapture()
            }
        }
    }

    private fun requestMedia() {
        if (activity == null || ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermissions()
            return
        }

        // Pick a video or image
        val intent = Intent()
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Media"), GroupChatFragment.INTENT_REQUEST_CHOOSE_MEDIA)
        SendBird.setAutoBackgroundDetection(false)
    }

    /**
     * Member user IDs as a set, so duplicates collapse; it is empty until the channel has loaded.
     */
    fun getAllUserIds(): Set<String> {
        val userIds: MutableSet<String> = mutableSetOf()
        mChannel?.members?.map { it.userId }?.let { userIds.addAll(it) }
        return userIds
    }

    /**
     * Names the file with the current milliseconds in the app's external Pictures directory and
     * passes its FileProvider URI as EXTRA_OUTPUT with write permission granted. If no camera app
     * resolves, nothing is launched, although cameraImageFile is already set.
     */
    private fun requestCameraCapture() {
        if (activity == null) {
            return
        }
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission()
            return
        }
        val filename = "camera_" + System.currentTimeMillis() + ".jpg"
        cameraImageFile = File(context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename)
        val imageUri: Uri? = if (context != null) {
            context?.let { FileProvider.getUriForFile(it, "com.sendbird.android.fileprovider", cameraImageFile as File) }
        } else {
            null
        }
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, if (context != null) imageUri else null)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            if (resolveActivity(activity!!.packageManager) != null) {
                startActivityForResult(this, RequestCode.TAKE_PICTURE)
                SendBird.setAutoBackgroundDetection(false)
            }
        }
    }

    private fun requestStoragePermissions() {
        if (activity == null) {
            return
        }
        // When the system wants a rationale shown, the request waits for the Snackbar's "Okay";
        // otherwise it asks at once, and the result arrives in onRequestPermissionsResult with
        // code 13.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mRootLayout?.let {
                Snackbar.make(it, "Storage access permissions are required to upload/download files.", Snackbar.LENGTH_LONG)
                    .setAction("Okay") { view ->
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_WRITE_EXTERNAL_STORAGE)
                    }
                    .show()
            }
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun requestCameraPermission() {
        if (activity == null) {
            return
        }
        // Same pattern as the storage request, using PERMISSION_CAMERA (14).
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CAMERA)) {
            mRootLayout?.let { layout ->
                Snackbar.make(layout, "Camera access permission is required to take photos.", Snackbar.LENGTH_LONG)
                    .setAction("Okay") { view ->
                        requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
                    }
                    .show()
            }
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
        }
    }

    /**
     * The PDF check comes first, then the MIME prefix on the lowercased type. For example,
     * "Video/MP4" becomes "video/mp4" and opens MediaPlayerActivity, "image/png" opens
     * PhotoViewerActivity, and anything else asks whether to download. Each branch records an
     * open-attachment event.
     */
    private fun onFileMessageClicked(message: FileMessage) {
        val type = message.type.lowercase(Locale.ROOT)
        if (message.isPdfMessage()) {
            val openFileIntent = Intent(Intent.ACTION_VIEW, Uri.parse(message.url))
            startActivity(openFileIntent)
            BaseMyCustomMessageHolder.trackOpenAttachment(context, "document", message.name)
        } else if (type.startsWith("image")) { // File is not PDF (it is image or video), use full screen library.
            val intent = Intent(activity, PhotoViewerActivity::class.java)
            intent.putExtra("url", message.url)
            intent.putExtra("type", message.type)
            startActivity(intent)
            BaseMyCustomMessageHolder.trackOpenAttachment(context, "image", message.name)
        } else if (type.startsWith("video")) { // File is not PDF (it is image or video), use full screen library.
            val intent = Intent(activity, MediaPlayerActivity::class.java)
            intent.putExtra("url", message.url)
            startActivity(intent)
            BaseMyCustomMessageHolder.trackOpenAttachment(context, "Video", message.name)
        } else {
            showDownloadConfirmDialog(message)
            BaseMyCustomMessageHolder.trackOpenAttachment(context, "document", message.name)
        }
    }

    private fun showDownloadConfirmDialog(message: FileMessage) {
        // Downloading needs storage permission; without it this requests the permission, and the
        // user must tap the file again once it is granted.
        if (activity != null && ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder(activity!!)
                .setMessage("Download file?")
                .setPositiveButton(R.string.download) { di, i ->
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                        SendbirdFileUtils.downloadFile(requireActivity(), message.url, message.name)
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        } else {
            requestStoragePermissions()
        }
    }

    /**
     * AppCompat hosts show the channel title, which is empty until mChannel loads. Other hosts
     * inflate a custom view whose text comes from nameForSendbirdChat and does not depend on the
     * channel.
     */
    private fun updateActionBarTitle() {
        if (!isAttachedToActivity()) {
            return
        }
        val title = if (mChannel != null) TextUtils.getGroupChannelTitle(mChannel!!) else ""
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).supportActionBar?.title = title
        } else {
            val toolbarLayout: View = LayoutInflater.from(context).inflate(R.layout.toolbar_custom_view, null)
            (toolbarLayout.findViewById<View>(R.id.titleForToolbar) as TextView).text = nameForSendbirdChat
            activity?.actionBar?.customView = toolbarLayout
        }
    }

    private val nameForSendbirdChat: String
        get() {
            val sessionNameForBilateral = arguments?.getString(ARGUMENT_SESSION_NAME)
            // Example: a session name of "Lunch" gives "Lunch - Chat", and no session name gives
            // "Chat".
            return sessionNameForBilateral?.let { "$it - Chat" } ?: "Chat"
        }

    private fun updateComposerLayout() {
        val channel = mChannel
        if (channel == null) {
            return
        }
        if (!isAttachedToActivity()) {
            return
        }
        // A frozen channel blocks non-operators, so the composer is replaced by a button that
        // names the inviter's participant and, under MainActivity, opens a conversation with them.
        // INVISIBLE keeps the layout space of whichever view is hidden.
        if (channel.isFrozen && channel.myRole != Member.Role.OPERATOR) {
            val participant = SBParticipantProvider.getParticipant(channel.inviter.userId)
            val string = resources.getString(R.string.reply_to_sender)
            val message = String.format(string, participant?.name)
            replyToSenderButton?.text = message
            replyToSenderButton?.setOnClickListener {
                participant?.let { participant ->
                    participant.id?.let { participantId ->
                        if (activity is MainActivity) {
                            (activity as? MainActivity)?.navigateToMessageForParticipantId(participantId)
                        }
                    }
                }
            }
            chatBox?.visibility = View.INVISIBLE
            replyToSenderButton?.visibility = View.VISIBLE
        } else {
            replyToSenderButton?.visibility = View.INVISIBLE
            chatBox?.visibility = View.VISIBLE
        }
    }

    private fun sendUserMessage(text: String) {
        // Without a loaded channel the text is dropped; the caller has already tracked it and
        // cleared the field.
        val mChannel = this.mChannel ?: return

        // The SDK returns a temporary message at once, and it is appended below so it shows as
        // pending. The callback hands the final message or error to the collection, which turns it
        // into a sent or failed entry. On error a toast is shown as well.
        val tempUserMessage = mChannel.sendUserMessage(text) { userMessage, e ->
            mMessageCollection?.handleSendMessageResponse(userMessage, e)
            if (e != null) {
                Log.e(LOG_TAG, e.toString())
                activity?.let {Toast.makeText(it, "Send failed with error ${e.code}: ${e.message}", Toast.LENGTH_SHORT).show()}
                return@sendUserMessage
            }
        }
        mMessageCollection?.appendMessage(tempUserMessage);
    }

    private fun setTypingStatus(typing: Boolean) {
        // Returns without touching mIsTyping when no channel is loaded.
        val mChannel = this.mChannel ?: return
        if (typing) {
            mIsTyping = true
            mChannel.startTyping()
        } else {
            mIsTyping = false
            mChannel.endTyping()
        }
    }

    /**
     * Needs a loaded channel and a non-null URI. getFileInfo supplies the path, mime and size, and
     * a null result or an empty path shows a toast and sends nothing. Thumbnails are requested at
     * 240×240 and 320×320.
     */
    private fun sendFileWithThumbnail(uri: Uri?) {
        if (mChannel == null) {
            return
        }

        // Specify two dimensions of thumbnails to generate
        var thumbnailSizes: MutableList<FileMessage.ThumbnailSize?> = ArrayList()
        thumbnailSizes.add(FileMessage.ThumbnailSize(240, 240))
        thumbnailSizes.add(FileMessage.ThumbnailSize(320, 320))

        uri?.let {
            // Get information from the selected file.
            val info = SendbirdFileUtils.getFileInfo(requireActivity(), uri)
            if (info == null) {
                if (activity != null) {
                    Toast.makeText(activity, "Extracting file information failed.", Toast.LENGTH_LONG).show()
                }
                return
            }
            val path = info["path"] as String?
            val file = File(path)
            val name = file.name
            val mime = info["mime"] as String?
            val size = info["size"] as Int
            if (path == "") {
                if (activity != null) {
                    Toast.makeText(activity, "File must be located in local storage.", Toast.LENGTH_LONG).show()
                }
            } else {
                var progressHandler: BaseChannel.SendFileMessageWithProgressHandler? = object : BaseChannel.SendFileMessageWithProgressHandler {
                    override fun onProgress(bytesSent: Int, totalBytesSent: Int, totalBytesToSend: Int) {
                        val message = mFileProgressHandlerMap?.get(this)
                        if (message != null && totalBytesToSend > 0) {
                            // Multiplies in Long so large files cannot overflow Int. For example,
                            // 30,000,000 × 100 exceeds Int.MAX_VALUE; 512 of 2048 bytes gives 25.
                            // A zero total is skipped.
                            val percent = (totalBytesSent * 100L / totalBytesToSend).toInt()
                            mChatAdapter?.setFileProgressPercent(message, percent)
                        }
                    }

                    override fun onSent(fileMessage: FileMessage, e: SendBirdException?) {
                        if (e != null) {
                            // Error!
                            if (activity != null) {
                                Toast.makeText(activity, "" + e.code + ":" + e.message, Toast.LENGTH_SHORT).show()
                            }

                            // Move the unsent message to the failed messages.
                            mMessageCollection?.deleteMessage(fileMessage)
                            mChatAdapter?.insertFailedMessages(listOf(fileMessage))
                            return
                        }
                        mMessageCollection?.appendMessage(fileMessage)
                    }
                }

                // Send image with thumbnails in the specified dimensions
                val message = mChannel?.sendFileMessage(file, name, mime, size, "", null, thumbnailSizes, progressHandler)
                // Registers the temporary message under its handler for progress updates, and
                // records its URI in the adapter so a failed upload can be resent from it later.
                message?.let { progressHandler?.let { handler -> mFileProgressHandlerMap?.put(handler, message) } }
                message?.let { mChatAdapter?.addTempFileMessageInfo(it, uri) }
                mMessageCollection?.appendMessage(message)
            }
        }
    }

    /**
     * Sends the new text for the message's ID. On success the collection update produces an UPDATE
     * event that redraws the row; on error only a toast is shown.
     */
    private fun editMessage(message: BaseMessage?, editedMessage: String) {
        if (mChannel == null) {
            return
        }
        message?.let {
            mChannel?.updateUserMessage(message.messageId, editedMessage, null, null) { userMessage, e ->
                if (e != null) {
                    activity?.let {
                        Toast.makeText(it, "Error " + e.code + ": " + e.message, Toast.LENGTH_SHORT).show()
                    }
                    return@updateUserMessage
                }
                mMessageCollection?.updateMessage(userMessage)
            }
        }
    }

    private fun displayPictureSourceChooser() {
        // The camera/library choice is offered only under MainActivity; other hosts go straight to
        // the media picker.
        if (activity is MainActivity) {
            val items = arrayOf<CharSequence>("Camera", "Media library")

            activity?.let {
                val dialog = AlertDialog.Builder(it, R.style.CustomAlertDialogSendbirdAttach)
                    .setTitle("Choose")
                    .setItems(items) { dialog, item ->
                        when(item) {
                            0 -> requestCameraCapture()
                            1 -> requestMedia()
                        }
                    }.create()

                dialog.show()
            }
        } else {
            requestMedia()
        }
    }

    /**
     * Two paths. When getChannel succeeds, that channel is used directly and a collection is built
     * around it. When it fails, MessageCollection.create supplies both the collection and its
     * channel; a failure there shows a toast and retries the whole method through runIfStarted
     * with 1,000. In both paths a collection is kept only if none exists yet.
     */
    private fun createMessageCollection(channelUrl: String) {
        GroupChannel.getChannel(channelUrl, GroupChannel.GroupChannelGetHandler { channel, e ->
            if (e != null) {
                // The local cache is unavailable. get from API.
                MessageCollection.create(channelUrl, mMessageFilter, mLastRead,
                    MessageCollection.MessageCollectionCreateHandler { messageCollection, e2 ->
                        if (e2 != null) {
                            // Error!
                            Utils.printStackTrace(e2)
                            activity?.let { Toast.makeText(it, "Failed to get channel.", Toast.LENGTH_SHORT).show() }
                            runIfStarted(this, 1_000) {
                                mChannelUrl?.let { createMessageCollection(it) }
                            }
                            return@MessageCollectionCreateHandler
                        }
                        if (mMessageCollection == null) {
                            mMessageCollection = messageCollection
                            mMessageCollection?.setCollectionHandler(mMessageCollectionHandler)
                            mChannel = mMessageCollection?.channel
                            refreshUsersFromFWS()
                            if (activity == null) {
                                return@MessageCollectionCreateHandler
                            }
                            // This path updates views inside runOnUiThread, while the getChannel
                            // path below calls the same methods directly.
                            activity?.runOnUiThread {
                                mChannel?.let { mChatAdapter?.setChannel(it) }
                                updateActionBarTitle()
                                updateComposerLayout()
                            }
                            fetchInitialMessages()
                        }
                    })
            } else {
                // Looks up the local cache first. If it doesn't exist, create it.
                mChannel = channel
                refreshUsersFromFWS()
                // Assumes getChannel returns a non-null channel whenever it reports no error.
                mChatAdapter?.setChannel(channel!!)
                updateActionBarTitle()
                updateComposerLayout()
                if (mMessageCollection == null) {
                    mMessageCollection = MessageCollection(channel, mMessageFilter, mLastRead)
                    mMessageCollection?.setCollectionHandler(mMessageCollectionHandler)
                    fetchInitialMessages()
                }
            }
        })
    }

    /**
     * Loads older messages first, then starts the NEXT fetch from the first fetch's completion
     * whatever its result, so the two fetches never overlap.
     */
    private fun fetchInitialMessages() {
        if (mMessageCollection == null) {
            return
        }
        mMessageCollection
            ?.fetchSucceededMessages(MessageCollection.Direction.PREVIOUS, object:
                FetchCompletionHandler {
                override fun onCompleted(hasMore: Boolean, e: SendBirdException?) {
                    this@GroupChatFragment.mMessageCollection?.fetchSucceededMessages(MessageCollection.Direction.NEXT,
                        object : FetchCompletionHandler {
                            override fun onCompleted(hasMore: Boolean, e: SendBirdException?) = Unit
                        })
                }
            })
    }

    /**
     * Accepts every message type; the collection receives this filter together with mLastRead.
     */
    private val mMessageFilter: MessageFilter = MessageFilter(BaseChannel.MessageTypeFilter.ALL, null, null)

    private val mMessageCollectionHandler: MessageCollectionHandler = object : MessageCollectionHandler {
        // Adapter changes run on the UI thread, and INSERT marks messages read only while the
        // fragment counts as displayed. updateLastSeenTimestamp runs on the calling thread for
        // every action, including REMOVE and CLEAR, apart from the posted runnable; the return
        // labels only end that runnable.
        override fun onSucceededMessageEvent(collection: MessageCollection?, messages: MutableList<BaseMessage>, action: MessageEventAction?) {
            Log.d("SyncManager", "onSucceededMessageEvent: size = " + messages.size + ", action = " + action)
            if (activity == null) {
                return
            }
            activity?.let {
                it.runOnUiThread {
                    when (action) {
                        MessageEventAction.INSERT -> {
                            mChatAdapter?.insertSucceededMessages(messages)
                            if (properlyIsDisplayed())
                                mChatAdapter?.markAllMessagesAsRead()
                            return@runOnUiThread
                        }
                        MessageEventAction.REMOVE -> {
                            mChatAdapter?.removeSucceededMessages(messages)
                            return@runOnUiThread
                        }
                        MessageEventAction.UPDATE -> {
                            mChatAdapter?.updateSucceededMessages(messages)
                            return@runOnUiThread
                        }
                        MessageEventAction.CLEAR -> {
                            mChatAdapter?.clear()
                            return@runOnUiThread
                        }
                    }
                }
            }
            updateLastSeenTimestamp(messages)
        }

        // Pending messages go into the same succeeded list, so unsent messages appear alongside
        // sent ones. UPDATE and CLEAR are not handled here.
        override fun onPendingMessageEvent(collection: MessageCollection?, messages: MutableList<BaseMessage>, action: MessageEventAction?) {
            Log.d("SyncManager", "onPendingMessageEvent: size = " + messages.size + ", action = " + action)
            activity?.let {
                it.runOnUiThread {
                    when (action) {
                        MessageEventAction.INSERT -> {
                            mChatAdapter?.insertSucceededMessages(messages)
                            return@runOnUiThread
                        }
                        MessageEventAction.REMOVE -> {
                            mChatAdapter?.removeSucceededMessages(messages)
                            return@runOnUiThread
                        }
                    }
                }
            }
        }

        // Failed messages live in the adapter's own failed list. UPDATE is applied only when the
        // reason is UPDATE_RESEND_FAILED; other update reasons are ignored.
        override fun onFailedMessageEvent(collection: MessageCollection?, messages: MutableList<BaseMessage>, action: MessageEventAction?, reason: FailedMessageEventActionReason?) {
            Log.d("SyncManager", "onFailedMessageEvent: size = " + messages.size + ", action = " + action)
            if (activity == null) {
                return
            }
            activity?.let {
                it.runOnUiThread {
                    when (action) {
                        MessageEventAction.INSERT -> {
                            mChatAdapter?.insertFailedMessages(messages)
                            return@runOnUiThread
                        }
                        MessageEventAction.REMOVE -> {
                            mChatAdapter?.removeFailedMessages(messages)
                            return@runOnUiThread
                        }
                        MessageEventAction.UPDATE -> if (reason == FailedMessageEventActionReason.UPDATE_RESEND_FAILED) {
                            mChatAdapter?.updateFailedMessages(messages)
                            return@runOnUiThread
                        }
                    }
                }
            }
        }

        // Left empty; the three specific callbacks above handle the events.
        override fun onMessageEvent(collection: MessageCollection, messages: MutableList<BaseMessage>, action: MessageEventAction) {}
    }

    /**
     * Example: with mLastRead 1000 and messages created at 900 and 1500, the result is 1500, which
     * is saved. With mLastRead at Long.MAX_VALUE the search starts from 0, so 1500 is saved too.
     * An empty list saves nothing in either case, because the result either equals mLastRead or
     * stays 0.
     */
    private fun updateLastSeenTimestamp(messages: List<BaseMessage>) {
        var timestamp = mLastRead
        if (timestamp == Long.MAX_VALUE) {
            timestamp = 0
        }
        for (message in messages) {
            if (timestamp < message.createdAt) {
                timestamp = message.createdAt
            }
        }
        if (timestamp > mLastRead || (mLastRead == Long.MAX_VALUE && timestamp > 0)) {
            SendbirdPreferenceUtils.setLastRead(mChannelUrl, timestamp)
            mLastRead = timestamp
        }
    }

    /**
     * Open hook that does nothing here; createMessageCollection calls it in both paths right after
     * mChannel is assigned.
     */
    open fun refreshUsersFromFWS() { }

    companion object {
        /**
         * The same IDs are used to add and remove the handlers, so registration and removal
         * address the same entry.
         */
        private const val CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_GROUP_CHANNEL_CHAT"
        private const val CONNECTION_HANDLER_ID = "CONNECTION_HANDLER_GROUP_CHAT"
        const val TAG = "GroupChatFragment"
        private val LOG_TAG = "GroupChatFragment"
        /**
         * Values for mCurrentState; STATE_NORMAL matches its initial value of 0.
         */
        private const val STATE_EDIT = 1
        private const val STATE_NORMAL = 0
        /**
         * Bundle key for the channel URL in onSaveInstanceState and groupChatFragmentOnCreate.
         */
        private const val STATE_CHANNEL_URL = "STATE_CHANNEL_URL"
        const val EXTRA_CHANNEL_URL = "EXTRA_CHANNEL_URL"
        const val EXTRA_MEMBERS_IDS = "EXTRA_MEMBERS_IDS"
        const val EXTRA_MEMBER_COUNT = "EXTRA_MEMBER_COUNT"
        const val ARGUMENT_SESSION_ID = "sessionIdForBilateral"
        const val ARGUMENT_SESSION_NAME = "sessionNameForBilateral"
        /**
         * Builds the fragment through configureFragment; origin may be omitted and then defaults
         * to null.
         */
        fun newInstance(channelUrl: String, comesFromNotification: Boolean, isToplink: Boolean, sessionIdForBilateral: String?, sessionNameForBilateral: String?, origin: String? = null): GroupChatFragment {
            return GroupChatFragment()
                .apply { configureFragment(this, channelUrl, comesFromNotification, isToplink, sessionIdForBilateral, sessionNameForBilateral, origin) }
        }

        /**
         * Records a "Browse page" event when the fragment is configured, before it is shown. It
         * stores the URL, session and origin in the arguments, while comesFromNotification is set
         * as a field and is not part of the bundle.
         */
        fun configureFragment(fragment: GroupChatFragment, channelUrl: String, comesFromNotification: Boolean, isToplink: Boolean, sessionIdForBilateral: String?, sessionNameForBilateral: String?, origin: String?) {
            val currentEvent = CurrentEvent.load()
            // The isToplink variant leaves out the eventId and eventName keys; both variants send
            // the same context keys.
            if (isToplink) {
                Tracker.track(isToplink, "Browse page",
                    "page", "Conversation",
                    "entityType", "bilateral",
                    "entityId", sessionIdForBilateral,
                    "entityName", sessionNameForBilateral,
                    "contextType", "Event",
                    "contextId", currentEvent?.id,
                    "contextName", currentEvent?.name,
                    "origin", origin
                )
            } else {
                Tracker.track(isToplink, "Browse page",
                    "page", "Conversation",
                    "eventId", currentEvent?.id,
                    "eventName", currentEvent?.name,
                    "entityType", "bilateral",
                    "entityId", sessionIdForBilateral,
                    "entityName", sessionNameForBilateral,
                    "contextType", "Event",
                    "contextId", currentEvent?.id,
                    "contextName", currentEvent?.name,
                    "origin", origin
                )
            }
            val bundle = Bundle()
            bundle.putString("GROUP_CHANNEL_URL", channelUrl)
            bundle.putString(ARGUMENT_SESSION_ID, sessionIdForBilateral)
            bundle.putString(ARGUMENT_SESSION_NAME, sessionNameForBilateral)
            bundle.putString("origin", origin)
            fragment.arguments = bundle
            fragment.comesFromNotification = comesFromNotification
        }

        /**
         * Request codes matched in onActivityResult (301) and onRequestPermissionsResult (13 and
         * 14); camera results use RequestCode.TAKE_PICTURE.
         */
        const val INTENT_REQUEST_CHOOSE_MEDIA = 301
        const val PERMISSION_WRITE_EXTERNAL_STORAGE = 13
        const val PERMISSION_CAMERA = 14
        const val MAX_NUMBER_OF_USERS_PER_CHANNEL = 25

    }
}
