/*
 * Hosts the Toplink mode: a bottom navigation bar swaps one root fragment at a time into the
 * container, and the People, Discover and Messages tabs first pass a permission check. onCreate
 * runs a fixed sequence. It loads the user photo into the More tab icon and opens the newsfeed
 * when the container is empty. It then follows one navigation extra from the launching intent and
 * observes the badge count. It installs the tab listener and the keyboard listener, then shows
 * either the pending Forum Live page or a new-meeting prompt. navigateTo clears the back stack and
 * hands off to showFragment, while onBackPressed lets some fragments intercept back.
 */
package com.galnotro.maa.ui

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import coil.imageLoader
import coil.request.ImageRequest
import coil.target.Target
import coil.transform.CircleCropTransformation
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.MainActivityViewModel
import com.galnotro.maa.data.User
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.sendbird.groupchannel.GroupChannelTabFragment
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment
import com.galnotro.maa.ui.fragments.events.ToplinkMoreFragment
import com.galnotro.maa.ui.fragments.toplink.AffiliatedEventDetailsFragment
import com.galnotro.maa.ui.fragments.toplink.DiscoverFragment
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment
import com.galnotro.maa.ui.fragments.toplink.NewsfeedFragment
import com.galnotro.maa.ui.fragments.toplink.PeopleTabFragment
import com.galnotro.maa.ui.fragments.toplink.ProjectRequestToEngageFragment
import com.galnotro.maa.ui.fragments.toplink.ToplinkComposer
import com.galnotro.maa.ui.fragments.toplink.ValuesVerticalFiltersListFragment

class ToplinkActivity : MainActivity() {

    /**
     * Index of the tab reselected after a denied access check. The item listener records the
     * checked tab before each change.
     */
    private var alreadySelectedItemUsedIfAccessNotGranted = 0

    /**
     * Scans the menu and returns the position of the first checked item, or 0 when there is no
     * navigation view or nothing is checked; for example, with the third tab checked it returns 2.
     */
    private fun checkedItemIndex(): Int {
        val menu = bottomNavigation?.menu ?: return 0
        for (i in 0 until menu.size()) {
            if (menu.getItem(i).isChecked) return i
        }
        return 0
    }

