/*
 * Shows one event's detail screen: a header with name, dates, location, cover image and follow,
 * survey and mode buttons, a tab pager of event sub-pages, and a follow action in the options
 * menu. The factory methods put the event id, English name and image URL into the arguments, and
 * can also pass a preloaded event and an initial page key. onActivityCreated creates the view
 * model and asks it to load details, and every view-model update goes through updateUI, which
 * redraws the header, builds the tabs once and invalidates the menu. Registration, read from the
 * current user's registered events, sets the tab order and, with the end date, whether the survey
 * button replaces subscribe. Companion helpers format event start days and date ranges.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Pair
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.OnPageSelectedListener
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.displayAlertNoAccessForDigitalMembers
import com.galnotro.maa.connection.CalendarSyncService
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.dialogs.ClearCacheDialogFragment
import com.galnotro.maa.ui.fragments.events.SpotlightFragment
import com.galnotro.maa.ui.widgets.LoadingCircularButton
import com.galnotro.maa.ui.widgets.LoadingCircularDrawable

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * Depends on BaseDetailsFragment for viewPager, the base layout with header, toolbar and cover
 * views, and setContentScrim. onCreateView must run before onActivityCreated so that mHeaderView
 * exists when updateUI draws.
 */
class EventDetailsFragment : BaseDetailsFragment() {
    /**
     * Created in initViewModel. It is null only before onActivityCreated, which is why reads fall
     * back to mInitEvent or to null.
     */
    private var mViewModel: EventDetailsViewModel? = null
    /**
     * Header layout inflated in onCreateView and placed into the base layout's header frame. It
     * stays hidden until updateHeader has an event to show.
     */
    private var mHeaderView: View? = null
    /**
     * True when the current user's registered events contain this event id. It is set in
     * onActivityCreated and again on each event emission, and its value at the first tab build
     * fixes the tab order.
     */
    private var isRegistered = false
    /**
     * Set from the event end date in the event observer. It stays false when the end date is
     * missing or cannot be parsed.
     */
    private var isFinished = false
    /**
     * Spinner drawable set as the subscribe text's background while a follow request runs;
     * updateHeaderButtons removes it again.
     */
    private var mLoadingCircularDrawable: LoadingCircularDrawable? = null
    /**
     * Event passed to newInstance(event), used to draw the header before the view model has data.
     * The first event emission clears it.
     */
    private var mInitEvent: Toplink.Event? = null
    /**
     * Requested starting tab key. It is held only in this field, not in the arguments bundle, and
     * setupTabs clears it after the first use.
     */
    private var mInitialPage: String? = null

