/*
 * Shows and edits the settings of one Sendbird group channel whose URL arrives in the fragment
 * arguments: cover image, name, member list, adding members and leaving. Nothing loads until
 * ConnectionManager reports a connection while the fragment is resumed; then the channel is
 * fetched, refreshed and drawn, and a separate operator query decides whether the current user
 * gets swipe-to-remove on the member list. A new cover comes from the camera or a picker, goes
 * through the permission request methods and onActivityResult, is copied to a temp file and sent
 * with updateChannel. The name is edited by toggling between a TextView and an EditText, and
 * leaving the edit mode sends the trimmed text to the server. The shared state is the channel, the
 * operator list and the member adapter, all filled by asynchronous callbacks.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.snackbar.Snackbar
import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelParams
import com.sendbird.android.Member
import com.sendbird.android.OperatorListQuery
import com.sendbird.android.SendBird
import com.sendbird.android.User
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.sendbird.main.ConnectionManager
import com.galnotro.maa.sendbird.utils.SBParticipantProvider
import com.galnotro.maa.sendbird.utils.TextUtils
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment
import com.galnotro.maa.ui.fragments.toplink.InviteMembersRecipientsSearchFragment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Its result callbacks for activities and permissions depend on each request code in the companion
 * object being distinct.
 */
class GroupChannelSettingsFragment : Fragment() {

    /**
     * Null until getChannelFromUrl succeeds; the click handlers use it through safe calls, so taps
     * before loading do nothing on the channel.
     */
    var channel: GroupChannel? = null
    /**
     * Created in onViewCreated only when there is a context and a channel URL; otherwise the list
     * has no adapter and every use of it is skipped.
     */
    var channelMemberListAdapter: UserListAdapter? = null

    /**
     * Filled by the operator query in refreshChannel; while null, isUserAdmin returns false and no
     * swipe gesture is attached.
     */
    private var channelOperators: List<User>? = null
    private var channelAvatar: View? = null
    private var channelEditPhotoIcon: ShapeableImageView? = null
    private var channelNameText: TextView? = null
    private var channelNameEditText: EditText? = null
    private var channelEditIcon: ImageView? = null
    private var channelAddMembersButton: TextView? = null
    private var channelLeaveButton: TextView? = null
    private var channelMemberList: RecyclerView? = null
    /**
     * Set just before the camera is launched, so onActivityResult can read back the photo the
     * camera wrote there.
     */
    private var cameraImageFile: File? = null
    /**
     * Kept so a later refresh can detach the old helper before attaching a new one.
     */
    private var swipeTouchHelper: ItemTouchHelper? = null

    /**
     * Tracks which of the two name widgets is showing; onEditModeChanged flips it after acting on
     * the old value.
     */
    private var isInEditMode = false
    /**
     * Filled in onViewCreated with four placeholder bitmaps; setChannelImage uses the first as the
     * image shown before any avatar loads.
     */
    private val errorBitmaps = ArrayList<Bitmap>()

    private var channelUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read from the bundle built by newInstance; fragment arguments are kept across
        // recreation, so the URL survives it.
        channelUrl = arguments?.getString(EXTRA_CHANNEL_URL)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_group_channel_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        channelAvatar = view.findViewById(R.id.channel_settings_avatar)
        channelEditPhotoIcon = view.findViewById(R.id.channel_settings_edit_photo_icon)
        channelNameText = view.findViewById(R.id.channel_settings_group_name_text)
        channelNameEditText = view.findViewById(R.id.channel_settings_group_name_edit_text)
        channelEditIcon = view.findViewById(R.id.channel_settings_edit_icon)
        channelMemberList = view.findViewById(R.id.channel_settings_member_list)
        channelAddMembersButton = view.findViewById(R.id.channel_settings_add_members)
        channelLeaveButton = view.findViewById(R.id.channel_settings_leave_conversation)