    /**
     * Runs at construction, before onCreate, so App.started is already false when the activity
     * starts its lifecycle.
     */
    init {
        App.started = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Empties the bundle after super has written into it, so a recreated activity gets nothing
        // back from it and the fragment check in onCreate sees an empty container again.
        outState.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Marks the app as being in Toplink mode before the layout is inflated.
        App.instance.isInToplinkMode = true
        setContentView(R.layout.toplink)
        bottomNavigation = this.findViewById(R.id.bottom_navigation)

        // Keep the original icon colors
        bottomNavigation?.itemIconTintList = null
        val itemMore = bottomNavigation?.menu?.findItem(R.id.action_more)
        // Coil request that circle-crops the current user's photo and writes each stage to the
        // More item: the placeholder while loading, the photo on success, and the same profile
        // thumbnail on error.
        this.applicationContext.imageLoader.enqueue(ImageRequest.Builder(this)
                .data(User.current?.photoUrl)
                .placeholder(R.drawable.profile_thumbnail)
                .error(R.drawable.profile_thumbnail)
                .transformations(CircleCropTransformation())
                .target(object : Target {
                    override fun onStart(placeholder: Drawable?) { itemMore?.icon = placeholder }
                    override fun onSuccess(result: Drawable) { itemMore?.icon = result }
                    override fun onError(error: Drawable?) { itemMore?.icon = error }
                })
                .build())

        // Only when the container holds no fragment: opens the newsfeed and tracks Home.
        if (supportFragmentManager.findFragmentById(R.id.toplink_container) == null) {
            Tracker.track(true, "Browse page", "page", "Home")
            navigateTo(NewsfeedFragment::class.java, null, LIST_TAG)
        }
        // Events navigation
        intent.extras?.let {
            // The else-if chain means only the first matching extra is handled. Each branch
            // removes its key so that later reads of this intent in the activity no longer see it.
            if (it.containsKey(GO_TO_SESSION_ID)) { // Open a session detail
                intent.extras?.getString(GO_TO_SESSION_ID)?.let {
                    showDetail(SessionDetailFragment.newInstance(it), false)
                }
                intent.removeExtra(GO_TO_SESSION_ID)
            } else if (it.containsKey(AffiliatedEventDetailsFragment.ARG_AFFILIATED_EVENT_ID)) { // Open an affiliated event in Discover
                // Passes the whole extras bundle as the Discover arguments, so the affiliated
                // event id reaches DiscoverFragment.
                navigateToDiscoverAndSelectTab(it)
                intent.removeExtra(AffiliatedEventDetailsFragment.ARG_AFFILIATED_EVENT_ID)
                intent.removeExtra(AffiliatedEventDetailsFragment.ARG_AFFILIATED_EVENT_ID)
            } else if (it.containsKey(EVENT_TOO_OLD)) { // Try to go to a too old event
                intent.removeExtra(EVENT_TOO_OLD)
                EventTooOldDialogFragment().show(this.supportFragmentManager, null)
            } else if (it.containsKey(GO_TO_MESSAGES) && SendbirdMessagesService.isMessagingEnabled()) {
                // Open a group channel (message)
                val groupChannelUrl = it.getString(GO_TO_MESSAGES)
                intent.removeExtra(GO_TO_MESSAGES)
                // The tab listener is installed further down, so setting selectedItemId here only
                // highlights Messages. The navigation itself comes from the explicit navigateTo
                // call, which is the one that carries the channel URL.
                if (groupChannelUrl != null) {
                    bottomNavigation?.selectedItemId = R.id.action_messages
                    val args = Bundle()
                    args.putString(GO_TO_MESSAGES, groupChannelUrl)
                    navigateTo(GroupChannelTabFragment::class.java, args, LIST_TAG)
                }
            } else if (it.containsKey(ARG_REGULAR_PUSH_NOTIFICATIONS)) {
                // Regular push notification: show the notifications
                intent.removeExtra(ARG_REGULAR_PUSH_NOTIFICATIONS)
                navigateToNotificationsFragment()
            }
        }

        // Messages / notifications tab bar badge
        val mainViewModel = ViewModelProvider(this).get(MainActivityViewModel::class.java)
        // Observed with this activity as lifecycle owner. The badge is updated only while
        // messaging is enabled and the value is not null; other values are ignored.
        mainViewModel.notificationsTabBarBadgeValue.observe(this) { badgeValue ->
            if (SendbirdMessagesService.isMessagingEnabled() && badgeValue != null) {
                updateNotificationsTabBadge(badgeValue)
            }
        }

        // Records the currently checked tab before switching. The listener always returns true, so
        // a tapped tab becomes selected even when access is later refused.
        bottomNavigation?.setOnNavigationItemSelectedListener { item: MenuItem ->
            alreadySelectedItemUsedIfAccessNotGranted = checkedItemIndex()
            when (item.itemId) {
                R.id.action_feed -> {
                    Tracker.track(true, "Browse page", "page", "Home")
                    navigateTo(NewsfeedFragment::class.java, null, LIST_TAG)
                }
                R.id.action_people -> {
                    // Check if user has permission to access, otherwise display appropriate dialog
                    checkUserPermissionAndAccessFeature(this,
                            "people:access",
                            "Network", {
                        Tracker.track(true, "Browse page", "page", "People")
                        navigateTo(PeopleTabFragment::class.java,null, LIST_TAG)
                    }, {
                        // Restoring the previous tab is delayed by 500 ms on the main thread, so
                        // it happens after the refused tap has already been applied as selected.
                        // It then re-checks the item at the recorded position.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            bottomNavigation?.selectedItemId = alreadySelectedItemUsedIfAccessNotGranted
                            val bottomNavigationMenuItemView = bottomNavigation?.menu?.getItem(alreadySelectedItemUsedIfAccessNotGranted)
                            bottomNavigationMenuItemView?.isChecked = true
                        }, 500) // 500ms delay to display an alert and keep the tabbar selected
                    })
                }
                R.id.action_discover -> {
                    // Check if user has permission to access, otherwise display appropriate dialog
                    checkUserPermissionAndAccessFeature(this,
                            "discover:access",
                            "Discover", {
                        Tracker.track(true, "Browse page", "page", "Discovery")
                        navigateTo(DiscoverFragment::class.java,null, LIST_TAG)
                    }, {
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            bottomNavigation?.selectedItemId = alreadySelectedItemUsedIfAccessNotGranted
                            val bottomNavigationMenuItemView = bottomNavigation?.menu?.getItem(alreadySelectedItemUsedIfAccessNotGranted)
                            bottomNavigationMenuItemView?.isChecked = true
                        }, 500) // 500ms delay to display an alert and keep the tabbar selected
                    })
                }
                R.id.action_messages -> {
                    // Check if user has permission to access, otherwise display appropriate dialog
                    checkUserPermissionAndAccessFeature(this,
                            "messaging:access",
                            "Messages", {
                        Tracker.track(true, "Browse page", "page", "Messages")
                        navigateTo(GroupChannelTabFragment::class.java,null, LIST_TAG)
                    }, {
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            bottomNavigation?.selectedItemId = alreadySelectedItemUsedIfAccessNotGranted
                            val bottomNavigationMenuItemView = bottomNavigation?.menu?.getItem(alreadySelectedItemUsedIfAccessNotGranted)
                            bottomNavigationMenuItemView?.isChecked = true
                        }, 500) // 500ms delay to display an alert and keep the tabbar selected
                    })
                }
                R.id.action_more -> {
                    Tracker.track(true, "Browse page", "page", "More")
                    navigateTo(ToplinkMoreFragment::class.java, null, LIST_TAG)
                }
            }
            true
        }

        // Hide the bottom navigation while the keyboard is shown, i.e. when the visible frame
        // is more than 15% shorter than the root view
        val contentView = findViewById<View>(R.id.toplink_content_view)
        // Runs on every layout pass. For example, with a 2000 px root and a visible frame ending
        // at 1200, the difference is 800, which is above 300, so the bar is hidden; with a frame
        // ending at 1950 the difference is 50, so the bar stays visible.
        contentView?.viewTreeObserver?.addOnGlobalLayoutListener {
            val r = Rect()
            contentView.getWindowVisibleDisplayFrame(r)
            val screenHeight = contentView.rootView.height
            val keypadHeight = screenHeight - r.bottom

            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                // keyboard is opened
                bottomNavigation?.visibility = View.GONE
            } else {
                bottomNavigation?.visibility = View.VISIBLE
            }
        }

        // Pending navigation to the Forum Live page
        if (goToFOrumLive) {
            goToFOrumLive = false
            EventDetailsFragment.goToForumLive(this)
        } else {
            // Navigation for a new meeting available
            viewModel?.getMyEvent(this, { session ->
                NewUpcomingOnlineMeetingDialogFragment.newInstance(session!!).show(supportFragmentManager, null)
            }, { event ->
                NewEventAvailableAndStartingSoonDialogFragment.newInstance(event!!).show(supportFragmentManager, null)
            })
        }
    }

    /**
     * Public entry for opening People from other code. On success it checks the menu item directly
     * instead of setting selectedItemId, so the tab listener does not run a second navigation.
     */
    fun navigateToPeopleFragmentAndSelectTab() {
        // Check if user has permission to access, otherwise display appropriate dialog
        checkUserPermissionAndAccessFeature(this,
                "people:access",
                "Network", {
            Tracker.track(true, "Browse page", "page", "People")
            bottomNavigation?.menu?.findItem(R.id.action_people)?.isChecked = true
            navigateTo(PeopleTabFragment::class.java,null, LIST_TAG)
        }, {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                bottomNavigation?.selectedItemId = alreadySelectedItemUsedIfAccessNotGranted
            }, 500) // 500ms delay to display an alert and keep the tabbar selected
        })
    }

    /**
     * Called from onCreate for affiliated event extras. On success it selects the Discover tab and
     * forwards the incoming extras as fragment arguments.
     */
    private fun navigateToDiscoverAndSelectTab(args: Bundle) {
        // Check if user has permission to access, otherwise display appropriate dialog
        checkUserPermissionAndAccessFeature(this,
                "discover:access",
                "Discover", {
            bottomNavigation?.selectedItemId = R.id.action_discover
            navigateTo(DiscoverFragment::class.java,args, LIST_TAG)
        }, {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                bottomNavigation?.selectedItemId = alreadySelectedItemUsedIfAccessNotGranted
            }, 500) // 500ms delay to display an alert and keep the tabbar selected
        })
    }

    // To be able to navigate from the fragment
    fun navigateTo(fragmentClass: Class<out Fragment>, args:Bundle?, tag: String?) {
        // Pops every back stack entry and then shows the new fragment without adding it to the
        // stack, so each tab root starts with an empty history. With a null tag only the stack is
        // cleared. newInstance needs a public no-argument constructor; any failure is caught and
        // logged.
        try {
            val fragmentManager = this.supportFragmentManager
            val backStackCount = fragmentManager.backStackEntryCount
            for (i in 0 until backStackCount) {
                fragmentManager.popBackStack()
            }

            if (tag != null) {
                val fragmentToDisplay = fragmentClass.newInstance()
                fragmentToDisplay.arguments = args
                showFragment(fragmentToDisplay, tag, false)
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }

    }

    public override fun showFragment(fragment: Fragment, tag: String, addToBackStack: Boolean) {
        // Hides the keyboard before the container content changes.
        hideKeyboard()

        try {
            val fragmentTransaction = this.supportFragmentManager.beginTransaction()
            // replace removes whatever fragment the container holds and registers the new one
            // under the given tag.
            fragmentTransaction.replace(R.id.toplink_container, fragment, tag)
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag)
            }
            // A plain commit throws IllegalStateException after the activity state has been saved;
            // that case ends in the catch below and the fragment is not shown.
            fragmentTransaction.commit()
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * Back press is passed to the fragment currently in the container.
     */
    override fun onBackPressed() {
        val currentFragment = this.supportFragmentManager.findFragmentById(R.id.toplink_container)
        // The composer leaves only when nothing has been modified; otherwise it shows its own
        // draft dialog.
        if (currentFragment is ToplinkComposer) { // Display an alert dialog to save the draft
            val composerFragment: ToplinkComposer = currentFragment
            if (composerFragment.isSomethingModified()) {
                composerFragment.displayAlertToDeleteDraftOrContinuePosting()
            } else {
                super.onBackPressed()
            }
        } else if (currentFragment is ProjectRequestToEngageFragment) {
            // Caches the partly filled data before the normal back handling removes the fragment.
            currentFragment.saveFilledAndNotCompletedDataToCache()
            super.onBackPressed()
        } else if (currentFragment is ValuesVerticalFiltersListFragment) {
            // super is not called here, so the fragment alone decides whether and how to go back.
            currentFragment.navigateBackWithSelectedValueOrNot()
        } else {
            super.onBackPressed()
        }
    }

    companion object {

        /**
         * Prefixing keys with the class name keeps them distinct from extras used by other
         * classes; EVENT_TOO_OLD is only checked for presence.
         */
        private val CLASS = ToplinkActivity::class.java.name
        val EVENT_TOO_OLD = "$CLASS.eventTooOld"
        val COMPOSER_TAG = "$CLASS.composer"

        /**
         * Read and reset in onCreate, so it affects only the next ToplinkActivity that is created.
         */
        var goToFOrumLive = false
    }
}
