/*
 * Hosts the messages screen: a toolbar with an optional search button, plus two child channel-list
 * fragments, primary and all, in separate containers with only one visible at a time. The chosen
 * tab index lives in a fragment-scoped view model, so it outlives configuration changes, and
 * writing it rebuilds the options menu. onViewCreated sets up the toolbar, then
 * setupSegmentedControl installs both lists from this fragment's arguments and picks the visible
 * container. When the new-channel request returns a channel URL, a chat screen opens for it
 * through the host activity.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.toplink.SearchFeedFragment
import info.hoang8f.android.segmented.SegmentedGroup

class GroupChannelTabFragment : Fragment() {

    /**
     * Backed by GroupChannelTabViewModel instead of a field; its LiveData starts with no value, so
     * reads return 0, the primary index, until something is written.
     */
    private var selectedIndex: Int
        get() = ViewModelProvider(this).get(GroupChannelTabViewModel::class.java).ldSelectedIndex.value?: 0
        set(index) {
            ViewModelProvider(this).get(GroupChannelTabViewModel::class.java).ldSelectedIndex.value = index
            // Writing the index asks the activity to rebuild its options menu, so menu items can
            // follow the current tab.
            activity?.invalidateOptionsMenu()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.group_channel_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Options menu callbacks reach this fragment only once this is set; the toolbar becomes
        // the action bar further down.
        setHasOptionsMenu(true)
        (activity as MainActivity?)?.showNotificationMenuItem(R.color.white)
        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        toolbar?.visibility = View.VISIBLE

        val toolbarTitleLayout = toolbar.findViewById<RelativeLayout>(R.id.container_for_toolbar)
        val inflater = LayoutInflater.from(context)
        // Inflating with the container as root attaches the search button inside the toolbar,
        // which is why the lookup below finds it through the fragment's view.
        inflater.inflate(R.layout.search_button, toolbarTitleLayout)
        val searchButton = view.findViewById<View>(R.id.search_button)
        // The search button shows only in toplink mode; tapping it runs the search permission
        // check and, if that passes, opens a search feed as a detail screen.
        if (App.instance.isInToplinkMode ) {
            searchButton.visibility = View.VISIBLE
            searchButton?.setOnClickListener {
                checkUserPermissionAndAccessFeature(activity, "search:access", "Search") {
                    val newFragment = SearchFeedFragment.newInstance(null, null, null, "Home", true)
                    (activity as MainActivity?)?.showDetail(newFragment, false)
                }
            }
        } else {
            searchButton.visibility = View.GONE
        }

        val toolbarTitleTextView = view.findViewById<TextView>(R.id.toolbar_title_textview)
        toolbarTitleTextView?.text = getString(R.string.messages)


        val activity = activity as AppCompatActivity
        // Installing the toolbar as the support action bar lets the options menu appear in it.
        activity.setSupportActionBar(toolbar)

        setupSegmentedControl()
    }

    private fun setupSegmentedControl() {

        // Primary tab fragment
        val fragmentPrimary = GroupChannelListFragmentPrimary.newInstance(arguments)
        // Both lists are replaced on every view creation and get this fragment's own arguments;
        // replace, unlike add, clears whatever fragment already sits in that container.
        childFragmentManager.beginTransaction()
                .replace(R.id.inbox_primary_fragment, fragmentPrimary, null)
                .commit()


        // All tab fragment
        val fragmentAll = GroupChannelListFragmentAll.newInstance(arguments)
        childFragmentManager.beginTransaction()
                .replace(R.id.inbox_all_fragment, fragmentAll, null)
                .commit()


        val segmentedControlGroupChannelTab = view?.findViewById<SegmentedGroup>(R.id.segmented_control_group_channel_tab)
        segmentedControlGroupChannelTab?.setTintColor(Color.WHITE, R.color.colorAccent)
        segmentedControlGroupChannelTab?.visibility = View.GONE

        val inboxPrimaryButton = view?.findViewById<RadioButton>(R.id.test_segmented_button_inbox_primary)
        val inboxAllButton = view?.findViewById<RadioButton>(R.id.test_segmented_button_inbox_all)

        val inboxPrimaryContainer = view?.findViewById<FrameLayout>(R.id.container_inbox_primary)
        val inboxAllContainer = view?.findViewById<FrameLayout>(R.id.container_inbox_all)

        // The index is written as primary before it is read, so each setup checks the primary
        // button and hides the all container.
        selectedIndex = SELECTED_INDEX_PRIMARY
        if (selectedIndex == SELECTED_INDEX_PRIMARY) {
            inboxPrimaryButton?.isChecked = true
            inboxPrimaryContainer?.visibility = View.VISIBLE
            inboxAllContainer?.visibility = View.GONE
        } else {
            inboxAllButton?.isChecked = true
            inboxAllContainer?.visibility = View.VISIBLE
            inboxPrimaryContainer?.visibility = View.GONE
        }
    }

    private fun setSegmentedControlClickListeners() {
        try {
            val inboxPrimaryContainer = view?.findViewById<FrameLayout>(R.id.container_inbox_primary)
            val inboxAllContainer = view?.findViewById<FrameLayout>(R.id.container_inbox_all)


            if (inboxPrimaryContainer != null && inboxAllContainer != null) {
                val inboxPrimaryButton = view?.findViewById<RadioButton>(R.id.test_segmented_button_inbox_primary)
                val inboxAllButton = view?.findViewById<RadioButton>(R.id.test_segmented_button_inbox_all)

                inboxPrimaryButton?.setOnCheckedChangeListener { compoundButton, isChecked ->
                    if (isChecked) {
                        selectedIndex = SELECTED_INDEX_PRIMARY
                        inboxPrimaryContainer.visibility = View.VISIBLE
                        inboxAllContainer.visibility = View.GONE
                    }
                }

                inboxAllButton?.setOnCheckedChangeListener { compoundButton, isChecked ->
                    if (isChecked) {
                        selectedIndex = SELECTED_INDEX_ALL
                        inboxAllContainer.visibility = View.VISIBLE
                        inboxPrimaryContainer.visibility = View.GONE
                    }
                }
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the new-channel request is handled; any other result code is just logged, and an OK
        // result without the channel URL extra is ignored.
        if (requestCode == GroupChannelListFragment.INTENT_REQUEST_NEW_GROUP_CHANNEL) {
            if (resultCode == Activity.RESULT_OK) {
                val channelUrl = data?.getStringExtra("EXTRA_NEW_CHANNEL_URL")
                if (channelUrl != null) {
                    enterGroupChannel(channelUrl)
                }
            } else {
                Log.d("GrChLIST", "resultCode not STATUS_OK")
            }
        }
    }

    private fun enterGroupChannel(channelUrl: String) {
        // The chat fragment is told whether the host is a ToplinkActivity, then shown through
        // MainActivity's detail navigation.
        val isToplink = activity is ToplinkActivity
        val fragment = GroupChatFragment.newInstance(channelUrl, false, isToplink, null, null)
        (activity as MainActivity?)?.showDetail(fragment, false)
    }

    /**
     * Returns the first child fragment of this type, or null until setupSegmentedControl's commit
     * has run; commit is asynchronous, so it can still be null right after setup.
     */
    val primaryFragment: GroupChannelListFragmentPrimary?
        get() = childFragmentManager.fragments.find { it is GroupChannelListFragmentPrimary } as GroupChannelListFragmentPrimary?

    val allFragment: GroupChannelListFragmentAll?
        get() = childFragmentManager.fragments.find { it is GroupChannelListFragmentAll } as GroupChannelListFragmentAll?


    class GroupChannelTabViewModel: BaseLiveViewModel() {
        // Holds the selected tab index; created empty, so selectedIndex falls back to 0.
        val ldSelectedIndex = MutableLiveData<Int>()
    }

    companion object {
        private const val SELECTED_INDEX_PRIMARY = 0
        private const val SELECTED_INDEX_ALL = 1
        const val ARG_ALL_TAB_AS_DEFAULT = "argAllTabAsDefault"

        /**
         * Stores the given bundle, possibly null, as arguments, which setupSegmentedControl later
         * hands to both child lists.
         */
        @JvmStatic
        fun newInstance(arguments: Bundle?): GroupChannelTabFragment {
            val ret = GroupChannelTabFragment()
            ret.arguments = arguments
            return ret
        }
    }

}