        // A vertical LinearLayoutManager with dividers gives the member list one row per member.
        channelMemberList?.layoutManager = LinearLayoutManager(context)
        channelMemberList?.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // One icon both starts and ends name editing; onEditModeChanged decides which by the
        // current mode.
        channelEditIcon?.setOnClickListener { onEditModeChanged() }
        // The new cover comes from the camera (item 0) or the media library (item 1).
        channelEditPhotoIcon?.setOnClickListener {
            activity?.let {
                AlertDialog.Builder(it)
                    .setTitle("Choose")
                    .setItems(arrayOf<CharSequence>("Camera", "Media library")) { _, item ->
                        if (item == 0) requestCameraCapture() else requestMedia()
                    }.show()
            }
        }
        // Passes the channel URL, member count and the user ids of the current members to the
        // invite screen, which is only built once the channel has loaded and has a URL.
        channelAddMembersButton?.setOnClickListener {
            var instance : InviteMembersRecipientsSearchFragment? = null

            channel?.let {
                val url = it.url
                if (url != null) {
                    instance = InviteMembersRecipientsSearchFragment.newInstance(
                        url, it.getMemberCount(), ArrayList(it.getMembers().map { member -> member.userId })
                    )
                }
            }

            (activity as MainActivity?)?.showDetail(instance, false)
        }
        // Leaving is asynchronous; on failure the error is logged and the screen stays, on success
        // the user is sent back to the channel list.
        channelLeaveButton?.setOnClickListener {
            channel?.leave { e ->
                if (e != null) {
                    Utils.logError(e.message, e)
                    return@leave
                } else {
                    // The vararg is spread from an array, so the tracked properties are the pairs
                    // "page" and "Inbox".
                    Tracker.track(context, "Browse page", *arrayOf("page", "Inbox"))
                    activity?.let { act ->
                        if (act is EventsActivity) {
                            // Each host activity has its own navigateTo overload; EventsActivity
                            // takes an extra trailing argument, and any other host gets no
                            // navigation.
                            act.navigateTo(
                                GroupChannelTabFragment::class.java, null,
                                MainActivity.LIST_TAG, null
                            )
                        } else if (act is ToplinkActivity) {
                            act.navigateTo(
                                GroupChannelTabFragment::class.java, null,
                                MainActivity.LIST_TAG
                            )
                        }
                    }
                }
            }
        }

        if (context != null && channelUrl != null) {
            // The adapter is an anonymous subclass so that a tapped member opens their detail
            // screen from this fragment.
            channelMemberListAdapter =
                object : UserListAdapter(this, true) {
                    override fun onUserCliked(user: User) {
                        // The detail screen opens only from the callback given to
                        // checkUserPermissionAndAccessFeature with the "people:access" key.
                        this@GroupChannelSettingsFragment.activity.checkUserPermissionAndAccessFeature(
                            "people:access",
                            "User"
                        ) {
                            val instance = MemberDetailFragment.newInstance(user.userId)
                            (this@GroupChannelSettingsFragment.activity as MainActivity?)?.showDetail(instance, false)
                        }
                    }
                }
            channelMemberList?.adapter = channelMemberListAdapter
        }
        (activity as AppCompatActivity?)?.setSupportActionBar(view.findViewById<View>(R.id.main_toolbar) as Toolbar)