    /**
     * True only when a loaded event has a non-empty feedback form URL and the user is both
     * registered and past the event end. It decides whether the survey button replaces subscribe.
     */
    private val showTakeSurveyBtn: Boolean
        get() {
            val event = if (mViewModel == null) null
            else mViewModel!!.event

            return (event != null && !TextUtils.isEmpty(event.feedbackFormUrl)
                && isRegistered && isFinished)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        mHeaderView = View.inflate(context, R.layout.event_details_header, null)
        val headerView = if (view == null) null else view.findViewById<FrameLayout>(R.id.header)
        // Empties the header frame first so a recreated view does not stack a second header.
        headerView?.removeAllViews()

        //adding header to the header section
        headerView?.addView(mHeaderView)
        // Hidden until updateHeader receives an event, so an empty header is never shown.
        mHeaderView?.visibility = View.GONE

        headerView?.visibility = View.VISIBLE

        mLoadingCircularDrawable = LoadingCircularDrawable(resources.getColor(R.color.toplink_blue), 0)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Must run before the event lookup below, because mViewModel is null until then.
        initViewModel()

        // Prefers the view model's event, which a ViewModelProvider-scoped model keeps across
        // configuration changes. It falls back to the preloaded mInitEvent.
        val event = if (mViewModel == null) mInitEvent else if (mViewModel?.event != null) mViewModel!!.event else mInitEvent
        //Get the eventId from the passed arguments
        val eventId = if (event != null) event.id else arguments?.getString(ARG_EVENT_ID)
        // The two fallbacks differ: a known event supplies its display name, otherwise the English
        // name argument is used.
        val eventName = if (event != null) event.name else arguments?.getString(ARG_EVENT_ENGLISH_NAME)

        val toolbar = view?.findViewById<Toolbar>(R.id.toolbar)
        // Inflates the search button layout as a child of the toolbar; its click handler is wired
        // just below.
        LayoutInflater.from(context).inflate(R.layout.search_button_details_header, toolbar)
        toolbar?.findViewById<View>(R.id.search_button)?.setOnClickListener {
            // Digital members cant access search
            if (Toplink.UserDigitalMemberPermission.isDigitalMember()) {
                displayAlertNoAccessForDigitalMembers(activity, "Search")
            } else {
                // Search is limited to this event by id and name, with the EVENT item type.
                val f = EventDetailsSearchFragment.newInstance(null,
                    eventId, eventName, BaseSearchFeedFragment.ItemType.EVENT, true, "Event")
                val activity = activity as MainActivity?
                activity?.showDetail(f, false)
            }
        }

        // Without an id nothing is loaded, and updateUI can then draw only if mInitEvent was
        // passed.
        if (eventId != null) {
            val registeredEvent = User.current?.registeredEvents?.firstOrNull { it.id == eventId }
            isRegistered = registeredEvent != null
            mViewModel?.loadEventDetails(eventId)
        }

        // Draws right away from mInitEvent when one was passed. Otherwise it does nothing until
        // the view model emits.
        updateUI()
    }

    private fun initViewModel() {
        mViewModel = ViewModelProvider(this).get(EventDetailsViewModel::class.java)

        // The first observer receives event data. It drops mInitEvent, recomputes registration and
        // isFinished, then redraws. The second observer only redraws.
        mViewModel?.observeEvent(viewLifecycleOwner, Observer { event ->
            mInitEvent = null
            if (event != null) {
                val registeredEvent = User.current?.registeredEvents?.firstOrNull { it.id == event.id }

                isRegistered = registeredEvent != null

                try {
                    if (event.endDate != null) {
                        // Parses in LocaleUtils.locale. A malformed end date throws
                        // ParseException, which is logged and leaves isFinished unchanged.
                        val formatter = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                        val enddate = formatter.parse(event.endDate)
                        val currentDate = System.currentTimeMillis()
                        // "yyyy-MM-dd" parses to midnight at the start of the end day in the
                        // default time zone. isFinished becomes true once the whole end day has passed.
                        val endCal = GregorianCalendar()
                        endCal.time = enddate
                        endCal.add(Calendar.DAY_OF_MONTH, 1)
                        isFinished = currentDate >= endCal.timeInMillis
                    }
                } catch (e: ParseException) {
                    Utils.printStackTrace(e)
                }
            }

            updateUI()
        }, Observer { updateUI() })

        // Both follow-state observers only redraw, and that redraw refreshes both the header
        // subscribe button and the menu icon.
        mViewModel?.observeIsFollowing(viewLifecycleOwner, Observer { updateUI() }, Observer { updateUI() })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val menuFollow = menu.findItem(R.id.menu_follow)

        // Toggles follow. The tracked 'created' value and the follow request both use the opposite
        // of the current state, so an event already followed gets follow(id, false).
        menuFollow.actionView.setOnClickListener { view ->
            val event = if (mViewModel == null) null else mViewModel!!.event

            Tracker.track(context, "Follow", "entityId", event?.id, "entityName", event?.englishName, "entityType", "Event", "created", !(mViewModel?.isFollowing() ?: false))

            // Nothing is sent while the event or its id is not loaded, but the spinner below still
            // starts.
            if (event != null && event.id != null) {
                mViewModel?.follow(event.id, !(mViewModel?.isFollowing() ?: false))
            }

            // The spinner color is read before the state flips: black-tinted while not following,
            // white-tinted while following.
            val `object` = if (mViewModel == null || !mViewModel!!.isFollowing()) resources.getColor(R.color.transparent_black) else resources.getColor(R.color.transparent_white)
            (view as LoadingCircularButton).showLoading(-1, `object`)
        }
    }

