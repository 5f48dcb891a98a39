/*
 * Shows a topic's detail screen: a header with cover image, title and a launch button, a pager
 * with feed and about pages, and menu actions to follow the topic or open its briefing. On view
 * creation the topic comes from the Toplink.Topics cache or, failing that, from
 * TopicViewModel.loadTopic, and the topic observer then fills the header and tabs and rebuilds the
 * menu. Two background jobs use the loader contract: getLoaderData builds the payload for each
 * loader id, while onBeforeLoadingData, onDataFinishedLoaded and onDataError manage the dialog,
 * the mIsLoading flag and the button state around them. Briefing bytes are kept in mBriefingData
 * so later menu taps reuse them without another fetch.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.OnPageSelectedListener
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.BaseConnectionManager
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.LoaderFragmentInterface
import com.galnotro.maa.ui.fragments.base.LoaderViewModel
import com.galnotro.maa.ui.widgets.LoadingCircularButton
import com.galnotro.maa.ui.widgets.LoadingCircularDrawable

/**
 * The detail view of the topic.
 */
class TopicDetailsFragment : BaseDetailsFragment(), LoaderFragmentInterface {

    /**
     * Blocking dialog used only while the briefing is generated.
     */
    private var mProgressDialog: ProgressDialog? = null

    /**
     * Set in onBeforeLoadingData and cleared in onDataFinishedLoaded or onDataError; while it is
     * true the follow and briefing menu handlers ignore taps.
     */
    private var mIsLoading = false
    /**
     * the loader view model
     */
    override var loaderViewModel: LoaderViewModel? = null

    /**
     * Spinner used as the launch button's background while its loader runs; recreated on every
     * setupHeader call, and each topic update makes such a call.
     */
    private var mLoadingCircularDrawable: LoadingCircularDrawable? = null

    /**
     * Holds the bytes from the first successful briefing load; once set, the briefing menu opens
     * them directly and later loads do not replace them.
     */
    internal var mBriefingData: ByteArray? = null

    /**
     * Tab tracking runs only when this is exactly false, so the null read from missing arguments
     * also turns tracking off.
     */
    internal var disableTracker: Boolean? = false

    /**
     * Null when the fragment was created without the arguments newInstance sets.
     */
    val topicId: String?
        get() {
            return arguments?.getString(ARG_TOPIC_ID)
        }

    val topicName: String?
        get() {
            return arguments?.getString(ARG_TOPIC_NAME)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        val contentContainer = v?.findViewById<ViewGroup>(R.id.content_container)
        // Inflated against the container for its layout params but attached by hand at index 0, so
        // the header sits above content the base layout already placed there; nothing is added if
        // the container is missing.
        val headerView = inflater.inflate(R.layout.topic_details_header, contentContainer, false)
        contentContainer?.addView(headerView, 0)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the options menu methods get this same TopicViewModel and
        // see the topic and following state set here.
        val viewModel = ViewModelProvider(this).get(TopicViewModel::class.java)
        // Runs on every topic change; header and menu refresh each time, while setupTabs returns
        // early once pages exist.
        viewModel.observeTopic(viewLifecycleOwner) {
            setupHeader(it?.imageUrl, it?.name)
            setupTabs(it)
            activity?.invalidateOptionsMenu()
        }
        // Both callbacks only rebuild the menu, so onPrepareOptionsMenu redraws the follow icon
        // from the latest isFollowing.
        viewModel.observeIsFollowing(viewLifecycleOwner, { activity?.invalidateOptionsMenu() }, {
            activity?.invalidateOptionsMenu()
        })
        initLoaderViewModel()
        disableTracker = arguments?.getBoolean(ARG_DISABLE_TRACKER)

        val topicId = topicId
        val topic = Toplink.Topics.get(topicId)

        if (topicId != null) {
            // The cached value is applied first so the follow icon has a state before
            // loadIsFollowing completes.
            viewModel.setInitialFollowingValueFromCache(topicId)
            viewModel.loadIsFollowing(topicId)
        }

        if (topic != null) {
            viewModel.topic = topic
        } else {
            // we need to fetch the topic from the network.
            setupHeader(arguments?.getString(ARG_IMG_URL), topicName)
            viewModel.loadTopic(topicId)
        }
    }

