/*
 * Shows the detail screen for one community, group or project: a header with cover, title and
 * subtitles, a pager of sub-screens, and a toolbar menu for member info and following. The
 * fragment is built from string arguments, plus an optional Community object held only in memory
 * until the view model supplies its own copy. onViewCreated registers observers and starts the
 * loads, and each community update reruns updateUI, which redraws the header, rebuilds the tabs
 * from the view model's permission flags and refreshes the menu. Settled tab positions are
 * reported to Tracker through a page listener that is replaced on every rebuild.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.OnPageSelectedListener
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.widgets.LoadingCircularButton

class CommunityDetailsFragment : BaseDetailsFragment() {

    companion object {
        /**
         * Argument keys are the fully qualified class name plus a suffix, such as "<class
         * name>.id"; only the "origin" key is a plain literal, and trackSubpage reads it under
         * that same literal.
         */
        private val CLASS = CommunityDetailsFragment::class.java.name
        private val ARG_COMMUNITY_ID = "$CLASS.id"
        private val ARG_COMMUNITY_NAME = "$CLASS.name"
        private val ARG_PARENT_NAME = "$CLASS.parentName"
        private val ARG_IMG_URL = "$CLASS.imgUrl"

        /**
         * Only strings go into the arguments, so these are what remain after the fragment is
         * re-created. updateHeader shows name, parent name and image URL from here while no
         * community is loaded. A null communityId leaves onViewCreated with no id, so no loads
         * start.
         */
        fun newInstance(communityId: String?, communityName: String? = null, parentName: String? = null, imgUrl: String? = null, origin: String? = null): CommunityDetailsFragment {
            val fragment = CommunityDetailsFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_COMMUNITY_ID, communityId)
                putString(ARG_COMMUNITY_NAME, communityName)
                putString(ARG_PARENT_NAME, parentName)
                putString(ARG_IMG_URL, imgUrl)
                putString("origin", origin)
            }
            return fragment
        }
        
        /**
         * mInitCommunity is assigned after construction and never written to the Bundle, so it is
         * gone if the system re-creates the fragment; then only the argument strings remain.
         */
        fun newInstance(community: Toplink.Community, origin: String? = null): CommunityDetailsFragment {
            val fragment = newInstance(community.id, community.name, community.parent?.name, community.image_url, origin)
            fragment.mInitCommunity = community
            return fragment
        }
    }

    /**
     * Fallback community used until the first observed update clears it.
     */
    private var mInitCommunity: Toplink.Community? = null;

    /**
     * Listener currently attached to the pager, kept so setupTabs can detach it before attaching a
     * new one.
     */
    private var mPageListener: OnPageSelectedListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViewModel()

        val vm = ViewModelProvider(this).get(CommunityDetailsViewModel::class.java)
        // The view model's copy comes first because it outlives configuration changes;
        // mInitCommunity only fills the gap before the first load.
        val community = vm.community ?: mInitCommunity
        // With the id-only newInstance and nothing loaded yet, the id comes from the arguments.
        val communityId = community?.id ?: arguments?.getString(ARG_COMMUNITY_ID)
        if (communityId != null) {
            vm.setInitialFollowingValueFromCache(communityId)
            vm.loadIsFollowing(communityId)
            vm.loadCommunityDetails(communityId)
            // Permissions are requested unless the community is known to be a group. The project
            // flag is true only when the type is already known, so with an unknown type the
            // request goes out as false; initViewModel repeats it with true once the loaded
            // community turns out to be a project.
            if (community == null || !community.isGroup) {
                vm.getPermissionsAllowedForLibraryAndGroupsAndFeed(communityId,
                        community != null && community.isProject)
            }
        }
        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        LayoutInflater.from(context).inflate(R.layout.search_button_details_header, toolbar)
        toolbar?.findViewById<View>(R.id.search_button)?.setOnClickListener {
            // communityId and community are captured now, so if the community was still unknown
            // here, the search screen gets a null name even after it loads.
            checkUserPermissionAndAccessFeature(activity, "search:access", "Search") {
                (activity as MainActivity?)?.showDetail(CommunityDetailsSearchFragment.newInstance(
                        "communities",
                        communityId,
                        community?.name,
                        null,
                        true,
                        community?.mixpanelType),
                        false)

            }
        }
        // Draws whatever is known now, before any load returns.
        updateUI()
    }

    private fun initViewModel() {
        val vm = ViewModelProvider(this).get(CommunityDetailsViewModel::class.java)
        // Both callbacks redraw the UI; only the first drops mInitCommunity and re-requests
        // permissions.
        vm.observeCommunity(viewLifecycleOwner, {
            // From here on the fallback (vm.community ?: mInitCommunity) can only yield the loaded
            // community.
            mInitCommunity = null
            // The first permissions request may have been sent before the type was known.
            vm.community?.let { c ->
                if (!c.isGroup && c.isProject) {
                    c.id?.let { vm.getPermissionsAllowedForLibraryAndGroupsAndFeed(it, true) }
                }
            }
            updateUI()
        }, {
            updateUI()
        })
        // Following state only affects the menu, so both callbacks rebuild it, which reruns
        // onPrepareOptionsMenu.
        vm.observeIsFollowing(viewLifecycleOwner, {
            activity?.invalidateOptionsMenu()
        }, {
            activity?.invalidateOptionsMenu()
        })
        // Tabs depend on the permission flags, so they are rebuilt once those arrive.
        vm.observeLibraryOrGroupsPermissionsAllowed(viewLifecycleOwner, {
            setupTabs(vm.community ?: mInitCommunity)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val vm = ViewModelProvider(this).get(CommunityDetailsViewModel::class.java)
        // The menu must contain both menu_member_info and menu_follow, since findItem results are
        // used without null checks.
        menu.findItem(R.id.menu_member_info).setOnMenuItemClickListener {
            // The community is read at click time, so the dialog reflects the latest load.
            val community = vm.community
            context?.let { context ->
                Dialog(context).apply {
                    setContentView(R.layout.community_member_info)
                    window?.attributes?.windowAnimations =
                            R.style.DialogAnimation
                    window?.attributes?.gravity = Gravity.BOTTOM
                    findViewById<TextView>(R.id.title).text = community?.name
                    findViewById<TextView>(R.id.info).setText(if (community?.is_manager == true) R.string.you_are_a_manager else R.string.you_are_a_member)
                    show()
                }
            }
            true
        }

        // A click requests the opposite of vm.isFollowing. The spinner colour follows the current
        // state: transparent white while following, transparent black otherwise.
        val menuFollow = menu.findItem(R.id.menu_follow)
        menuFollow.actionView?.setOnClickListener { view ->
            val community = vm.community
            if (community != null) {
                if (view is LoadingCircularButton) {
                    view.showLoading(-1, resources.getColor(
                            if (vm.isFollowing) R.color.transparent_white else R.color.transparent_black
                    ))
                    // Only the request is sent here; the answer arrives through
                    // observeIsFollowing, which invalidates the menu so onPrepareOptionsMenu
                    // resets the button background.
                    community.id?.let { vm.follow(it, !vm.isFollowing, community.isGroup) }
                }
            }
        }
    }

    /**
     * Member: info only. Non-member with an open feed or a public group: follow only, showing a
     * check mark when already followed. Otherwise, or with nothing loaded, both are hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val vm = ViewModelProvider(this).get(CommunityDetailsViewModel::class.java)
        val memberInfo = menu.findItem(R.id.menu_member_info)
        val follow = menu.findItem(R.id.menu_follow)
        val community = vm.community
        when {
            community == null -> {
                memberInfo.isVisible = false
                follow.isVisible = false
            }
            else -> {
                // Membership comes from the Toplink.Communities lookup by id, not from
                // vm.community; if it returns null, the user counts as a non-member.
                val freshCommunity = Toplink.Communities.get(community.id)
                when {
                    freshCommunity?.isMember == true -> {
                        memberInfo.isVisible = true
                        follow.isVisible = false
                    }
                    // && binds tighter than ||, so this reads open_feed || (isGroup && isPublic).
                    community.open_feed || community.isGroup && community.isPublic -> {
                        memberInfo.isVisible = false
                        follow.isVisible = true
                        val followActionView = follow.actionView
                        if (followActionView is LoadingCircularButton) {
                            followActionView.setBackgroundResource(
                                    if (vm.isFollowing) R.drawable.rounded_shape_blue_check_mark else R.drawable.rounded_shape_add
                            )
                        }
                    }
                    else -> {
                        memberInfo.isVisible = false
                        follow.isVisible = false
                    }
                }
            }
        }
    }

    /**
     * Uses the loaded community's fields, otherwise the argument strings, otherwise nulls.
     * Subtitle 2 is set only when a community is known.
     */
    private fun updateHeader(community: Toplink.Community?) {
        val title: String?
        val subTitle: String?
        val imgUrl: String?
        if (community != null) {
            title = community.name
            subTitle = community.parent?.name
            imgUrl = community.image_url
            // Example: a project with 12 members and an open feed gives community_label filled
            // with the initiative string and 12, then a middle dot and the open_feed string.
            setSubtitle2(when {
                community.isProject -> {
                    getString(R.string.community_label, getString(R.string.initiative), community.number_of_members) +
                            if (community.open_feed) " \u0387 ${getString(R.string.open_feed)}" else ""
                }
                community.isGroup -> {
                    // A group with no labels gets an empty label text.
                    val firstLabel = community.labels?.getOrNull(0) ?: ""
                    getString(R.string.community_label, firstLabel, community.number_of_members) +
                            if (community.isPublic) " \u0387 ${getString(R.string.open)}" else ""
                }
                else -> {
                    getString(R.string.community_label, getString(R.string.community), community.number_of_members) +
                            if (community.open_feed) " \u0387 ${getString(R.string.open_feed)}" else ""
                }
            })
        } else if (arguments != null) {
            title = arguments?.getString(ARG_COMMUNITY_NAME)
            subTitle = arguments?.getString(ARG_PARENT_NAME)
            imgUrl = arguments?.getString(ARG_IMG_URL)
        } else {
            title = null
            subTitle = null
            imgUrl = null
        }
        view?.findViewById<AppCompatImageView>(R.id.cover)?.let {
            ImageUtils.loadImage(it, imgUrl, R.drawable.details_cover_placeholder)
        }
        setTitle(title)
        // A null subtitle leaves the previous subtitle 1 in place instead of clearing it.
        if (subTitle != null) {
            setSubtitle1(subTitle)
        }
    }

    /**
     * Pages in order: Feed, Groups (optional), About, Library (optional), Calendar (optional).
     */
    private fun setupTabs(community: Toplink.Community?) {
        // A null community leaves the current tabs untouched.
        if (community == null) return

        val viewPager = viewPager;

        val vm = ViewModelProvider(this).get(CommunityDetailsViewModel::class.java);

        val pages = ArrayList<DetailsPage>()

        // The Groups tab reuses this same Bundle object, so the Feed and Groups pages both carry
        // the feed and group keys.
        val bundle = Bundle()
        bundle.putString(BaseNewsfeedFragment.ARG_OBJECT_ID, community.id)

        bundle.putString(CommunityNewsfeedFragment.ARG_COMMUNITY_ID, community.id)
        val showFeed: Boolean
        if (community.isGroup) {
            // Groups show the feed to members, managers, any open feed, privacy "public", or
            // anyone for whom canPost() is true.
            showFeed = (community.isMember || community.is_manager || community.open_feed || community.privacy == "public" || community.canPost())
        } else {
            // Communities and projects rely on the loaded feed permission; before it loads this is
            // false.
            showFeed = (vm.feedPermission?.create ?: false)
        }
        bundle.putBoolean(BaseNewsfeedFragment.NewsfeedAdapter.ARG_SHOW_FEED, showFeed)
        bundle.putBoolean(CommunityNewsfeedFragment.ARG_COMPOSER_ALLOWED_FEED, showFeed)
        // feed type: 2 for projects, 1 for communities
        bundle.putInt(CommunityNewsfeedFragment.ARG_TYPE, if (community.isProject) NewsfeedViewModel.TYPE_PROJECT else NewsfeedViewModel.TYPE_COMMUNITY)
        bundle.putString(BaseNewsfeedFragment.ARG_POST_OBJECT_ID, community.id)
        bundle.putString(BaseNewsfeedFragment.ARG_POST_OBJECT_TYPE, "community")
        bundle.putString(BaseNewsfeedFragment.ARG_POST_OBJECT_NAME, community.name)
        pages.add(DetailsPage(CommunityNewsfeedFragment::class.java, bundle, getString(R.string.feed)))

        // The Groups tab appears only outside groups and only when permitted.
        if (vm.isGroupsAllowed && !community.isGroup){
            bundle.putString(CommunityGroupsFragment.ARG_COMMUNITY_ID, community.id)
            bundle.putBoolean(CommunityGroupsFragment.ARG_IS_PROJECT, community.isProject)
            pages.add(DetailsPage(CommunityGroupsFragment::class.java, bundle, getString(R.string.groups)))
        }

        val aboutBundle = Bundle()
        aboutBundle.putString(CommunityAboutFragment.ARG_COMMUNITY_ID, community.id)
        aboutBundle.putString(CommunityAboutFragment.ARG_MIXPANNEL_TYPE, community.mixpanelType)
        pages.add(DetailsPage(CommunityAboutFragment::class.java, aboutBundle, getString(R.string.about)))

        if (vm.isLibraryAllowed && !community.isGroup) {
            val libraryBundle = Bundle()
            libraryBundle.putString(CommunityLibraryFragment.ARG_COMMUNITY_ID, community.id)
            pages.add(DetailsPage(CommunityLibraryFragment::class.java, libraryBundle, getString(R.string.library)))
        }

        // Unlike Groups and Library, Calendar is not limited to non-groups.
        if (vm.isCalendarAllowed) {
            val calendarBundle = Bundle()
            calendarBundle.putString(CommunityCalendarFragment.ARG_COMMUNITY_ID, community.id)
            pages.add(DetailsPage(CommunityCalendarFragment::class.java, calendarBundle, getString(R.string.calendar)))
        }

        // Each call replaces the whole page list. Only the first setup jumps to the first page
        // (Feed) without animation; later calls keep the pager on its current position. The old
        // listener is removed first so that the page list change is not tracked again.
        val adapter = viewPager?.adapter as BaseDetailsFragment.ScreenSlidePagerAdapter?
        val firstSetup = adapter?.count == 0
        mPageListener?.let { viewPager?.removeOnPageChangeListener(it) }
        adapter?.setPages(pages)
        if (firstSetup) viewPager?.setCurrentItem(0, false)
        val listener = object : OnPageSelectedListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // An offset of 0 means the pager has settled on this position, so tracking fires
                // for settled pages and not during drags.
                if (positionOffset == 0f) {
                    trackSubpage(position)
                }
            }

            // Left empty so that selection itself is not tracked in addition to the settled
            // scroll.
            override fun onPageSelected(position: Int) {}
        }
        viewPager?.addOnPageChangeListener(listener)
        mPageListener = listener
        // The initial page produces no scroll callback, so it is tracked directly, once.
        if (firstSetup && viewPager?.currentItem == 0) {
            trackSubpage(0)
        }
    }

    /**
     * Maps the tab's localized title back to a fixed English subpage name. The Calendar title has
     * no mapping, so that tab is never tracked.
     */
    private fun trackSubpage(position: Int) {
        val vm = ViewModelProvider(this).get(CommunityDetailsViewModel::class.java)
        val community = vm.community ?: mInitCommunity
        if (community == null) return
        // The pager is looked up by id from the fragment's view, so this does nothing once the
        // view is gone.
        val viewPager = view?.findViewById<ViewPager>(R.id.view_pager)
        val title = viewPager?.adapter?.getPageTitle(position)
        val page = if (community.isGroup) "Group" else "Community"
        val subpage = when {
            TextUtils.equals(title, getString(R.string.feed)) -> "Feed"
            TextUtils.equals(title, getString(R.string.about)) -> "About"
            TextUtils.equals(title, getString(R.string.groups)) -> "Groups"
            TextUtils.equals(title, getString(R.string.library)) -> "Library"
            else -> null
        }
        if (subpage != null) {
            // Origin is the plain "origin" argument from newInstance; it is null when none was
            // given.
            val origin = arguments?.getString("origin")
            Tracker.track(context, "Browse page",
                    "page", page,
                    "subpage", subpage,
                    "entityId", community.id,
                    "entityType", community.mixpanelType,
                    "entityName", community.name,
                    "origin", origin
                    )
        }
    }

    /**
     * The header, tabs and menu are refreshed together so that all three reflect the same
     * community snapshot.
     */
    private fun updateUI() {
        val vm = ViewModelProvider(this).get(CommunityDetailsViewModel::class.java)
        val community = vm.community ?: mInitCommunity
        updateHeader(community)
        setupTabs(community)
        activity?.invalidateOptionsMenu()
    }
}