    /**
     * Runs after each invalidateOptionsMenu call that updateUI makes.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val menuFollow = menu.findItem(R.id.menu_follow)

        // The follow item stays hidden until the view model holds an event.
        if (mViewModel?.event == null) {
            menuFollow.isVisible = false
        } else {
            val button = menuFollow.actionView as LoadingCircularButton
            // The icon shows a check mark while following and a plus otherwise.
            button.setBackgroundResource(if (mViewModel != null && mViewModel!!.isFollowing()) R.drawable.rounded_shape_blue_check_mark else R.drawable.rounded_shape_add)

            menuFollow.isVisible = showTakeSurveyBtn
        }
    }

    private fun setupTabs(eventDetails: Toplink.Event?) {
        // Tabs are built only once. Later updateUI calls return here, so the order chosen from
        // isRegistered at the first build remains even if registration changes later.
        if (viewPager?.adapter?.count ?: 0 > 0)
            return

        val details = ArrayList<DetailsPage>()

        // The id falls back to the argument when no event is given. The English name always comes
        // from the arguments.
        val eventId = if (eventDetails != null) eventDetails.id else arguments?.getString(ARG_EVENT_ID)
        val eventEnglishName = arguments?.getString(ARG_EVENT_ENGLISH_NAME)

        // Each page gets its own bundle keyed by that fragment's constants, and every bundle
        // carries the event id.
        val bundleEventDiscussions = Bundle().apply {
            putString(EventDiscussionsFragment.ARG_EVENT_ID, eventId)
        }
        val pageDiscussions = DetailsPage(EventDiscussionsFragment::class.java, bundleEventDiscussions, getString(R.string.discussions))

        val bundleOverview = Bundle().apply {
            putString(EventOverviewFragment.ARG_EVENT_ID, eventId)
            putString(EventOverviewFragment.ARG_EVENT_NAME, eventEnglishName)
        }
        val pageOverview = DetailsPage(EventOverviewFragment::class.java, bundleOverview, getString(R.string.overview))

        // The feed page receives the id under both its own key and the base newsfeed key. Posts
        // composed there are attached to this event as type "event".
        val bundleFeed = Bundle().apply {
            putString(BaseNewsfeedFragment.ARG_OBJECT_ID, eventId)
            putString(EventNewsfeedFragment.ARG_EVENT_ID, eventId)

            putBoolean(EventNewsfeedFragment.ARG_COMPOSER_ALLOWED, true)
            putString(BaseNewsfeedFragment.ARG_POST_OBJECT_ID, eventId)
            putString(BaseNewsfeedFragment.ARG_POST_OBJECT_TYPE, "event")
            putString(BaseNewsfeedFragment.ARG_POST_OBJECT_NAME, eventDetails?.name)
        }
        val pageFeed = DetailsPage(EventNewsfeedFragment::class.java, bundleFeed, getString(R.string.feed))

        val bundleProgramme = Bundle().apply {
            putString(EventProgrammeFragment.ARG_EVENT_ID, eventId)
        }
        val pageProgramme = DetailsPage(EventProgrammeFragment::class.java, bundleProgramme, getString(R.string.programme))

        val bundleLibrary = Bundle().apply {
            putString(EventLibraryFragment.ARG_EVENT_ID, eventId)
        }
        val pageLibrary = DetailsPage(EventLibraryFragment::class.java, bundleLibrary, getString(R.string.library))

        val bundleInfo = Bundle().apply {
            putString(EventLogisticsFragment.ARG_EVENT_ID, eventId)
            putString(EventLogisticsFragment.ARG_EVENT_NAME, eventDetails?.englishName)
        }
        val pageInfo = DetailsPage(EventLogisticsFragment::class.java, bundleInfo, getString(R.string.useful_info))

        val bundleParticipants = Bundle().apply {
            putString(EventParticipantsFragment.ARG_EVENT_ID, eventId)
            putString(EventParticipantsFragment.ARG_EVENT_NAME, eventEnglishName)
        }
        val pageParticipants = DetailsPage(EventParticipantsFragment::class.java, bundleParticipants, getString(R.string.participants))

        // Registered users start with Discussions and end with Overview. Others start with
        // Overview and see Discussions after Participants. Digital members never get Participants,
        // so later pages move down by one.
        if (isRegistered) {
            details.add(pageDiscussions)
            details.add(pageFeed)
            details.add(pageProgramme)
            if (!Toplink.UserDigitalMemberPermission.isDigitalMember()) {
                details.add(pageParticipants)
            }
            details.add(pageLibrary)
            details.add(pageInfo)
            details.add(pageOverview)
        } else {
            details.add(pageOverview)
            details.add(pageFeed)
            details.add(pageProgramme)
            if (!Toplink.UserDigitalMemberPermission.isDigitalMember()) {
                details.add(pageParticipants)
            }
            details.add(pageDiscussions)
            details.add(pageLibrary)
            details.add(pageInfo)
        }

        (viewPager?.adapter as ScreenSlidePagerAdapter?)?.setPages(details)

        var selectedIndex = -1
        if (mInitialPage != null) {
            // Maps an external page key to a tab title. Matching is by title, so 'groups' selects
            // the Discussions page wherever it sits. Unknown keys leave selectedIndex at -1.
            val pageTitle = when (mInitialPage) {
                "useful-information" -> getString(R.string.useful_info)
                "participants" -> getString(R.string.participants)
                "groups" -> getString(R.string.discussions)
                "programme" -> getString(R.string.programme)
                else -> null
            }
            // Cleared so the request applies only to this first build.
            mInitialPage = null
            if (pageTitle != null) {
                for (i in details.indices) {
                    if (Utils.equals(details[i].title, pageTitle)) {
                        selectedIndex = i
                        break
                    }
                }
            }
        }

        if (selectedIndex >= 0) {
            viewPager?.setCurrentItem(selectedIndex, false)
        } else {
            // The default opens position 1, which is Feed in both orders.
            viewPager?.setCurrentItem(1, false)
        }

        // Tracks a page each time scrolling settles exactly on it (offset 0); onPageSelected is
        // left empty.
        viewPager?.addOnPageChangeListener(object : OnPageSelectedListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (positionOffset == 0f) {
                    trackSubpage(position)
                }
            }

            override fun onPageSelected(position: Int) {}
        })
        // When the pager starts on page 0, that page is tracked directly.
        val firstPage = viewPager?.currentItem
        if (firstPage != null && firstPage == 0) {
            trackSubpage(firstPage)
        }
    }

    /**
     * Maps a pager position back to an analytics subpage name, using the same two orders that
     * setupTabs builds.
     */
    private fun trackSubpage(position: Int) {
        var subpage: String? = null
        // Digital members have no participants page, so later positions shift down by one.
        val index = if (Toplink.UserDigitalMemberPermission.isDigitalMember() && position >= 3) position + 1 else position
        // Example: a registered digital member at position 3 maps to index 4, 'Library', because
        // Participants is absent.
        if (isRegistered) {
            when (index) {
                0 -> subpage = "Groups"
                1 -> subpage = "Feed"
                2 -> subpage = "Programme"
                3 -> subpage = "Participants"
                4 -> subpage = "Library"
                5 -> subpage = "Useful Information"
                6 -> subpage = "Overview"
            }
        } else {
            when (index) {
                0 -> subpage = "Overview"
                1 -> subpage = "Feed"
                2 -> subpage = "Programme"
                3 -> subpage = "Participants"
                4 -> subpage = "Groups"
                5 -> subpage = "Library"
                6 -> subpage = "Useful Information"
            }
        }

        // Positions outside 0 to 6 leave subpage null, so nothing is tracked.
        if (!TextUtils.isEmpty(subpage)) {
            val eventId = arguments?.getString(ARG_EVENT_ID)
            val eventEnglishName = arguments?.getString(ARG_EVENT_ENGLISH_NAME)
            Tracker.track(context, "Browse page", "page", "Event", "subpage", subpage, "entityId", eventId, "entityName", eventEnglishName, "entityType", "Event")
        }
    }