    private fun setupHeader(topicImageUrl: String?, topicName: String?) {
        // The same placeholder drawable serves as both the loading and the error image.
        view?.findViewById<ImageView>(R.id.cover)?.let { ImageUtils.loadImage(it, topicImageUrl, R.drawable.details_cover_placeholder, R.drawable.details_cover_placeholder) }
        // set content scrim
        setContentScrim(resources.getDrawable(R.drawable.details_cover_placeholder))
        // set title
        setTitle(topicName)
        setSubtitle1(getString(R.string.insight_area))

        // setup button
        mLoadingCircularDrawable = LoadingCircularDrawable(resources.getColor(R.color.white), 0)
        view?.findViewById<TextView>(R.id.btn_strategic_intelligence)?.let { btn ->
            btn.setOnClickListener {
                // Empty button text marks a launch in progress: the text is cleared below and only
                // restored in onDataFinishedLoaded or onDataError, so repeated taps start no second load.
                if (!TextUtils.isEmpty(btn.text)) {
                    btn.background = mLoadingCircularDrawable
                    mLoadingCircularDrawable?.animate(true)
                    btn.text = ""
                    // Loader id ASYNC_LAUNCH_STRATEGIC_INTELLIGENCE makes getLoaderData return the
                    // current user's access token, which onDataFinishedLoaded puts into the launch
                    // URL.
                    loaderViewModel?.let { loadAsyncData(it, null, ASYNC_LAUNCH_STRATEGIC_INTELLIGENCE) }
                }
            }
        }
    }