        // Decoding all four placeholders here means errorBitmaps is full before refreshUI can run,
        // since loading starts only from onResume.
        val placeholder1 =
            BitmapFactory.decodeResource(resources, R.drawable.profile_placeholder_1)
        errorBitmaps.add(placeholder1)
        val placeholder2 =
            BitmapFactory.decodeResource(resources, R.drawable.profile_placeholder_2)
        errorBitmaps.add(placeholder2)
        val placeholder3 =
            BitmapFactory.decodeResource(resources, R.drawable.profile_placeholder_3)
        errorBitmaps.add(placeholder3)
        val placeholder4 =
            BitmapFactory.decodeResource(resources, R.drawable.profile_placeholder_4)
        errorBitmaps.add(placeholder4)
    }

    /**
     * Builds the confirmation used by the swipe-to-remove flow; title and message are optional and
     * are left out when null.
     */
    fun displayAlertWithTitleMessageAndAction(
        title: String?,
        message: String?,
        actionOnOkClick: () -> Unit,
        actionOnCancelClick: () -> Unit
    ) {
        activity?.let { act ->
            val dialog = AlertDialog.Builder(act)
                .create()
            dialog.setIcon(R.drawable.ic_menu_delete)
            if (title != null) {
                dialog.setTitle(title)
            }
            if (message != null) {
                dialog.setMessage(message)
            }
            dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                "Ok"
            ) { dialog, _ ->
                actionOnOkClick()
                dialog.dismiss()
            }
            dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                "Cancel"
            ) { dialog, _ ->
                actionOnCancelClick()
                dialog.dismiss()
            }
            // The dismiss listener runs for both buttons and for back or outside taps, so the
            // swiped row is always rebound and never stays hidden.
            dialog.show()
            dialog.setOnDismissListener {
                channelMemberListAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The fixed handler id pairs this registration with the removal in onPause, and
        // registering again under the same id on each resume keeps one entry per id.
        ConnectionManager.addConnectionManagementHandler(
            CONNECTION_HANDLER_ID,
            object : ConnectionManager.ConnectionManagementHandler {

                override fun onConnected(reconnect: Boolean) {
                    // getChannelFromUrl is called only here, so the screen loads and reloads only
                    // when a connection is reported.
                    getChannelFromUrl(channelUrl)
                }

            }
        )
    }

    override fun onPause() {
        super.onPause()
        // Removing the handler stops reloads while the fragment is not in the foreground.
        ConnectionManager.removeConnectionManagementHandler(CONNECTION_HANDLER_ID)
    }

    /**
     * A failed lookup is ignored and leaves the previous channel, if any, on screen; on success
     * the channel is stored and then refreshed.
     */
    private fun getChannelFromUrl(channelUrl: String?) {
        GroupChannel.getChannel(channelUrl) { channel, e ->
            if (e != null) {
                return@getChannel
            }
            this.channel = channel
            refreshChannel()
        }
    }

    /**
     * Starts two independent requests, the channel refresh and the operator query, whose callbacks
     * may arrive in either order.
     */
    private fun refreshChannel() {
        channel?.refresh { e ->
            if (e != null) {
                return@refresh
            }

            refreshUI()
        }

        // Only the first page of up to 100 operators is read, because next is called once.
        val createOperatorListQuery: OperatorListQuery? = channel?.createOperatorListQuery()
        createOperatorListQuery?.setLimit(100)

        createOperatorListQuery?.next(OperatorListQuery.OperatorListQueryResultHandler { participantsList, queryError ->
            if (queryError == null) {
                // Stored before the swipe check, since addSwipeGestureToListIfNecessary reads it
                // through isUserAdmin.
                channelOperators = participantsList

                addSwipeGestureToListIfNecessary()

                // Lets the adapter redraw rows with the newly loaded operator list.
                channelMemberListAdapter?.refreshUIForAdminPurposes()
            }
        })
    }

    /**
     * Returns true only when the id is not null, the operator list has loaded, and an operator has
     * that exact user id; otherwise false.
     */
    fun isUserAdmin(userId: String?): Boolean {
        var operator : User? = null
        userId?.let { id ->
            channelOperators?.let {
                operator =
                    channelOperators!!.find { op -> op.getUserId() == id }
            }
        }

        return operator != null
    }

    /**
     * Runs after each successful operator query; for an operator it attaches a left-swipe handler,
     * for anyone else it changes nothing.
     */
    private fun addSwipeGestureToListIfNecessary() {
        channelOperators?.let {
            // only operators may remove members by swiping
            if (!isUserAdmin(com.galnotro.maa.data.User.getCurrent()?.id)) return@let

            val swipeHandler: ItemTouchHelper.SimpleCallback =
                object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                        // The position is read when the swipe ends and reused in the ban callback
                        // to remove that same row.
                        val adapterPosition = viewHolder.adapterPosition
                        channelMemberListAdapter?.getUserAtPosition(adapterPosition)?.let { user ->
                            try {
                                val participant = SBParticipantProvider.getParticipant(user.getUserId())

                                // if the currently logged in user is the user that is to be removed
                                if(com.galnotro.maa.data.User.getCurrent()?.id != null &&
                                    com.galnotro.maa.data.User.getCurrent()?.id == user.getUserId()) {
                                    // Swiping away oneself is refused; rebinding the adapter
                                    // brings back the row that ItemTouchHelper slid off screen.
                                    channelMemberListAdapter?.notifyDataSetChanged()
                                } else {
                                    // The name shown in the title comes from SBParticipantProvider
                                    // for the swiped user id.
                                    displayAlertWithTitleMessageAndAction(
                                        "Remove ${participant?.name} from group?",
                                        null,
                                        actionOnOkClick = {
                                            channel?.let { channel ->
                                                channel.banUserWithUserId(
                                                    user.getUserId(),
                                                    "removed",
                                                    5
                                                ) { e ->
                                                    if (e != null) {
                                                        // A failed ban puts the swiped row back.
                                                        channelMemberListAdapter?.notifyDataSetChanged()
                                                        return@banUserWithUserId
                                                    }
                                                    // Removes the row only after the ban call succeeds,
                                                    // so a cancelled dialog leaves the list unchanged.
                                                    channelMemberListAdapter?.removeUserFromCurrentAdapterPositionWithSwipe(
                                                        adapterPosition
                                                    )
                                                }
                                            }
                                        },
                                        actionOnCancelClick = {
                                            channelMemberListAdapter?.notifyDataSetChanged()
                                        })
                                }
                            } catch (e: Exception) {
                                // Any exception while looking up the participant or showing the
                                // dialog puts the row back instead of leaving it swiped off.
                                channelMemberListAdapter?.notifyDataSetChanged()
                            }
                        }
                    }

                    // With no drag directions this is never used to reorder rows; returning false
                    // refuses every move.
                    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                        return false
                    }

                    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                        return false
                    }
                }

            // Detaching the previous helper before attaching a new one stops repeated refreshes
            // from stacking several swipe handlers on the list.
            swipeTouchHelper?.attachToRecyclerView(null)
            val itemTouchHelper = ItemTouchHelper(swipeHandler)
            itemTouchHelper.attachToRecyclerView(channelMemberList)
            swipeTouchHelper = itemTouchHelper
        }
    }

    /**
     * Redraws the cover, the name and, when the channel has a member list, the member rows.
     */
    private fun refreshUI() {
        setChannelImage()
        setChannelName()
        channel?.members?.let {
            setMemberList(it)
        }
    }

    /**
     * With members A, B and current user C, the adapter receives C, A, B; when there is no current
     * user id, nothing is added and the adapter gets an empty list.
     */
    private fun setMemberList(memberList: List<Member>) {
        val list = ArrayList<Member>()

        // put the current user first
        val currentUserId = com.galnotro.maa.data.User.getCurrent()?.id
        currentUserId?.let { id ->
            memberList.find { member -> member.userId == id }?.let { list.add(it) }
            // Every member whose id equals the current one is skipped here, so the current user
            // appears once, from the find above.
            memberList.forEach { member ->  if(member.userId != id) list.add(member)}
        }

        channelMemberListAdapter?.setUserList(list)
    }

    /**
     * The avatar has one full image and six tile images; all tiles are hidden first and then only
     * those needed for up to four avatars are shown.
     */
    private fun setChannelImage() {
        val fullImageView = channelAvatar?.findViewById<ImageView>(R.id.full_image)
        val leftImageView = channelAvatar?.findViewById<ImageView>(R.id.left_image)
        val rightImageView = channelAvatar?.findViewById<ImageView>(R.id.right_image)
        val topLeftImageView = channelAvatar?.findViewById<ImageView>(R.id.top_left_image)
        val bottomLeftImageView = channelAvatar?.findViewById<ImageView>(R.id.bottom_left_image)
        val topRightImageView = channelAvatar?.findViewById<ImageView>(R.id.top_right_image)
        val bottomRightImageView = channelAvatar?.findViewById<ImageView>(R.id.bottom_right_image)

        fullImageView?.setImageBitmap(errorBitmaps[0])
        fullImageView?.visibility = View.VISIBLE
        topLeftImageView?.visibility = View.GONE
        bottomLeftImageView?.visibility = View.GONE
        topRightImageView?.visibility = View.GONE
        bottomRightImageView?.visibility = View.GONE
        leftImageView?.visibility = View.GONE
        rightImageView?.visibility = View.GONE

        // Called only from refreshUI after a successful refresh, when the channel is set.
        val participants = SBParticipantProvider.getParticipantsForSBMembers(
            channel!!.getMembers()!!)

        val participantImageList = ArrayList<String>()
        for (participant in participants) {
            participantImageList.add(participant.avatarUrl.toString())

            // At most four avatar URLs are kept, one for each tile of the four-way layout.
            if(participantImageList.size >= 4) {
                break
            }
        }

        when {
            (participantImageList.size > 0) -> {
                // The count chooses the layout: 1 uses the full image, 2 splits left and right, 3
                // puts one on the left and two stacked on the right, 4 fills a two-by-two grid.
                when (participantImageList.size) {
                    1 -> {
                        // For one avatar the full image stays visible and its default bitmap is
                        // replaced by the loaded avatar.
                        fullImageView?.visibility = View.VISIBLE
                        fullImageView?.let { view ->
                            view.load(participantImageList[0]) {
                                placeholder(R.drawable.profile_placeholder_1)
                                error(R.drawable.profile_placeholder_1)
                            }
                        }
                    }
                    // With two avatars the full image stays visible under the left and right
                    // halves, which cover it once shown.
                    2 -> {
                        leftImageView?.visibility = View.VISIBLE
                        rightImageView?.visibility = View.VISIBLE

                        leftImageView?.let { view ->
                            view.load(participantImageList[0]) {
                                placeholder(R.drawable.profile_placeholder_1)
                                error(R.drawable.profile_placeholder_1)
                            }
                        }

                        rightImageView?.let { _ ->
                            rightImageView.load(participantImageList[1]) {
                                placeholder(R.drawable.profile_placeholder_2)
                                error(R.drawable.profile_placeholder_2)
                            }
                        }
                    }
                    // Example for three members: the first goes left, the second top right and the
                    // third bottom right, each with its own placeholder.
                    3 -> {
                        leftImageView?.visibility = View.VISIBLE
                        topRightImageView?.visibility = View.VISIBLE
                        bottomRightImageView?.visibility = View.VISIBLE

                        leftImageView?.let { _ ->
                            leftImageView.load(participantImageList[0]) {
                                placeholder(R.drawable.profile_placeholder_1)
                                error(R.drawable.profile_placeholder_1)
                            }
                        }

                        topRightImageView?.let { _ ->
                            topRightImageView.load(participantImageList[1]) {
                                placeholder(R.drawable.profile_placeholder_2)
                                error(R.drawable.profile_placeholder_2)
                            }
                        }

                        bottomRightImageView?.let { _ ->
                            bottomRightImageView.load(participantImageList[2]) {
                                placeholder(R.drawable.profile_placeholder_3)
                                error(R.drawable.profile_placeholder_3)
                            }
                        }
                    }
                    else -> {
                        topLeftImageView?.visibility = View.VISIBLE
                        bottomLeftImageView?.visibility = View.VISIBLE
                        topRightImageView?.visibility = View.VISIBLE
                        bottomRightImageView?.visibility = View.VISIBLE

                        topLeftImageView?.let { _ ->
                            topLeftImageView.load(participantImageList[0]) {
                                placeholder(R.drawable.profile_placeholder_1)
                                error(R.drawable.profile_placeholder_1)
                            }
                        }

                        topRightImageView?.let { _ ->
                            topRightImageView.load(participantImageList[1]) {
                                placeholder(R.drawable.profile_placeholder_2)
                                error(R.drawable.profile_placeholder_2)
                            }
                        }

                        bottomLeftImageView?.let { _ ->
                            bottomLeftImageView.load(participantImageList[2]) {
                                placeholder(R.drawable.profile_placeholder_3)
                                error(R.drawable.profile_placeholder_3)
                            }
                        }

                        bottomRightImageView?.let { _ ->
                            bottomRightImageView.load(participantImageList[3]) {
                                placeholder(R.drawable.profile_placeholder_4)
                                error(R.drawable.profile_placeholder_4)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A channel with no name, or an empty one, shows the title that TextUtils.getGroupChannelTitle
     * builds for it.
     */
    private fun setChannelName() {
        // figure out group channel name
        if (channel?.name.isNullOrEmpty()) {
            channelNameText?.text = channel?.let { TextUtils.getGroupChannelTitle(it) }
        } else {
            channelNameText?.text = channel?.name
        }
    }

    /**
     * Automatic background detection was turned off before the camera or picker started, so
     * leaving the app for them is not handled as going to background; it is turned back on here
     * for every result, before the result code is checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        SendBird.setAutoBackgroundDetection(true)
        when (resultCode) {
            // Only RESULT_OK is handled; a cancelled capture or pick changes nothing.
            Activity.RESULT_OK ->
                when (requestCode) {
                    REQUEST_CAPTURE_IMAGE -> {
                        // The photo is copied into a separate temp file, which is the one sent to
                        // Sendbird and then deleted.
                        val inputFile = File.createTempFile("channel_cover", ".jpg")

                        val file =
                            if (context == null) null else cameraImageFile?.let {
                                // The authority string must match a FileProvider declared in the
                                // manifest and is the same one used when the capture URI was
                                // created.
                                FileProvider.getUriForFile(
                                    context!!,
                                    "com.sendbird.android.fileprovider",
                                    it
                                )
                            }

                        if (file != null) {
                            // Copy image file to app sandbox and read the file to set into cover image field
                            context?.contentResolver?.openInputStream(file)?.use {
                                writeBytesToFile(it, inputFile)
                            }
                        }

                        val params = GroupChannelParams().setCoverImage(inputFile)
                        // The temp copy is deleted once the update returns; its result and error
                        // are ignored, and the cover shown here changes only on a later refreshChannel.
                        channel?.updateChannel(params) { _, _ -> inputFile.delete() }
                    }

                    REQUEST_IMAGE -> {
                        // Without returned data there is no URI to read, so the method returns
                        // before any temp file is made.
                        if (data == null) {
                            Utils.logInfo("data is null!")
                            return
                        }

                        val inputFile = File.createTempFile("channel_cover", ".jpg")

                        val uri = data.data

                        // The picked URI is opened through the content resolver and its bytes are
                        // copied into the temp file before the upload.
                        uri?.let {

                            context?.contentResolver?.openInputStream(it)?.use { imageStream ->
                                writeBytesToFile(imageStream, inputFile)
                            }
                        }

                        val params = GroupChannelParams().setCoverImage(inputFile)
                        // As with the camera path, the temp copy is deleted when the update
                        // callback runs, whatever its result.
                        channel?.updateChannel(params) { _, _ -> inputFile.delete() }
                    }
                }
        }
    }

    /**
     * A grant retries the action that needed the permission; a denial, or a result with other than
     * one entry, does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_MEDIA -> if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestMedia()
            }
            REQUEST_CAMERA -> if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCameraCapture()
            }
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before opening the chooser; without it the permission is
     * requested and this method runs again on a grant.
     */
    private fun requestMedia() {
        if (activity == null) {
            return
        }
        if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val intent = Intent()
            intent.type = "*/*"
            intent.putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf("image/*", "video/*")
            )
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(
                Intent.createChooser(intent, "Select Media"),
                REQUEST_IMAGE
            )

            // Turned off only after the chooser has been started, and turned back on in
            // onActivityResult.
            SendBird.setAutoBackgroundDetection(false)
        } else {
            requestStoragePermissions()
        }
    }

    /**
     * Without the camera permission it only asks for it; with it, it makes a target file and
     * launches a capture app that writes the photo there.
     */
    private fun requestCameraCapture() {
        if (activity == null) {
            return
        }

        if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestCameraPermission()
        } else {
            // The name is "camera_" followed by the current time in milliseconds, so each capture
            // gets a new file.
            val fileName =
                "camera_" + System.currentTimeMillis() + ".jpg"
            // The file sits in the app's external pictures folder, so the camera app writes to it
            // through the FileProvider URI below.
            cameraImageFile =
                File(context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName)
            val photoUri =
                if (context == null) null else FileProvider.getUriForFile(
                    context!!,
                    "com.sendbird.android.fileprovider",
                    cameraImageFile!!
                )
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, if (context == null) null else photoUri)
            // The write grant lets the camera app write to the content URI given in EXTRA_OUTPUT.
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // When no app can handle the capture, nothing is launched and background detection
            // stays on.
            if (captureIntent.resolveActivity(activity!!.packageManager) != null) {
                startActivityForResult(captureIntent, REQUEST_CAPTURE_IMAGE)

                SendBird.setAutoBackgroundDetection(false)
            }
        }
    }

    /**
     * When the system says a rationale should be shown, the request waits for the Snackbar action;
     * otherwise it is made at once, and both paths report back with REQUEST_MEDIA.
     */
    private fun requestStoragePermissions() {
        if (activity == null) {
            return
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            // The Snackbar needs the fragment's view, so without a view no request is made.
            if (view == null) {
                return
            }
            Snackbar.make(
                view!!,
                "Storage access permissions are required to upload/download files.",
                Snackbar.LENGTH_LONG
            )
                .setAction(
                    "Okay"
                ) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), REQUEST_MEDIA
                    )
                }.show()
        } else {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_MEDIA
            )
        }
    }

    /**
     * Follows the same steps as requestStoragePermissions, but for CAMERA and with REQUEST_CAMERA
     * as the request code.
     */
    private fun requestCameraPermission() {
        if (activity == null) {
            return
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity!!,
                Manifest.permission.CAMERA
            )
        ) {
            if (view == null) {
                return
            }
            Snackbar.make(
                view!!,
                "Storage access permissions are required to upload/download files.",
                Snackbar.LENGTH_LONG
            )
                .setAction(
                    "Okay"
                ) { requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA) }
                .show()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    /**
     * Copies the whole stream into the file in 2048-byte chunks; a 5000-byte stream takes reads of
     * 2048, 2048 and 904 bytes before read returns -1.
     */
    @Throws(IOException::class)
    fun writeBytesToFile(inputStream: InputStream, file: File) {
        // Opening the output stream is outside the try, so a failure to create the file reaches
        // the caller, as the Throws annotation says.
        val fos = FileOutputStream(file)
        try {
            val buf = ByteArray(2048)
            var len: Int
            while (inputStream.read(buf).also { len = it } > -1) {
                fos.write(buf, 0, len)
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        } finally {
            fos.close()
        }
    }

    /**
     * Sends the text shown in channelNameText, which onEditModeChanged has just set, and on
     * success reloads the channel so the screen shows the stored name.
     */
    private fun updateChannelName() {
        channel?.updateChannel(
            GroupChannelParams()
                .setName(channelNameText?.text.toString())
        ) { _, e ->
            if (e != null) {
                return@updateChannel
            }
            refreshChannel()
        }
    }

    /**
     * Leaving edit mode copies the trimmed edit text into the label before updateChannelName reads
     * it; entering edit mode fills the edit box from the label.
     */
    private fun onEditModeChanged() {
        if (isInEditMode) {
            channelNameText?.text = channelNameEditText?.text?.trim()

            channelNameEditText?.visibility = View.GONE
            channelNameText?.visibility = View.VISIBLE
            channelEditIcon?.setImageResource(R.drawable.ic_menu_edit)

            updateChannelName()
        } else {
            channelNameEditText?.setText(channelNameText?.text)

            channelNameEditText?.visibility = View.VISIBLE
            channelNameText?.visibility = View.GONE
            channelEditIcon?.setImageResource(R.drawable.rounded_shape_blue_check_mark)
        }

        // Flipped last, so each branch above acts on the mode being left.
        isInEditMode = !isInEditMode
    }

    companion object {
        /**
         * These codes tell the activity results and permission results apart in onActivityResult
         * and onRequestPermissionsResult.
         */
        private const val REQUEST_IMAGE = 301
        private const val REQUEST_MEDIA = 13
        private const val REQUEST_CAMERA = 14
        private const val REQUEST_CAPTURE_IMAGE = 160

        /**
         * Key used both to add and to remove this fragment's connection handler in
         * ConnectionManager.
         */
        const val CONNECTION_HANDLER_ID = "CONNECTION_HANDLER_MEMBER_LIST"


        const val EXTRA_CHANNEL_URL = "EXTRA_CHANNEL_URL"
        const val EXTRA_USER_ID = "EXTRA_USER_ID"
        const val EXTRA_USER_NICKNAME = "EXTRA_USER_NICKNAME"
        const val EXTRA_USER_PROFILE_URL = "EXTRA_USER_PROFILE_URL"
        const val EXTRA_USER_BLOCKED_BY_ME = "EXTRA_USER_BLOCKED_BY_ME"

        /**
         * Stores the channel URL under EXTRA_CHANNEL_URL, which onCreate reads back.
         */
        fun newInstance(channelUrl: String): GroupChannelSettingsFragment {
            val fragment = GroupChannelSettingsFragment()
            val args = Bundle()
            args.putString(EXTRA_CHANNEL_URL, channelUrl)
            fragment.arguments = args
            return fragment
        }
    }
}