    /**
     * If this event is already the stored current event, opens that event's own space. Otherwise
     * makes this the current event and shows the cache-clear dialog.
     */
    private fun switchToEventMode(event: Toplink.Event?) {
        if (event == null) return

        val currentEvent = CurrentEvent.load()

        if (TextUtils.equals(event.id, currentEvent?.id)) {
            // From ToplinkActivity, starts EventsActivity with FLAG_ACTIVITY_CLEAR_TOP, slides it
            // in from the left and finishes the present activity.
            if (activity is ToplinkActivity) {
                val activity = activity
                if (activity != null) {
                    val intent = Intent()
                    intent.setClass(activity, EventsActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                    activity.finish()
                }

                Tracker.track(context, "Browse page", "page", "Event", "subpage", "Spotlight", "entityId", currentEvent?.id, "entityName", currentEvent?.englishName, "entityType", "Event")
            } else if (activity is EventsActivity) {
                val eventsActivity: EventsActivity? = activity as EventsActivity?
                eventsActivity?.navigateTo(SpotlightFragment::class.java, null, MainActivity.LIST_TAG, null)
                eventsActivity?.tabBar?.setCurrentItem(0, false)

                Tracker.track(context, "Browse page", "page", "Event", "subpage", "Spotlight", "entityId", currentEvent?.id, "entityName", currentEvent?.englishName, "entityType", "Event")
            }
        } else {
            Tracker.track(context, "Switch event", "newEventId", event.id, "newEventName", event.name)

            // Calendar sync is cleared using the old event's name, read before the stored current
            // event is overwritten. Reversing these steps would pass the new event's name instead.
            CalendarSyncService.clear(CurrentEvent.load()?.name)

            // When no current event is stored, these updates are skipped, but the preference
            // change and the dialog below still run.
            currentEvent?.id = event.id
            currentEvent?.name = event.name
            currentEvent?.save()

            App.instance.sharedPrefs.edit().putBoolean("toplinkMode", false).apply()

            ClearCacheDialogFragment().show(fragmentManager)
        }
    }

    /**
     * Fills the header views from the event and loads the cover. With a null event, only the cover
     * (from the image URL argument) and the scrim are set.
     */
    private fun updateHeader(eventDetails: Toplink.Event?) {
        var headerImgUrl: String? = arguments?.getString(ARG_IMG_URL)

        if (eventDetails != null) {
            val titleView = if (mHeaderView == null) null else mHeaderView!!.findViewById<TextView>(R.id.event_name)
            titleView?.text = eventDetails.name
            if (titleView != null) TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)

            val registeredView = if (mHeaderView == null) null else mHeaderView!!.findViewById<View>(R.id.event_registered)
            registeredView?.visibility = if (isRegistered) View.VISIBLE else View.GONE

            val modeView = if (mHeaderView == null) null else mHeaderView!!.findViewById<View>(R.id.event_mode)
            val testModeView = if (mHeaderView == null) null else mHeaderView!!.findViewById<View>(R.id.test_current_event_mode)

            val currentEvent = CurrentEvent.load()

            // The test-mode marker replaces the mode button when this event is the stored current
            // event. Both views call switchToEventMode.
            if (currentEvent != null && TextUtils.equals(eventDetails.id, currentEvent.id)) {
                testModeView?.visibility = View.VISIBLE
                modeView?.visibility = View.GONE
            } else {
                testModeView?.visibility = View.GONE
                modeView?.visibility = View.VISIBLE
            }

            modeView?.setOnClickListener { switchToEventMode(eventDetails) }
            testModeView?.setOnClickListener { switchToEventMode(eventDetails) }

            val subscribeView = (if (mHeaderView == null) null else mHeaderView!!.findViewById<View>(R.id.event_subscribe))
            subscribeView?.setOnClickListener { view ->
                val tv = view as TextView
                // The text is cleared below while a request runs, so taps are ignored until
                // updateHeaderButtons restores the label.
                if (TextUtils.isEmpty(tv.text)) return@setOnClickListener

                tv.background = mLoadingCircularDrawable
                if (mLoadingCircularDrawable != null) {
                    // The spinner is drawn white on the filled blue 'subscribed' background and
                    // blue on the outline one.
                    val color = if (mViewModel != null && mViewModel!!.isFollowing()) R.color.white else R.color.toplink_blue
                    mLoadingCircularDrawable!!.setColors(resources.getColor(color), 0)
                }
                mLoadingCircularDrawable?.animate(true)
                tv.text = ""

                Tracker.track(context, "Follow", "entityId", eventDetails.id, "entityName", eventDetails.englishName, "entityType", "Event", "created", !(mViewModel?.isFollowing() ?: false))

                if (mViewModel != null) {
                    mViewModel!!.follow(eventDetails.id, !(mViewModel?.isFollowing() ?: false))
                }
            }

            val surveyView = (if (mHeaderView == null) null else mHeaderView!!.findViewById<View>(R.id.event_survey))
            surveyView?.setOnClickListener {
                val event = if (mViewModel == null) null else mViewModel!!.event

                // Opens only when a feedback URL exists, showing it in a WebViewFragment detail
                // screen.
                if (event == null || event.feedbackFormUrl == null)
                    return@setOnClickListener

                Tracker.track(context, "Browse page", "page", "Event", "subpage", "Feedback", "entityId", event.id, "entityName", event.englishName, "entityType", "Event")
                val f = WebViewFragment.newInstance(event.feedbackFormUrl!!)
                val activity = activity as MainActivity?
                activity?.showDetail(f, false)
            }

            var tv = if (mHeaderView == null) null else mHeaderView!!.findViewById<TextView>(R.id.event_location)

            var eventCity: String? = null
            // Events with the "Virtual" format show a fixed location text instead of the city.
            eventCity = if (TextUtils.equals(eventDetails.format, "Virtual"))
                getString(R.string.virtual_event_location_text)
            else
                eventDetails.city
            // The line is hidden unless a location and both dates exist. Otherwise it shows the
            // location together with the range from getEventPeriod.
            if (eventCity == null || eventDetails.startDate == null || eventDetails.endDate == null) {
                tv?.visibility = View.GONE
            } else {
                val t = getString(R.string.event_info, eventCity, getEventPeriod(eventDetails))
                tv?.text = t
                if (tv != null) TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                tv?.visibility = View.VISIBLE
            }

            // The event's photo URL overrides the image URL argument.
            headerImgUrl = eventDetails.photoUrl()

            // The buttons are redrawn on every header update, because follow and survey state may
            // have changed.
            updateHeaderButtons()
            mHeaderView?.visibility = View.VISIBLE
        }

        if (view != null) {
            val cover = view!!.findViewById<AppCompatImageView>(R.id.cover)
            if (cover != null) {
                ImageUtils.loadImage(headerImgUrl, cover, R.drawable.details_cover_placeholder,
                    R.drawable.details_cover_placeholder, "")
            }
        }

        setContentScrim(resources.getDrawable(R.drawable.details_cover_placeholder))
    }