    private fun setupTabs(topic: Toplink.Topic?) {
        if (topic == null)
            return

        viewPager?.let { viewPager ->

            // return if this is already set up
            val adapter = viewPager.adapter
            // An adapter that already has pages means an earlier topic update built the tabs;
            // returning here also keeps a second page-change listener from being added.
            val count = if (adapter != null) adapter.count else 0
            if (count > 0)
                return

            // Configure pages
            val pages = ArrayList<DetailsPage>()

            val feedString = getString(R.string.feed)

            // add the feed page
            run {
                val args = Bundle()
                // The topic id fills the object, topic and post-object keys, so the feed both
                // lists and posts against this topic.
                args.putString(BaseNewsfeedFragment.ARG_OBJECT_ID, topic.id)
                args.putString(TopicNewsfeedFragment.ARG_TOPIC_ID, topic.id)
                args.putBoolean(TopicNewsfeedFragment.ARG_COMPOSER_ALLOWED, true)
                args.putString(BaseNewsfeedFragment.ARG_POST_OBJECT_ID, topic.id)
                args.putString(BaseNewsfeedFragment.ARG_POST_OBJECT_TYPE, "topic")
                args.putString(BaseNewsfeedFragment.ARG_POST_OBJECT_NAME, topic.name)

                pages.add(DetailsPage(TopicNewsfeedFragment::class.java, args, feedString))
            }

            // add the about page
            run {
                val args = Bundle()
                args.putString(TopicAboutFragment.ARG_ABOUT, topic.description)

                val aboutString = getString(R.string.about)
                pages.add(DetailsPage(TopicAboutFragment::class.java, args, aboutString))

                // Set OnPageChangeListener for Tab tracking
                viewPager.addOnPageChangeListener(object : OnPageSelectedListener() {
                    override fun onPageSelected(position: Int) {}

                    // An offset of exactly 0 means the pager has settled on a page; for example,
                    // after a swipe to the second page the last callback has position 1 and offset
                    // 0, and the about title maps to "About". Titles are matched against the same
                    // strings given to the pages, and any other title sends no event.
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        if (positionOffset == 0f && disableTracker == false) {
                            val title = viewPager.adapter?.getPageTitle(position)

                            var pageName: String? = null
                            if (TextUtils.equals(title, feedString)) {
                                pageName = "Feed"
                            } else if (TextUtils.equals(title, aboutString)) {
                                pageName = "About"
                            }

                            if (pageName != null) {
                                Tracker.track(context, "Browse page",
                                        "page", "Insight Area",
                                        "subpage", pageName,
                                        "entityId", topic.id,
                                        "entityType", topic.mixpanelType,
                                        "entityName", topic.name)
                            }
                        }
                    }
                })
            }

            (viewPager.adapter as ScreenSlidePagerAdapter?)?.setPages(pages)
        }
    }

    /**
     * The topic is read once when the menu is created; since every topic or following change calls
     * invalidateOptionsMenu, the handlers are attached again with the current value.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val viewModel = ViewModelProvider(this).get(TopicViewModel::class.java)
        val topic = viewModel.topic
        val menuFollow = menu.findItem(R.id.menu_follow)
        menuFollow?.actionView?.setOnClickListener {
            if (mIsLoading)
                return@setOnClickListener

            if (topic != null && topic.id != null) {
                val currentFollowing = viewModel.isFollowing
                // Requests the opposite of the current state; the spinner is transparent white
                // when unfollowing and transparent black when following.
                viewModel.follow(topic.id!!, !currentFollowing)
                (it as LoadingCircularButton).showLoading(-1, resources.getColor(if (currentFollowing)
                    R.color.transparent_white
                else
                    R.color.transparent_black))
            }
        }

        val menuItem = menu.findItem(R.id.menu_briefing)
        menuItem?.setOnMenuItemClickListener {
            if (!mIsLoading) {
                // Present pre-generated briefing if available
                if (mBriefingData != null) {
                    // Navigate to briefing fragment
                    runIfStarted {
                        val fragment = TopicBriefingFragment.newInstance(topic?.id, topic?.name, mBriefingData)
                        (activity as MainActivity?)?.showDetail(fragment, false)
                    }
                } else {
                    // Load topic briefing
                    loadAsyncData(loaderViewModel, null, ASYNC_GET_TOPIC_GENERATE_BRIEFING)
                }
            }
            // Returning true reports the click as handled, including taps ignored while loading.
            true
        }
    }

    /**
     * Hides both actions until the topic is known; after that the follow icon shows a check mark
     * while following and an add shape otherwise.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val viewModel = ViewModelProvider(this).get(TopicViewModel::class.java)
        val topic = viewModel.topic
        super.onPrepareOptionsMenu(menu)
        val menuFollow = menu.findItem(R.id.menu_follow)
        val menuItem = menu.findItem(R.id.menu_briefing)

        if (topic == null) {
            menuFollow.isVisible = false
            menuItem.isVisible = false
        } else {
            menuFollow.isVisible = true
            (menuFollow.actionView as LoadingCircularButton).setBackgroundResource(if (viewModel.isFollowing)
                R.drawable.rounded_shape_blue_check_mark
            else
                R.drawable.rounded_shape_add)

            menuItem.isVisible = true
        }
    }

    @Throws(ConnectionException::class)
    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {
        when (loaderId) {
            ASYNC_LAUNCH_STRATEGIC_INTELLIGENCE -> {
                val user = User.getCurrent()

                return LoaderPayload(LoaderPayload.STATUS_OK, user?.accessToken)
            }
            ASYNC_GET_TOPIC_GENERATE_BRIEFING -> {
                val id = topicId
                val briefing = id?.let { ToplinkServiceManager.instance.getTopicBriefing(it) }

                return LoaderPayload(LoaderPayload.STATUS_OK).apply { data = briefing }
            }
            else -> {
            }
        }
        return LoaderPayload(LoaderPayload.STATUS_ERROR)
    }

    override fun onBeforeLoadingData(loaderId: Int, args: Bundle?) {
        super.onBeforeLoadingData(loaderId, args)
        mIsLoading = true

        // Dismissing first leaves at most one dialog held in mProgressDialog.
        if (mProgressDialog?.isShowing == true) {
            mProgressDialog?.dismiss()
        }

        when (loaderId) {
            ASYNC_GET_TOPIC_GENERATE_BRIEFING -> {
                // Indeterminate and not cancelable, so the user waits until onDataFinishedLoaded
                // or onDataError dismisses it; the launch loader shows no dialog.
                mProgressDialog = ProgressDialog.show(context, null, getString(R.string.generating_briefing), true, false)
            }
        }
    }

    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {
        mIsLoading = false
        when (loaderId) {
            ASYNC_LAUNCH_STRATEGIC_INTELLIGENCE -> {
                val url = BaseConnectionManager.Url.from("https://deeplink.app.example/open")
                val token = payload.data as String?
                if (!token.isNullOrBlank())
                    url.addEncodedQueryParameter("token", token)
                url.addQueryParameter("destination", "/topics/$topicId")

                // Sent with ACTION_VIEW, so whichever app handles the URL receives it.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))

                // Restoring the text and dropping the spinner lets the launch button's click
                // handler start a new load.
                view?.findViewById<TextView>(R.id.btn_strategic_intelligence)?.apply {
                    background = null
                    setText(R.string.launch_strategic_intelligence)
                }
            }
            ASYNC_GET_TOPIC_GENERATE_BRIEFING -> {
                mProgressDialog?.dismiss()

                // A non-OK status or null data both end in the same error toast; navigation
                // happens only when bytes arrive and none were stored before.
                if (payload.status == LoaderPayload.STATUS_OK) {
                    // Briefing is obtained
                    if (mBriefingData != null) {
                        // Briefing obtained earlier, Do nothing
                        return
                    }

                    // Set briefing data
                    mBriefingData = payload.data as ByteArray?

                    // Navigate to brief screen
                    if (mBriefingData != null) {
                        // runIfStarted guards the transaction so it is not started in the wrong
                        // lifecycle state.
                        runIfStarted {
                            val fragment = TopicBriefingFragment.newInstance(topicId, topicName, mBriefingData)
                            (activity as MainActivity?)?.showDetail(fragment, false)
                        }
                    } else {
                        Toast.makeText(App.instance, getString(R.string.error_loading_briefing, topicName), Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(App.instance, getString(R.string.error_loading_briefing, topicName), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Clears mIsLoading first so the menu actions respond again after a failure.
     */
    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {
        mIsLoading = false
        when (loaderId) {
            // The launch button is reset just as on success, so the user can retry.
            ASYNC_LAUNCH_STRATEGIC_INTELLIGENCE -> {
                Toast.makeText(App.instance,
                        "Error launching Strategic Intelligence application. Please try later",
                        Toast.LENGTH_LONG).show()
                view?.findViewById<TextView>(R.id.btn_strategic_intelligence)?.apply {
                    background = null
                    setText(R.string.launch_strategic_intelligence)
                }
            }
            ASYNC_GET_TOPIC_GENERATE_BRIEFING -> {
                // Only the dialog is closed and an error shown; mBriefingData stays as it was, so
                // a later tap tries the load again.
                mProgressDialog?.dismiss()
                Toast.makeText(App.instance, getString(R.string.error_loading_briefing, topicName), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Gives the loader contract this fragment as its host.
     */
    override val fragment: Fragment get() {
        return this
    }

    /**
     * Only delegates to the base implementation.
     */
    override fun initLoaderViewModel() {
        super.initLoaderViewModel()
    }

    override fun loadAsyncData(model: LoaderViewModel?, args: Bundle?, loaderId: Int) {
        super.loadAsyncData(model, args, loaderId)
    }

    companion object {
        /**
         * Argument keys carry the class name as prefix to keep them apart from other classes' keys
         * in a bundle.
         */
        private val CLASS = TopicDetailsFragment::class.java.name
        private val ARG_TOPIC_ID = "$CLASS.id"
        private val ARG_TOPIC_NAME = "$CLASS.name"
        private val ARG_IMG_URL = "$CLASS.imgUrl"
        private val ARG_DISABLE_TRACKER = "$CLASS.disableTracker"

        /**
         * Loader ids dispatched in getLoaderData and the loading callbacks.
         */
        private const val ASYNC_LAUNCH_STRATEGIC_INTELLIGENCE = 3
        private const val ASYNC_GET_TOPIC_GENERATE_BRIEFING = 4

        /**
         * Stores every value in the arguments bundle so topicId, topicName, the header image and
         * the tracking flag can be read back later in the fragment's life.
         */
        fun newInstance(topicId: String?, topicName: String?, imgUrl: String?, disableTracker: Boolean): TopicDetailsFragment {
            val fragment = TopicDetailsFragment()
            val args = Bundle()
            args.putString(ARG_TOPIC_ID, topicId)
            args.putString(ARG_TOPIC_NAME, topicName)
            args.putString(ARG_IMG_URL, imgUrl)
            args.putBoolean(ARG_DISABLE_TRACKER, disableTracker)
            fragment.arguments = args
            return fragment
        }
    }
}
