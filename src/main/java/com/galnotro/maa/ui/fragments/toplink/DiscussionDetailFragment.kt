/*
 * Shows one discussion post together with its replies, a facepile of who liked it and a reply
 * composer. newInstance passes the discussion object in a field and its ids in the arguments
 * bundle. onViewCreated then creates the view model, hands that object over, registers observers
 * and starts loading the discussion, its replies and its likes. The discussion and reply observers
 * rebuild the adapter list from getInitialData, which puts the post at the head of its replies.
 * Like, reply and delete callbacks from the base class either edit the view model's like list in
 * place or reload the replies; deleting the post itself leaves the screen.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.imageview.ShapeableImageView
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

class DiscussionDetailFragment : BaseNewsfeedFragment() {
    private var mViewModel: DiscussionDetailsViewModel? = null
    /**
     * Set only by newInstance and cleared by initViewModel once copied into the view model. It is
     * a plain field, so it is null again after the fragment is recreated, and the view model's
     * existing discussion stays in use.
     */
    private var mInitDiscussion: Toplink.Discussion? = null

    /**
     * Reply composer host; expandBottomLayout and compressBottomLayout change its height.
     */
    private var replyContainer: View? = null

    /**
     * Register observables to retrieve discussion and discussion replies.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before onRefresh and updateUI, because both reach the view model through safe
        // calls and would silently do nothing while it is null.
        initViewModel()

        this.replyContainer = view.findViewById(R.id.reply_composer_container)
        replyContainer?.visibility = VISIBLE

        // The post is shown in full here, so point text is never cut and the per-item discussion
        // header is hidden.
        adapter?.setMaxLinesPerPoint(Int.MAX_VALUE)
        adapter?.showDiscussionHeader(false)

        // Starts all three loads; updateUI can add the composer at once only if a container id is
        // already known from the handed-over discussion or the arguments.
        onRefresh()
        updateUI()

        // The update banner hides itself and reloads the replies with the same false flag as the
        // first load.
        view.findViewById<View>(R.id.update_button)?.setOnClickListener {
            view.findViewById<View>(R.id.update_container)?.visibility = GONE
            arguments?.getString(ARG_DISCUSSION_ID)?.let { id ->
                mViewModel?.loadDiscussionReplies(id, false)
            }
        }
    }

    private fun initViewModel() {
        mViewModel = ViewModelProvider(this).get(DiscussionDetailsViewModel::class.java)

        // Copies the passed-in discussion once, so the screen can draw before the network result
        // arrives.
        mInitDiscussion?.let {
            mViewModel?.discussion = it
            mInitDiscussion = null
        }

        // Every new discussion rebuilds the list and retries updateUI, which may now find a
        // container id that was missing earlier. Errors are ignored unless they are a
        // ConnectionException with code 404, which shows the not-found alert.
        mViewModel?.observeDiscussion(this,
            { discussion ->
                adapter?.setData(getInitialData())
                updateUI()
            }, { t ->
                if (t is ConnectionException) {
                    val errorCode = t.responseCode
                    if (errorCode == 404) {
                        displayAlertWithTitleMessageAndAction()
                    }
                }
            })

        mViewModel?.observeDiscussionReplies(this) { comments ->
            adapter?.setData(getInitialData())

            // Counts the replies as size minus one. For example, 5 items give 4, null gives 0 and
            // an empty list gives -1, and that value is written to the discussion unchanged.
            val numberOfReplies = if (comments == null) 0 else (comments.size - 1)
            mViewModel?.discussion?.number_of_replies = numberOfReplies

            // add a "Be the first to reply" point in the adapter if necessary
            adapter?.addBeTheFirstToReplyIfNeeded(numberOfReplies)
        }

        // Drives the update banner; a null emission throws on the !! operator.
        mViewModel?.observeLoadMore(this) { showLoadMore ->
            view?.findViewById<View>(R.id.update_container)?.visibility =
                if (showLoadMore!!) VISIBLE else GONE
        }

        // A likes change only redraws row 0, the post, whose facepile is built from
        // discussionLikes in configureLikesFacesView.
        mViewModel?.observeDiscussionLikes(this) {
            adapter?.notifyItemChanged(0)
        }
    }

    /**
     * Prefers the container id of the loaded discussion and falls back to ARG_CONTAINER_ID.
     * Without either, no composer is added until a later call finds one.
     */
    private fun updateUI() {
        val discussion = mViewModel?.discussion
        val container = discussion?.container
        var containerId = container?.id
        if (mViewModel != null && discussion != null && container != null && containerId != null) {
            // use existing container id
        } else {
            containerId = arguments?.getString(ARG_CONTAINER_ID)
        }

        if (containerId != null) {
            // check to see if exists so it doesnt get recreated
            if (childFragmentManager.findFragmentByTag(ToplinkReplyComposer.TAG) == null) {
                val showKeyboard = arguments?.getBoolean(ARG_SHOW_KEYBOARD, false) ?: false
                val postId = arguments?.getString(ARG_DISCUSSION_ID)
                // When the id came from the arguments, discussion or its container may be null, so
                // objectName can be null.
                val reply = ToplinkReplyComposer.newInstance(
                    containerId, // groupId
                    postId,
                    objectName = discussion?.container?.name,
                    showKeyboard
                )

                childFragmentManager.beginTransaction()
                    .add(R.id.reply_composer_container, reply, ToplinkReplyComposer.TAG)
                    .commit()
            }
        }
    }

    /**
     * Retrieve new discussion and discussion replies for current discussion.
     */
    override fun onRefresh() {
        // Runs on view creation and on swipe. Without a discussion id nothing loads, but the
        // spinner is still stopped afterwards, and that cast needs the view and its swipe_layout
        // to exist.
        val id = arguments?.getString(ARG_DISCUSSION_ID)
        if (id != null) {
            mViewModel?.loadDiscussion(id)
            mViewModel?.loadDiscussionReplies(id, false)
            mViewModel?.loadDiscussionLikes(id)
        }

        (view?.findViewById<View>(R.id.swipe_layout) as SwipeRefreshLayout).isRefreshing = false
    }

    /**
     * Retrieve discussion replies for current discussion.
     */
    override fun refreshDataAndUiAfterReplyingToPoint() {
        val id = arguments?.getString(ARG_DISCUSSION_ID)
        if (id != null) {
            // Passes true, unlike the first load and the update button, which pass false.
            mViewModel?.loadDiscussionReplies(id, true)
        }
    }

    /***
     * If a Discussion/Post(in this case) is liked/unliked, refresh respective arraylist
     * and update the adapter
     * @param pointId Discussion/Point id
     * @param wasLiked doubles as isLiked if point is main point/discussion
     * @param isMainPoint is main Discussion/Post point or a reply
     */
    override fun refreshUiOrDataAfterLikedUnlikedPoint(
        pointId: String,
        wasLiked: Boolean,
        isMainPoint: Boolean
    ) {
        // The base class handles its part first; this override then updates the list for the post
        // or reloads the replies.
        super.refreshUiOrDataAfterLikedUnlikedPoint(pointId, wasLiked, isMainPoint)
        if (isMainPoint) {
            // Builds a Member for the current user; with no user signed in every field, id
            // included, stays unset.
            val user = Toplink.Member()
            User.current?.let {
                user.id = it.id
                user.thumbnail_url = it.photoUrl
                user.name = it.full_name
                user.primaryOrganisation = it.primary_organization
            }

            var listOfLikes = mViewModel?.discussionLikes
            // For the main post wasLiked means "now liked", so the user is put first and shows
            // first in the facepile.
            if (wasLiked) { // add
                if (listOfLikes == null) {
                    listOfLikes = ArrayList()
                }
                listOfLikes.add(0, user)
            } else { // remove
                // Removes every entry with the user's id, not just the first, so duplicates also
                // go.
                listOfLikes?.iterator()?.apply {
                    while (hasNext()) {
                        val element = next()
                        if (element.id == user.id) {
                            remove()
                        }
                    }
                }
            }

            // Writes the list back, which is needed when a new list was created above for the
            // first like.
            mViewModel?.discussionLikes = listOfLikes

        } else {
            // Reply likes are not tracked locally; the whole reply list is fetched again.
            val id = arguments?.getString(ARG_DISCUSSION_ID)
            if (id != null) {
                mViewModel?.loadDiscussionReplies(id, true)
            }
        }
    }

    /**
     * If a Discussion/Post(in this case) is deleted, refresh respective arraylist
     * and update the adapter
     * @param pointId Discussion/Point id
     */
    override fun refreshDataAndUIAfterDeletedPoint(pointId: String) {
        // Deleting the post itself leaves the screen through runIfStarted; deleting a reply
        // reloads the replies.
        val discussionId = arguments?.getString(ARG_DISCUSSION_ID)
        if (pointId == discussionId) {
            runIfStarted(100L){
                activity?.supportFragmentManager?.popBackStack()
            }
        } else {
            if (discussionId != null) {
                mViewModel?.loadDiscussionReplies(discussionId, true)
            }
        }
    }

    /**
     * Configure the Recycler View to display facepile for likes
     */
    override fun configureLikesFacesView(
        rootView: View,
        point: Toplink.Point
    ) {
        // A null or empty like list hides the facepile row entirely.
        mViewModel?.discussionLikes?.apply {
            if (isEmpty().not()) {
                rootView.visibility = VISIBLE
                val likesContainer = rootView.findViewById<LinearLayout>(R.id.the_actual_likes_faces)
                likesContainer.removeAllViews()

                val dpNr: Int = resources.getDimension(R.dimen.tl_reply_avatar_image_size).toInt()
                val p: Int = resources.getDimension(R.dimen.standard_padding).toInt()
                val metrics = DisplayMetrics()
                activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
                // Counts how many avatars fit: screen width less 1.3 avatar sizes, divided by one
                // avatar plus padding on both sides. For width 1080, avatar 100 and padding 20
                // that is 950 / 140 = 6.
                val nrOfImgViews: Int = ((metrics.widthPixels - (dpNr*1.3).toInt()) / ((p*2)+dpNr))

                if (nrOfImgViews >= size) {
                    // more space than likes, simply display all of them
                    forEach {
                        likesContainer.addView(
                            getUserImageView(
                                it,
                                dpNr,
                                p
                            )
                        )
                    }
                } else {
                    // not enought space, make a "bubble" to see all the likes

                    // first make a list of nrOfImgViews - 1
                    for (i in 0 until nrOfImgViews - 1) {
                        // Fills all slots but the last with avatars; with 6 slots and 10 likes, 5
                        // avatars are shown.
                        likesContainer.addView(
                            getUserImageView(
                                get(i), dpNr, p
                            )
                        )
                    }
                    // then make a button that does the -1 so the bubble isnt empty
                    layoutInflater.inflate(R.layout.circle_blue_button, likesContainer)
                    // Looks up the button just inflated into the container, which is the only view
                    // with that id there.
                    val button: AppCompatButton =
                        likesContainer.findViewById(R.id.circle_blue_button)
                    // Shows the likes not drawn as avatars; for 10 likes and 6 slots it reads
                    // "+5", so 5 avatars plus 5 equals 10.
                    button.text = "+${size - nrOfImgViews + 1}"
                    button.setOnClickListener {
                        val fragment = TLLikesListFragment()
                        // Passes the view model's own list object to the likes screen, not a copy.
                        fragment.listOfLikes = this
                        (activity as MainActivity?)?.showDetail(fragment, false)
                    }
                }

            } else {
                rootView.visibility = GONE
            }
        } ?: run {
            rootView.visibility = GONE
        }
    }

    /**
     * Opens the full likes list for the tapped point by its id.
     */
    override fun onNumberOfLikesClick(point: Toplink.Point) {
        (activity as MainActivity?)?.showDetail(TLLikesListFragment.newInstance(point.id), false)
    }

    /**
     * Long click on point action contextual menu
     * @param discussion
     */
    override fun onDiscussionItemLongClick(discussion: Toplink.Discussion) {
        // Finds the adapter entry whose point id matches the pressed discussion. Its description
        // joins point text and a newline, then the elaboration, then the link, with nothing placed
        // between elaboration and link.
        adapter?.data?.forEach { newsfeedObject ->
            if (newsfeedObject is Toplink.Discussion) {
                newsfeedObject.point?.let {
                    if (it.id == discussion.id) {
                        val link = it.link
                        var pointDescription = ""
                        if (newsfeedObject.point?.point != null) {
                            pointDescription = pointDescription + newsfeedObject.point?.point + "\n"
                        }
                        if (newsfeedObject.point?.elaboration != null) {
                            pointDescription += newsfeedObject.point?.elaboration
                        }
                        if (link != null) {
                            pointDescription += link
                        }
                        // Edit is offered only when the entry's author id equals the signed-in
                        // user's id.
                        val isEditable =
                            newsfeedObject.author?.id == com.galnotro.maa.data.User.current?.id

                        // The options dialog opens only when the discussion has an id.
                        discussion.id?.apply {
                            showVActionButtonOptionsDialog(
                                discussion,
                                this,
                                pointDescription,
                                isEditable
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one facepile avatar: a square of width_height with equal margins, and corners of half
     * the side, so 100 px gives 50 px corners and a circle.
     */
    private fun getUserImageView(user: Toplink.Member, width_height: Int, margins: Int) : ShapeableImageView {
        val params = LinearLayout.LayoutParams(width_height, width_height)
        params.setMargins(
            margins,
            margins,
            margins,
            margins
        )
        val imageView = ShapeableImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        val cornerSizePx: Float = (width_height / 2).toFloat()
        val shapeAppearanceModel = imageView.shapeAppearanceModel.toBuilder()
            .setAllCornerSizes(cornerSizePx)
            .build()
        imageView.layoutParams = params
        imageView.shapeAppearanceModel = shapeAppearanceModel

        // Falls back to the placeholder drawable when no thumbnail loads.
        ImageUtils.loadImage(imageView, user.thumbnail_url, R.drawable.john_doe)
        imageView.setOnClickListener {
            // Opening the member page goes through the "people:access" permission check first.
            checkUserPermissionAndAccessFeature(activity, "people:access", "User") {
                (activity as MainActivity?)?.showDetail(
                    MemberDetailFragment.newInstance(user),
                    false
                )
            }
        }
        return imageView
    }

    /**
     * Builds the adapter list: all replies, then the post put at index 0 unless it is already
     * present.
     */
    override fun getInitialData(): ArrayList<Toplink.NewsfeedObject> {
        val data = ArrayList<Toplink.NewsfeedObject>()
        mViewModel?.discussionReplies?.let {
            data.addAll(it)
        }

        val discussion = mViewModel?.discussion
        if (discussion?.container != null) {
            data.forEach {
                // Stops early when the replies already contain the post, so it is not added twice.
                if (TextUtils.equals(it.id, discussion.id))
                    return data
            }
            data.add(0, discussion)
        } else if (data.isEmpty()) {
            discussion?.apply {
                data.add(this)
            }
        }
        return data
    }

    /**
     * On click listener for post comments(replies)
     * @param discussion
     */
    override fun onDiscussionReplyClick(discussion: Toplink.Discussion) {
        // Focuses the composer's text field rather than replying inline. The listener is set
        // before requestFocus, so gaining focus shows the keyboard.
        var editText: EditText? = null
        view?.apply {
            editText =  this.findViewById(R.id.edit_message)
        }
        editText?.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(activity?.currentFocus, 0)
            }
        }
        editText?.requestFocus()
    }

    /**
     * On click listener for post (innstance)
     * @param discussion
     */
    override fun onDiscussionItemClick(discussion: Toplink.Discussion) {}

    /**
     * Returns false here; replies on this screen go through the child composer added in updateUI.
     */
    override fun composerAllowed(): Boolean = false

    /**
     * Should display load more button for other posts (here for replies) at the bottom
     * @return Boolean
     */
    override fun onLoadMore(): Boolean {
        // Replies are not paged from the bottom; more replies come through the update banner
        // instead.
        return false
    }

    override fun displaysAllReplies(): Boolean {
        return true
    }

    /**
     * Has no feed type or reference object of its own.
     */
    override fun getFeedType(): Int {
        return NewsfeedViewModel.TYPE_UNKNOWN
    }

    override fun getFeedRefObjectId(): String? {
        return null
    }

    /**
     * Lets the composer host fill its parent.
     */
    fun expandBottomLayout() {
        replyContainer?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Shrinks the composer host back to the height of its content.
     */
    fun compressBottomLayout() {
        replyContainer?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Shown on a 404; tapping Ok pops the back stack and closes the dialog.
     */
    private fun displayAlertWithTitleMessageAndAction() {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            val dialog = builder.create()
            dialog.setIcon(R.drawable.ic_menu_delete)
            dialog.setTitle("This post cannot be found")
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok") { dialogInterface, _ ->
                it.supportFragmentManager.popBackStack()
                dialogInterface.dismiss()
            }

            dialog.show()
        }
    }


    companion object {
        /**
         * Argument keys are prefixed with the class name so they stay apart from other keys in the
         * bundle.
         */
        private val CLASS = DiscussionDetailFragment::class.java.name
        private val ARG_DISCUSSION_ID = "$CLASS.discussionId"
        private val ARG_CONTAINER_ID = "$CLASS.containerId"
        val ARG_SHOW_KEYBOARD = "$CLASS.showKeyboard"

        /**
         * Records a browse event, then keeps the discussion object in a field and only its ids and
         * the keyboard flag in the arguments. The discussion id is stored under both ARG_OBJECT_ID
         * and ARG_DISCUSSION_ID.
         */
        fun newInstance(
                discussion: Toplink.Discussion,
                containerId: String? = null,
                showKeyboard: Boolean,
                origin: String? = null
        ): DiscussionDetailFragment {

            Tracker.track(
                isToplink = true,
                event = "Browse page",
                "page", "Post",
                "entityId", discussion.container?.id,
                "entityType", discussion.container?.mixpanelType,
                "entityName", discussion.container?.name,
                "origin", origin
            )

            val fragment = DiscussionDetailFragment()
            fragment.mInitDiscussion = discussion
            val args = Bundle()
            args.putString(ARG_OBJECT_ID, discussion.id)
            args.putString(ARG_DISCUSSION_ID, discussion.id)
            args.putString(ARG_CONTAINER_ID, containerId)
            args.putBoolean(ARG_SHOW_KEYBOARD, showKeyboard)
            fragment.arguments = args
            return fragment
        }
    }
}