    /**
     * Shows either the subscribe button or the survey button. Without an event, the subscribe
     * container is gone and the survey view is invisible, so it still takes up its space.
     */
    private fun updateHeaderButtons() {
        val subscribeContainer = if (mHeaderView == null) null else mHeaderView!!.findViewById<View>(R.id.event_subscribe_container)
        val subscribeView = (if (mHeaderView == null) null else mHeaderView!!.findViewById<View>(R.id.event_subscribe)) as TextView?
        val surveyView = (if (mHeaderView == null) null else mHeaderView!!.findViewById<View>(R.id.event_survey)) as TextView?

        if (mViewModel?.event == null) {
            subscribeContainer?.visibility = View.GONE
            surveyView?.visibility = View.INVISIBLE
        } else {
            if (!showTakeSurveyBtn) {
                // Removes the loading spinner that the subscribe click set.
                subscribeView?.background = null
                // Following gives a filled blue background with white 'subscribed' text. Otherwise
                // the button has a blue outline with blue 'subscribe' text.
                if (mViewModel != null && mViewModel!!.isFollowing()) {
                    subscribeContainer?.background = resources.getDrawable(R.drawable.rounded_button_background_blue)
                    subscribeView?.setText(R.string.subscribed)
                    subscribeView?.setTextColor(resources.getColor(R.color.white))
                } else {
                    subscribeContainer?.background = resources.getDrawable(R.drawable.rounded_outline_blue)
                    subscribeView?.setText(R.string.subscribe)
                    subscribeView?.setTextColor(resources.getColor(R.color.toplink_blue))
                }
                subscribeContainer?.visibility = View.VISIBLE
                surveyView?.visibility = View.GONE
            } else {
                if (surveyView != null) TextViewCompat.setAutoSizeTextTypeWithDefaults(surveyView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)

                subscribeContainer?.visibility = View.GONE
                surveyView?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The single redraw point for every observer. It picks the view model's event or mInitEvent
     * and does nothing while both are null.
     */
    private fun updateUI() {
        val eventDetails = if (mViewModel == null) mInitEvent else if (mViewModel!!.event != null) mViewModel!!.event else mInitEvent
        if (eventDetails != null) {
            updateHeader(eventDetails)
            setupTabs(eventDetails)
            activity?.invalidateOptionsMenu()
        }
    }

    companion object {
        /**
         * Argument keys are prefixed with the class name so they stay distinct from other
         * fragments' keys.
         */
        private val CLASS = EventDetailsFragment::class.java.name
        private val ARG_EVENT_ID = CLASS + ".id"
        private val ARG_EVENT_ENGLISH_NAME = CLASS + ".englishName"
        private val ARG_IMG_URL = CLASS + ".imgUrl"

        /** Shows the Forum Live page, when [activity] is one of the main screens. */
        fun goToForumLive(activity: android.app.Activity?) {
            (activity as? MainActivity)?.showDetail(GoToForumLiveFragment(), false)
        }

        /**
         * Same as the three-argument factory, but it also records a browse event and stores an
         * initial tab key.
         */
        fun newInstance(eventId: String?, eventEnglishName: String?, imgUrl: String?, initialPage: String?): EventDetailsFragment {
            val f = EventDetailsFragment()
            Tracker.track(f.context, "Browse page", "page", "Affiliated event", "entityId", eventId, "entityName", eventEnglishName, "entityType", "Affiliated event")
            f.mInitialPage = initialPage
            val args = Bundle()
            args.putString(ARG_EVENT_ID, eventId)
            args.putString(ARG_EVENT_ENGLISH_NAME, eventEnglishName)
            args.putString(ARG_IMG_URL, imgUrl)
            f.arguments = args
            return f
        }

        fun newInstance(eventId: String?, eventEnglishName: String?, imgUrl: String?): EventDetailsFragment {
            val f = EventDetailsFragment()
            val args = Bundle()
            args.putString(ARG_EVENT_ID, eventId)
            args.putString(ARG_EVENT_ENGLISH_NAME, eventEnglishName)
            args.putString(ARG_IMG_URL, imgUrl)
            f.arguments = args
            return f
        }

        /**
         * Prefers the English name for the name argument and keeps the event itself, so the header
         * shows before loading finishes.
         */
        fun newInstance(event: Toplink.Event): EventDetailsFragment {
            val eventName = if (event.englishName != null) event.englishName else event.name
            val f = newInstance(event.id, eventName, event.photoUrl())
            f.mInitEvent = event
            return f
        }

        /**
         * Returns the day of month as unpadded text and the full month name formatted in
         * LocaleUtils.locale.
         */
        fun getDayAndMonthForEventStart(startDate: Date?): Pair<String, String> {
            val cal = GregorianCalendar()
            cal.time = startDate
            val day = cal.get(Calendar.DAY_OF_MONTH)
            cal[Calendar.MONTH] = cal[Calendar.MONTH]
            val df = SimpleDateFormat("MMMM", LocaleUtils.locale)
            val monthFull = df.format(cal.time)
            return Pair<String, String>("" + day, monthFull)
        }

        /** As getDayAndMonthForEventStart, with the month in three letters ("MMM"). */
        fun getDayAndMonth3LettersForEventStart(startDate: Date?): Pair<String, String> {
            val cal = GregorianCalendar()
            cal.time = startDate
            val df = SimpleDateFormat("MMM", LocaleUtils.locale)
            return Pair<String, String>("" + cal.get(Calendar.DAY_OF_MONTH), df.format(cal.time))
        }

        @JvmStatic
        fun getEventPeriod(eventDetails: Toplink.BaseEvent): String {
            return getEventPeriod(eventDetails.startDate(), eventDetails.endDate())
        }

        /**
         * Both strings must be yyyy-MM-dd. A malformed value throws ParseException to the caller,
         * and a null one gives an empty result.
         */
        fun getEventPeriod(startDateStr: String?, endDateStr: String?): String {
            val formatter = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
            val startDate: Date? = if (startDateStr == null) null else formatter.parse(startDateStr)
            val endDate: Date? = if (endDateStr == null) null else formatter.parse(endDateStr)

            return getEventPeriod(startDate, endDate)
        }

        /**
         * Leaves out repeated parts. Different years give 'dd MMMM yyyy - dd MMMM yyyy'. The same
         * year with different months gives 'dd MMMM - dd MMMM yyyy'. The same month with different
         * days gives 'dd - dd MMMM yyyy'. The same day gives just 'dd MMMM yyyy'. Either date null
         * gives an empty string.
         */
        fun getEventPeriod(eventStartDate: Date?, eventEndDate: Date?): String {
            if (eventStartDate != null && eventEndDate != null) {
                val startCal = GregorianCalendar()
                startCal.time = eventStartDate
                // Uses day of year, so once year and month are equal this compares calendar days.
                val startDay = startCal.get(Calendar.DAY_OF_YEAR)
                val startMonth = startCal.get(Calendar.MONTH)
                val startYear = startCal.get(Calendar.YEAR)

                val endCal = GregorianCalendar()
                endCal.time = eventEndDate
                val endDay = endCal.get(Calendar.DAY_OF_YEAR)
                val endMonth = endCal.get(Calendar.MONTH)
                val endYear = endCal.get(Calendar.YEAR)

                var eventPeriodStart: String? = null
                var eventPeriodEnd: String? = null
                val df = SimpleDateFormat("dd MMMM yyyy", LocaleUtils.locale)
                if (startYear != endYear) {
                    eventPeriodStart = df.format(eventStartDate)
                    eventPeriodEnd = df.format(eventEndDate)
                } else if (startMonth != endMonth) {
                    eventPeriodEnd = df.format(eventEndDate)
                    df.applyPattern("dd MMMM")
                    eventPeriodStart = df.format(eventStartDate)
                } else if (startDay != endDay) {
                    eventPeriodEnd = df.format(eventEndDate)
                    df.applyPattern("dd")
                    eventPeriodStart = df.format(eventStartDate)
                } else {
                    // single-day event
                    eventPeriodStart = df.format(eventStartDate)
                }
                // Only the single-day branch leaves eventPeriodEnd null, and in that case only the
                // start is returned.
                return if (eventPeriodEnd != null) "$eventPeriodStart - $eventPeriodEnd" else eventPeriodStart!!
            }

            return ""
        }
    }

}
