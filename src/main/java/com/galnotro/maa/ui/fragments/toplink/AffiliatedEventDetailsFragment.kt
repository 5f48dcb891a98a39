/*
 * Shows one affiliated event: a collapsing header with name, location, date and cover image, then
 * organisers, description, contact and platform sections, plus a bottom dialog to share or follow
 * the event. Header values live in the fragment arguments. They are filled first by newInstance
 * and later by the view model's event observer, which replaces the whole bundle and then redraws
 * every section. onActivityCreated fixes the order: the header layout is found, the header is
 * drawn, the view model is created and finally the load is started with the id from the arguments.
 * Following goes through the view model, and the progress bar shown on tap is hidden again
 * whenever the following state changes.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.skyhope.showmoretextview.SaveState
import com.skyhope.showmoretextview.ShowMoreTextView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.connection.ToplinkConnectionManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment
import com.galnotro.maa.ui.fragments.events.OrganizationDetailFragment
import com.galnotro.maa.ui.widgets.AffiliatedEventsCustomCollapsingToolbarLayout

import java.text.SimpleDateFormat
import kotlin.math.abs

class AffiliatedEventDetailsFragment : Fragment() {

    /**
     * Null until initViewModel runs in onActivityCreated, so every use goes through a safe call.
     */
    private var mViewModel: AffiliatedEventDetailsViewModel? = null
    /**
     * Kept only in memory, not in the arguments, so a fragment rebuilt by the system through its
     * empty constructor has none. initViewModel copies it only into a view model that has no
     * platform yet.
     */
    private var mPlatformForInit: Toplink.Platform? = null


    companion object {
        private val CLASS = AffiliatedEventDetailsFragment::class.java.name
        /**
         * The only public key. Both newInstance overloads store the id under it, and
         * onActivityCreated and onFavClick read it back.
         */
        val ARG_AFFILIATED_EVENT_ID = "$CLASS.id"
        private val ARG_EVENT_NAME = "$CLASS.name"
        private val ARG_IMG_URL = "$CLASS.imgUrl"
        private val ARG_LOCATION_TO_DISPLAY = "$CLASS.location"
        private val ARG_DATE_TO_DISPLAY = "$CLASS.date"

        /**
         * Fills every header argument from the event so the header can be drawn before the load
         * finishes. A null event leaves every key null except the date.
         */
        fun newInstance(event: Toplink.Event?, date: String?, platform: Toplink.Platform?): AffiliatedEventDetailsFragment =
                AffiliatedEventDetailsFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_AFFILIATED_EVENT_ID, event?.id)
                        putString(ARG_EVENT_NAME, event?.name)
                        putString(ARG_IMG_URL, event?.photoUrl())
                        putString(ARG_LOCATION_TO_DISPLAY, event?.locationToDisplayInAffiliated)
                        putString(ARG_DATE_TO_DISPLAY, date)
                    }
                    mPlatformForInit = platform
                }

        /**
         * Stores only the id, so the header stays blank until the event observer rewrites the
         * arguments.
         */
        fun newInstance(eventId: String?)
                : AffiliatedEventDetailsFragment = AffiliatedEventDetailsFragment().apply {
            arguments = Bundle().apply { putString(ARG_AFFILIATED_EVENT_ID, eventId) }
        }


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.affilitated_event_details, container, false)
    }

    private fun getSupportActionBar(): ActionBar? = (activity as AppCompatActivity?)?.supportActionBar

    /**
     * Each child fragment receives the same request and result codes, so a child must check the
     * request code itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        childFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must run before updateHeader, because the header setters go through
        // mCollapsingToolbarLayout, which is null until this call.
        setupCollapsingBar()
        updateHeader()
        initViewModel()
        // With no id in the arguments nothing is loaded, and only the header drawn from the
        // arguments is shown.
        arguments?.getString(ARG_AFFILIATED_EVENT_ID)?.let { eventId ->
            mViewModel?.loadEventDetails(eventId)
        }
        setHasOptionsMenu(true)
    }

    private var mCollapsingToolbarLayout: AffiliatedEventsCustomCollapsingToolbarLayout? = null

    private fun setupCollapsingBar() {
        mCollapsingToolbarLayout = view?.findViewById(R.id.collapsing_toolbar_layout)
        // Only under ToplinkActivity does the fragment's own toolbar become the action bar. Its
        // title is cleared because the collapsing layout draws the title itself.
        if (activity is ToplinkActivity) {
            val toolbar = view?.findViewById<Toolbar>(R.id.main_toolbar)
            (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
            getSupportActionBar()?.setDisplayShowTitleEnabled(false)
            getSupportActionBar()?.title = null
        }

        val heightForHideSubtitle = resources.getDimensionPixelSize(R.dimen.hide_affiliated_header_subtitle_offset)

        // Past this scroll offset only the title is shown in the collapsed header
        view?.findViewById<AppBarLayout>(R.id.app_bar_layout)?.apply {
            // The title is read from the arguments on every offset change, so it follows the
            // bundle replaced by the observer. Example: an offset of -300 with a threshold of 200
            // gives abs 300 > 200, so only the title is shown.
            this.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                val title = arguments?.getString(ARG_EVENT_NAME) ?: ""
                mCollapsingToolbarLayout?.showTitleOnly(abs(verticalOffset).toFloat() > heightForHideSubtitle, title)
                mCollapsingToolbarLayout?.updateLp()
            })
        }
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_affiliated_event, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The super call still runs and its result is returned, so the item is not reported as
            // consumed here.
            R.id.menu_more_affiliated -> showDialogToFollowOrShare()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a full-width dialog anchored to the bottom of the screen, with a share row and a
     * follow row. Nothing happens when the fragment has no context.
     */
    private fun showDialogToFollowOrShare() {
        context?.apply {
            val dialog = Dialog(this, R.style.Dialog_Affiliated_Events)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.popup_affiliated_actions_dialog)
            dialog.window?.apply {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                attributes.windowAnimations = R.style.DialogAnimation
                attributes.gravity = Gravity.BOTTOM
            }
            val shareView = dialog.findViewById<View>(R.id.share_affiliated_event)
            shareView.findViewById<ImageView>(R.id.image_icon).apply {
                setImageResource(R.drawable.icon_share_affiliated)
            }
            shareView.findViewById<TextView>(R.id.title).apply {
                setText(R.string.share)
            }
            shareView.setOnClickListener {
                val host = ToplinkConnectionManager.navigationHost
                val eventId = mViewModel?.event?.id
                val url = "https://$host/affiliated-events/$eventId/overview"
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                shareIntent.type = "text/plain"
                this@AffiliatedEventDetailsFragment.startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.share)))
                dialog.dismiss()
            }
            val favoriteView = dialog.findViewById<View>(R.id.favorites_affiliated).apply {
                val iconView = findViewById<ImageView>(R.id.image_icon)
                val titleView = findViewById<TextView>(R.id.title)
                // The label is chosen from the following state at the moment the dialog opens and
                // does not change while the dialog stays open.
                if (mViewModel?.isFollowing() == true) {
                    titleView.text = getString(R.string.unfollow)
                    iconView.setImageResource(R.drawable.icon_minus)
                } else {
                    titleView.text = getString(R.string.follow)
                    iconView.setImageResource(R.drawable.icon_favorites_affiliated)
                }
                setOnClickListener {
                    onFavClick()
                    dialog.dismiss()
                }
            }
            dialog.show()
        }
    }

    /**
     * Redraws every section from the view model's current event. It runs after a successful load
     * and also after an error.
     */
    private fun updateUI() {
        updateHeader()
        handleOrganisers()
        handleDescription()
        handleContacts()
        handlePlatform()
    }

    private fun handleDescription() {
        // Shared flag of the show-more library, set before the text is applied so the description
        // starts collapsed.
        SaveState.isCollapse = true
        view?.findViewById<ShowMoreTextView>(R.id.affiliated_description_tv)?.apply {
            // Descriptions longer than five lines are cut, with a "more" link in the main blue
            // colour.
            setShowingLine(5)
            addShowMoreText("more") //todo extract text to string res
            addShowLessText("less") //todo extract text to string res
            setShowMoreColor(resources.getColor(R.color.main_blue, context.theme))
            setShowLessTextColor(resources.getColor(R.color.main_blue, context.theme))
            setText(mViewModel?.event?.description)
        }
    }

    private fun handlePlatform() {
        val platformsContainer = view?.findViewById<View>(R.id.platforms_container)
        // A null platform hides the whole section. Otherwise a tap pops the activity's back stack
        // and returns to the previous screen.
        mViewModel?.platformForEvent?.apply {
            platformsContainer?.visibility = VISIBLE
            view?.findViewById<TextView>(R.id.platform_name)?.apply { text = mViewModel?.platformForEvent?.shortNameToDisplay } //todo research shortname or name to display
            platformsContainer?.setOnClickListener { activity?.supportFragmentManager?.popBackStack() }
        } ?: kotlin.run {
            platformsContainer?.visibility = GONE
        }
    }

    private fun handleOrganisers() {
        val recyclerView = view?.findViewById<RecyclerView?>(R.id.organisers_list)
        // The layout manager is set again on every redraw, replacing the one from the previous
        // call.
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.setHasFixedSize(true)
        // A null organiser list leaves the container's visibility unchanged, while an empty list
        // hides it.
        mViewModel?.event?.organisers?.let { organisersList ->
            val organisersContainer = view?.findViewById<View>(R.id.organisers_container)
            if (organisersList.isNotEmpty()) {
                organisersContainer?.visibility = VISIBLE
                recyclerView?.let { list ->
                    object : AffiliatedEventOrganisersAdapter(ArrayList(organisersList.toList())) {
                        override fun onOrganiserClick(organiser: Toplink.AffiliatedEvent.Organiser) {
                            (activity as MainActivity?)?.showDetail(OrganizationDetailFragment.newInstance(this@AffiliatedEventDetailsFragment.context, organiser.id, organiser.name), false)
                        }
                    }.let {
                        list.adapter = it
                    }
                }
            } else {
                organisersContainer?.visibility = GONE
            }
        }
    }

    private fun handleContacts() {
        val recyclerView = view?.findViewById<RecyclerView?>(R.id.contacts_list)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.setHasFixedSize(true)

        // The event has at most one contact, which is wrapped in a one-element list. If the
        // container view is missing, nothing in this method runs.
        view?.findViewById<View>(R.id.contacts_container)?.let { organisersContainer ->
            mViewModel?.event?.contact?.let { contact ->
                recyclerView?.let { list ->
                    object : AffiliatedEventContactsAdapter(arrayListOf(contact)) {
                        override fun onContactClick(organiser: Toplink.AffiliatedEvent.Contact) {
                            // The member detail opens only after the "people:access" permission
                            // check lets the user through. It uses the captured contact's id,
                            // which is the only item in the list.
                            activity.checkUserPermissionAndAccessFeature("people:access", "User") {
                                (activity as MainActivity?)?.showDetail(MemberDetailFragment.newInstance(contact.id), false)
                            }
                        }
                    }.let {
                        list.adapter = it
                    }
                }
                organisersContainer.visibility = VISIBLE
            } ?: kotlin.run {
                organisersContainer.visibility = GONE
            }
        }
    }

    /**
     * Only hides the progress bar. It runs after each header redraw and whenever the following
     * state is emitted.
     */
    private fun updateFollowButton() {
        view?.findViewById<View>(R.id.progressBarAffiliatedEvent)?.visibility = GONE
    }

    /**
     * Example: when not following, the tracker records created = true, the progress bar shows and
     * follow(id, true) is requested. The id!! requires an id in the arguments.
     */
    private fun onFavClick() {
        val id = arguments?.getString(ARG_AFFILIATED_EVENT_ID)
        val name = arguments?.getString(ARG_EVENT_NAME)
        val active = mViewModel?.isFollowing() ?: false

        val data = arrayOf<Any?>(
                "entityId", id,
                "entityName", name,
                "entityType", "Affiliated event",
                "created", !active
        )
        Tracker.track(
                context,
                "Follow",
                *data
        )

        view?.findViewById<View>(R.id.progressBarAffiliatedEvent)?.visibility = VISIBLE
        mViewModel?.follow(id!!, !(mViewModel?.isFollowing() ?: false))
    }

    /**
     * Reads everything from the arguments, so the same code draws the header before the load and
     * again after the observer rewrites the bundle.
     */
    private fun updateHeader() {
        val eventName = arguments?.getString(ARG_EVENT_NAME)
        val locationToDisplay = arguments?.getString(ARG_LOCATION_TO_DISPLAY)
        val dateToDisplay = arguments?.getString(ARG_DATE_TO_DISPLAY)
        setMyTitle(eventName)
        setSubtitle1(locationToDisplay)
        setSubtitle2(dateToDisplay)

        view?.findViewById<AppCompatImageView>(R.id.cover)?.apply {
            // The same placeholder drawable is passed for both image slots.
            ImageUtils.loadImage(this, arguments?.getString(ARG_IMG_URL), R.drawable.event_card_placeholder, R.drawable.event_card_placeholder)
        }

        updateFollowButton()
    }

    private fun setMyTitle(name: CharSequence?) {
        mCollapsingToolbarLayout?.setMyTitle(name)
    }

    private fun setSubtitle1(name: CharSequence?) {
        mCollapsingToolbarLayout?.setSubtitle1(name)
    }

    private fun setSubtitle2(name: CharSequence?) {
        mCollapsingToolbarLayout?.setSubtitle2(name)

    }

    private fun initViewModel() {
        // Scoped to this fragment, so a view model kept across a configuration change keeps its
        // platform and is not overwritten by a null mPlatformForInit.
        mViewModel = ViewModelProvider(this).get(AffiliatedEventDetailsViewModel::class.java).apply {
            if (this.platformForEvent == null) {
                this.platformForEvent = mPlatformForInit
            }
        }
        // On success the arguments are replaced by a new bundle with all five header keys, so
        // later header redraws, the collapsed title and onFavClick use the loaded event.
        mViewModel?.observeEvent(this, { newEvent ->
            arguments = Bundle().apply {
                putString(ARG_AFFILIATED_EVENT_ID, newEvent.id)
                putString(ARG_EVENT_NAME, newEvent.name)
                putString(ARG_IMG_URL, newEvent.photoUrl)
                putString(ARG_LOCATION_TO_DISPLAY, newEvent.locationToDisplayInAffiliated)
                // Start and end dates are parsed with the pattern yyyy-MM-dd, and the period text
                // built from them becomes the second subtitle.
                val sdf = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
                val eventStartDate = sdf.parse(newEvent.startDate)
                val eventEndDate = sdf.parse(newEvent.endDate)
                val eventPeriod = EventDetailsFragment.getEventPeriod(
                        eventStartDate,
                        eventEndDate)
                putString(ARG_DATE_TO_DISPLAY, eventPeriod)
            }
            updateUI()
        }, { error ->
            updateUI()
            context?.let { Toast.makeText(it, error.toString(), Toast.LENGTH_LONG).show() }
        })
        mViewModel?.observeIsFollowing(this) { isFollowingEvent ->
            updateFollowButton()
        }
    }


}
