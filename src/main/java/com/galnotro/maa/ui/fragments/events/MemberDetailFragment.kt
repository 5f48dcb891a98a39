/*
 * Shows one member's profile screen: a collapsing header with photo, position and organisation,
 * then description, follow and message buttons, contributions, engagements, a feed link and a
 * more-actions dialog. The screen's data arrives through MemberViewModel's LiveData, either as a
 * member object or as a database cursor. The two observers set up in onViewCreated send either
 * source into updateHeader and updateContent. updateContent wires the buttons and starts the
 * follow, recipient, contribution and engagement fetches. When viewers open their own profile, the
 * header offers a photo edit flow: check camera or storage permission, launch the camera or the
 * picker, then pass the resulting URI to a posting dialog. Two nested adapters render engagements,
 * with an optional topics summary row, and contributed sessions.
 */
package com.galnotro.maa.ui.fragments.events

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.skyhope.showmoretextview.SaveState
import com.skyhope.showmoretextview.ShowMoreTextView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.common.print
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.fragments.dialogs.PostPhotoDialogFragment
import com.galnotro.maa.ui.widgets.MemberDetailsCollapsingToolbarLayout
import java.io.File
import kotlin.math.abs

class MemberDetailFragment : DetailFragment() {
    /**
     * Set by the member-based factory, and overwritten from the cursor's English full name column
     * (falling back to the full name) each time the cursor observer reads a row.
     */
    private var englishName: String? = null
    /**
     * Not stored in the arguments, so it is only present on an instance made by the member-based
     * factory; onViewCreated copies it into the view model when non-null.
     */
    private var member: Toplink.Member? = null
    private var mCollapsingToolbarLayout: MemberDetailsCollapsingToolbarLayout? = null
    /**
     * URI handed to the posting dialog, set from the picker result or copied from mCameraPhotoUri
     * when the camera returns.
     */
    private var mPhotoUri: Uri? = null
    /**
     * Output location given to the camera intent before launch; the camera writes the image there,
     * so onActivityResult reads this field rather than the result intent.
     */
    private var mCameraPhotoUri: Uri? = null

    companion object {
        /**
         * Used as a prefix so the argument keys are unique to this class, for example the fully
         * qualified class name followed by ".eventId".
         */
        private val CLASS = MemberDetailFragment::class.java.name
        private val ARG_EVENT_ID = "$CLASS.eventId"
        private val ARG_EVENT_NAME = "$CLASS.eventName"
                /**
                 * Records a tracking event only when track is true, reading the event id and name
                 * from CurrentEvent. The id is stored under ARG_ID and origin under the literal
                 * key "origin"; no member object is attached, so all data must come from
                 * loadMember.
                 */
                fun newInstance(memberId: String?, memberName: String? = null, origin: String? = null, track: Boolean = false) : MemberDetailFragment {
                   if (track) {
            val event = CurrentEvent.load()
            Tracker.track(true, "Browse page", "page", "User", "eventId", event?.id, "eventName", event?.name, "entityId", memberId, "entityType", "User", "origin", origin)
        }
        val args = Bundle()
        args.putString(ARG_ID, memberId)
        args.putString("origin", origin)
        val instance = MemberDetailFragment()
        instance.arguments = args
        return instance
    }
        fun newInstance(member: Toplink.Member?, eventId: String? = null, eventName: String? = null, origin: String? = null) : MemberDetailFragment {
                        // Prefers the English full name and falls back to the plain name when the
                        // member has none or is null.
                        val englishName = member?.englishFullName ?: member?.name

        // Unlike the id-based factory, this one always tracks, using the event id and name passed
        // in rather than CurrentEvent.
        Tracker.track(true, "Browse page", "page", "User", "eventId", eventId, "eventName", eventName, "entityId", member?.id, "entityType", "User", "origin", origin)

        // Arguments are used to persist the data in rotation and other saved instance state
        val args = Bundle()
        args.putString(ARG_ID, member?.id)
        // Event id and name are stored so actionOnMoreMenuClick can include them in tracking when
        // hosted by ToplinkActivity.
        args.putString(ARG_EVENT_ID, eventId)
        args.putString(ARG_EVENT_NAME, eventName)
        args.putString("origin", origin)

        val instance =
            MemberDetailFragment()
        // We only use the instance member whilst loading so we can apply the correct data to the view model
        instance.member = member
        instance.englishName = englishName
        instance.arguments = args
        return instance
    }
    }

    /**
     * Each of the three flags makes its fetch run once per view model. Once a flag is set, a later
     * call does not refetch. Contributions and engagements still attach the observer passed to
     * them; recipients do not.
     */
    class MemberViewModel : BaseLiveViewModel() {
        /**
         * Set before the fetch starts, so a second call during a running fetch does not start
         * another.
         */
        private var recipientsLoaded = false
        private var engagementsLoaded = false
        private var contributiosLoaded = false


        /**
         * Fed by loadMember's work and by the fragment when it already holds a member; observers
         * treat a non-null value as the full member record.
         */
        internal val ldMember = MutableLiveData<Toplink.Member>()
        /**
         * Alternative source of member data, read from its first row by both the header observer
         * and the more-menu listener.
         */
        internal val ldCursor = MutableLiveData<Cursor>()
        /**
         * Cleared to null by followMember before the follow action runs, so observers see a null
         * value between the tap and the new state.
         */
        internal val ldFollowed = MutableLiveData<Boolean>()
        internal val ldContributions = MutableLiveData<Array<Toplink.Session>>()
        internal val ldEngagements = MutableLiveData<Toplink.Engagements>()
        /**
         * Private, unlike the other live data, and read only through the recipient getter and
         * getRecipient.
         */
        private val ldRecipient = MutableLiveData<Toplink.Recipient>()

        /**
         * Reads and writes go straight to ldMember, so setting this property on the main thread
         * notifies member observers at once.
         */
        var member: Toplink.Member?
            get() = ldMember.value
            set(value) { ldMember.value = value }
        val cursor: Cursor? get() = ldCursor.value

        /**
         * There is no loaded flag here, so each call, including reloadMemberDetails, runs
         * MemberLoad again. The memberId must be non-null; the !! is evaluated inside the block
         * passed to executeAsync.
         */
        fun loadMember(memberId: String?) {
            this.executeAsync({ MemberLoad(memberId!!, this)() })
        }

        /**
         * Removing this owner's observers before observing keeps repeated calls, such as a new
         * view on the same fragment, from stacking duplicate callbacks for the same owner.
         */
        fun observeMember(lifecycleOwner: LifecycleOwner, memberObserver: (Toplink.Member?) -> Unit, cursorObserver: (Cursor?) -> Unit) {
            this.ldMember.removeObservers(lifecycleOwner)
            this.ldMember.observe(lifecycleOwner, memberObserver)
            this.ldCursor.removeObservers(lifecycleOwner)
            this.ldCursor.observe(lifecycleOwner, cursorObserver)
        }

        /**
         * Replaces this owner's follow observer and, with no loaded flag, queries the followed
         * state again on every call.
         */
        fun getMemberFollowed(lifecycleOwner: LifecycleOwner, memberId: String?, observer: (Boolean?) -> Unit) {
            this.ldFollowed.removeObservers(lifecycleOwner)
            this.ldFollowed.observe(lifecycleOwner, observer)
            this.executeAsync({ FollowedQuery(memberId!!, this)() })
        }

        /**
         * Writing null with setValue requires the main thread; the result of FollowMemberAction
         * reaches observers later through the view model.
         */
        fun followMember(memberId: String?, follow: Boolean) {
            this.ldFollowed.value = null
            this.executeAsync({ FollowMemberAction(follow, memberId!!, this)() })
        }

        /**
         * The observer is swapped on every call, but the request runs only on the first, so later
         * observers get the value already held, if any.
         */
        fun getContributions(lifecycleOwner: LifecycleOwner, memberId: String?, observer: (Array<Toplink.Session>?) -> Unit) {
            this.ldContributions.removeObservers(lifecycleOwner)
            this.ldContributions.observe(lifecycleOwner, observer)
            if (!this.contributiosLoaded) {
                this.contributiosLoaded = true
                this.executeAsync({ ContributionsRequest(memberId!!, this)() })
            }
        }

        /**
         * Same once-only pattern as getContributions, guarded by engagementsLoaded.
         */
        fun getMemberEngagements(owner: LifecycleOwner, memberId: String?, observer: (Toplink.Engagements?) -> Unit) {
            this.ldEngagements.removeObservers(owner)
            this.ldEngagements.observe(owner, observer)
            if (!this.engagementsLoaded) {
                this.engagementsLoaded = true
                this.executeAsync({ EngagementsRequest(memberId!!, this)() })
            }
        }

        /**
         * Returns whatever recipient is held right now, or null before the fetch has posted;
         * setupActionButtons relies on this synchronous read.
         */
        val recipient: Toplink.Recipient? get() { return this.ldRecipient.value }

        /**
         * Both the observer attachment and the fetch are behind recipientsLoaded, so only the
         * first caller's owner and observer are registered.
         */
        fun getRecipient(owner: LifecycleOwner, userId: String?, observer: Observer<Toplink.Recipient>) {
            if (!this.recipientsLoaded) {
                this.recipientsLoaded = true
                ldRecipient.removeObservers(owner)
                ldRecipient.observe(owner, observer)
                executeAsync {
                    // Any exception from the service is printed and turned into a null recipient,
                    // so the observer still fires once.
                    val recipient: Toplink.Recipient? = try { EventsServiceManager.instance.getRecipient(userId) } catch (e: Exception) { e.print(); null }
                    // postValue is used because this block runs through executeAsync, which may be
                    // off the main thread.
                    this.ldRecipient.postValue(recipient)
                }
            }
        }
    }

    /**
     * The header layout is the root; the detail body is inflated straight into its
     * content_container, attachToRoot true, so the body has no separate return value.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.member_details_header, container, false)
        val contentContainer = rootView?.findViewById<ViewGroup>(R.id.content_container)
        inflater.inflate(R.layout.member_detail, contentContainer, true)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.mCollapsingToolbarLayout = view.findViewById(R.id.collapsing_toolbar_layout)

        // The toolbar becomes the action bar only in an AppCompatActivity, with its title hidden
        // because the header shows the name.
        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        val activity = activity
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            val actionBar = activity.supportActionBar
            actionBar?.setDisplayShowTitleEnabled(false)
        }

        // Threshold in pixels past which the header switches to its compressed form.
        val maxScroll = resources.getDimensionPixelSize(R.dimen.member_details_hide_subtitle_offset_layout)
        val appBarLayout = view?.findViewById<AppBarLayout?>(R.id.app_bar_layout)
        // verticalOffset is 0 when the bar is fully expanded and grows negative as it collapses,
        // so abs gives the distance scrolled in pixels. With a threshold of 200, an offset of -250
        // yields 250 > 200 and the compressed header and menu are shown; -150 keeps the expanded
        // ones.
        appBarLayout?.addOnOffsetChangedListener { _, verticalOffset ->
            val percentage = abs(verticalOffset)
            val shouldBeCompressed  = percentage > maxScroll
            this.mCollapsingToolbarLayout?.showCompressedOnly(shouldBeCompressed)
            this.showOrHideMoreMenuItems(shouldBeCompressed)
        }

        // ViewModelProvider(this) scopes the view model to the fragment, so the same instance and
        // its loaded flags survive view recreation.
        val viewModel = ViewModelProvider(this).get(MemberViewModel::class.java)
        // The fragment itself is the owner here, so both observers live as long as the fragment;
        // observeMember's removeObservers step keeps repeated view creation from adding duplicate
        // callbacks.
        viewModel.observeMember(this, { member ->
            if (member != null) {
                this.updateHeader(member.name, member.photo_url, member.positionTitle(), member.organizationCountry, member.organizationName, member.organizationId)
                // The member's first name is preferred for the contributions heading, with the
                // full name as fallback.
                this.updateContent(viewModel, member.profile, member.first_name ?: member.name)
            }
        }, { cursor ->
            if (cursor != null && !cursor.isClosed && cursor.moveToFirst()) {
                val participantName = cursor.getString(cursor.getColumnIndex("participant_fullName"))
                englishName = cursor.getString(cursor.getColumnIndex("participant_englishFullName")) ?: participantName
                val participantPhotoUrl = cursor.getString(cursor.getColumnIndex("participant_photoUrl"))
                val participantPosition = cursor.getString(cursor.getColumnIndex("participant_positionTitle"))
                val country = cursor.getString(cursor.getColumnIndex("participant_countryOfNationality"))
                val organisation = cursor.getString(cursor.getColumnIndex("participant_organizationName"))
                val organizationId = cursor.getString(cursor.getColumnIndex("participant_organizationId"))
                this.updateHeader(participantName, participantPhotoUrl, participantPosition, country, organisation, organizationId)
                // The meet button is only configured from this cursor path; the member-object path
                // never calls setupMeetButton.
                val isInLocalDatabase = true
                this.setupMeetButton(isInLocalDatabase)
                val description = cursor.getString(cursor.getColumnIndex("participant_profile"))
                val firstName = cursor.getString(cursor.getColumnIndex("participant_firstName"))
                this.updateContent(viewModel, description, firstName ?: participantName)
            }
        })

        // Seeding the view model with the factory's member lets the header render right away;
        // loadMember below still runs and may replace it.
        if (this.member != null) {
            viewModel.member = this.member!!
        }
        viewModel.loadMember(this.detailId)
    }

    /**
     * Exactly one of the two more-menu buttons is visible at a time, matching the header state
     * chosen by the offset listener.
     */
    fun showOrHideMoreMenuItems(shouldBeCompressed: Boolean) {
        val compressedMenu = this.view?.findViewById<View>(R.id.menu_button_more_compressed)
        val expandedMenu = this.view?.findViewById<View>(R.id.menu_button_more_expanded)

        if (shouldBeCompressed) {
            compressedMenu?.visibility = View.VISIBLE
            expandedMenu?.visibility = View.GONE
        } else {
            compressedMenu?.visibility = View.GONE
            expandedMenu?.visibility = View.VISIBLE
        }
    }

    /**
     * Both more-menu buttons share one listener; since only one is visible at a time, the user
     * taps whichever matches the header state.
     */
    fun setupMoreButton() {
        // The view model is looked up on every tap, so the listener always reads the latest member
        // or cursor.
        val listener = { _: View ->
            val viewModel = ViewModelProvider(this).get(MemberViewModel::class.java)
            val member = viewModel.member
            if (member != null) {
                // A member object carries no separate landline, so null is passed for phone on
                // this path.
                this@MemberDetailFragment.actionOnMoreMenuClick(member.id, member.photo_url, member.name, member.englishFullName, null, member.mobilePhone, member.email)
            } else {
                // Used only when no member object is present; the cursor's first row then supplies
                // id, photo, names, phone, mobile and email.
                val cursor = viewModel.cursor
                if (cursor != null) {
                    if (!cursor.isClosed && cursor.moveToFirst()) {
                        val memberId = cursor.getString(cursor.getColumnIndex("participant_id"))
                        val photo_url = cursor.getString(cursor.getColumnIndex("participant_photoUrl"))
                        val participantFullName = cursor.getString(cursor.getColumnIndex("participant_fullName"))
                        val participantEnglishFullName = cursor.getString(cursor.getColumnIndex("participant_englishFullName"))
                        val phoneNumber = cursor.getString(cursor.getColumnIndex("participant_phone"))
                        val mobileNumber = cursor.getString(cursor.getColumnIndex("participant_mobilePhone"))
                        val email = cursor.getString(cursor.getColumnIndex("participant_email"))
                        this@MemberDetailFragment.actionOnMoreMenuClick(memberId, photo_url, participantFullName, participantEnglishFullName, phoneNumber, mobileNumber, email)
                    }
                 }
            }
        }

        this.view?.findViewById<View>(R.id.menu_button_more_compressed)?.setOnClickListener { listener(it) }
        this.view?.findViewById<View>(R.id.menu_button_more_expanded)?.setOnClickListener { listener(it) }
    }

    /**
     * Tracking depends on the host activity: EventsActivity tracks without event details,
     * ToplinkActivity adds the event id and name from the arguments, and any other host records
     * nothing. The dialog opens in every case.
     */
    fun actionOnMoreMenuClick(memberId: String?, photoUrl: String?, name: String?, englishName: String?, phone: String?, mobile: String?, email: String?) {

        val activity = activity

        if (activity is EventsActivity) {
            Tracker.track(false, "Browse page", "page", "User", "subpage", "Information", "entityId", this.detailId, "entityType", "User", "origin", this.getOrigin())
        } else if (activity is ToplinkActivity) {
            val eventId = arguments?.getString(ARG_EVENT_ID)
            val eventName = arguments?.getString(ARG_EVENT_NAME)
            Tracker.track(true, "Browse page", "page", "User", "subpage", "Information", "eventId", eventId, "eventName", eventName, "entityId", this.detailId, "entityType", "User", "origin", this.getOrigin())
        }

        // Shown through childFragmentManager so the dialog belongs to this fragment.
        MemberMoreDialogFragment.newInstance(memberId, photoUrl, name, englishName, phone, mobile, email)
                .show(childFragmentManager, null)
    }

    /**
     * Reuses the fragment-scoped view model, so the new result lands in the same live data the
     * header observers already watch.
     */
    fun reloadMemberDetails() {
        val viewModel = ViewModelProvider(this).get(MemberViewModel::class.java)
        viewModel.loadMember(this.detailId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The picker returns the chosen image's URI in the result intent's data.
            RequestCode.SELECT_PICTURE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    mPhotoUri = data.data
                    this@MemberDetailFragment.postPhoto()
                }
            }
            // ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT writes to the prepared URI and returns no
            // image data, so the saved mCameraPhotoUri is used instead.
            RequestCode.TAKE_PICTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    mPhotoUri = mCameraPhotoUri
                    this@MemberDetailFragment.postPhoto()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // 13 is the code passed by requestStoragePermissions; on a single granted result the
            // media picker is retried.
            13 -> {
                if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this@MemberDetailFragment.requestMedia()
                }
            }
            // 14 is the code passed by requestCameraPermission; a single granted result retries
            // the capture.
            14 -> {
                if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this@MemberDetailFragment.requestCameraCapture()
                }
            }
        }
    }

    /**
     * Builds the header and, for viewers looking at their own profile, shows the edit photo
     * control and appends a cache-busting query to the photo URL.
     */
    private fun updateHeader(participantName: String?,
                             photoUrl: String?,
                             participantPosition: String?,
                             country: String?,
                             organisation: String?,
                             organisationId: String?) {
        val editPhotoView = this.view?.findViewById<View>(R.id.edit_photo)
        // Stays empty unless a recent photo timestamp applies, in which case it becomes a query
        // string appended to the photo URL.
        var imageUrl = ""
        if (editPhotoView != null) {
            val user = User.current
            var profileVisibility = View.GONE
            if (user != null) {
                // The viewer counts as the profile owner only when the logged-in user's id equals
                // the displayed id.
                val profileUser = if (user.id == this.detailId) user else null
                profileVisibility = if (profileUser != null) {
                    val time = System.currentTimeMillis()
                    // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
                    val timeout = 60 * 60 * 1000

                    val profileTimestamp = profileUser.photoTimestamp
                    // With photoTimestamp 1000 and now 5000, the difference 4000 is under
                    // 3,600,000, so "?cid=1000" is appended to the URL. A timestamp older than an
                    // hour, or none, is cleared and saved, so later loads stop appending it.
                    if (profileTimestamp != null && time - profileTimestamp < timeout) {
                        imageUrl = "?cid=$profileTimestamp"
                    } else {
                        profileUser.photoTimestamp = null
                        profileUser.saveCurrent()
                    }

                    // Only the owner's expanded header image opens the edit photo dialog.
                    this.view?.findViewById<View>(R.id.test_imageview_collapsing_toolbar_when_expanded)?.setOnClickListener {
                        showEditPhotoDialog()
                    }
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            editPhotoView.visibility = profileVisibility
        }

        // The trailing lambda is the click action for the organisation part of the header.
        this.mCollapsingToolbarLayout?.updateHeader(
                participantName = participantName,
                photoUrl = "$photoUrl$imageUrl",
                participantPosition = participantPosition,
                country = country,
                organisation = organisation
            ) {
                val activity = activity
                // Navigation to the organisation only happens inside MainActivity and when an
                // organisation id is known.
                if (activity is MainActivity && organisationId != null) {
                    val fragment = OrganizationDetailFragment.newInstance(context, organisationId, organisation)
                    val mainActivity = this@MemberDetailFragment.activity as MainActivity?
                    mainActivity?.showDetail(fragment, false)
                }
            }
    }

    /**
     * Runs on every member or cursor emission; the view model's loaded flags keep the
     * contribution, engagement and recipient fetches from repeating.
     */
    private fun updateContent(viewModel: MemberViewModel, description: String?, firstName: String?) {
        // When the recipient arrives, the action buttons are rebuilt so the message button can
        // appear; the direct call below covers a recipient that is already held.
        viewModel.getRecipient(this.viewLifecycleOwner, this.detailId) {
            this@MemberDetailFragment.setupActionButtons(viewModel)
        }

        // Asks the activity to rebuild its options menu for the newly shown member.
        this.activity?.invalidateOptionsMenu()
        this.setupDescription(description)
        this.setupActionButtons(viewModel)
        this.setupContributions(viewModel, firstName)
        this.setupEngagements(viewModel)
        this.setupFeed()
        this.setupMoreButton()
    }

    private fun setupDescription(description: String?) {
        val root = this.view ?: return
        val descriptionView = root.findViewById<ShowMoreTextView>(R.id.description) ?: return
        var visibility = View.GONE
        // A null, empty or whitespace-only description hides the view.
        if (description != null && !description.isBlank()) {
            // Need to remove any html formatting
            val regex = "<.*?>".toRegex()
            // The non-greedy pattern removes each tag separately, so "<p>Hi <b>there</b></p>"
            // becomes "Hi there" while the text between tags is kept.
            val formattedText = regex.replace(description, "")
            // This flag sits on the library's shared SaveState object and is set before the text,
            // so each new description starts collapsed at five lines.
            SaveState.isCollapse = true
            descriptionView.setShowingLine(5)
            descriptionView.addShowMoreText("more")
            descriptionView.addShowLessText("less")
            descriptionView.setShowMoreColor(descriptionView.resources.getColor(R.color.main_blue))
            descriptionView.setShowLessTextColor(descriptionView.resources.getColor(R.color.main_blue))
            descriptionView.text = formattedText
            visibility = View.VISIBLE
        }
        descriptionView.visibility = visibility

    }

    private fun setupMeetButton(isInLocalDatabase: Boolean) {
        // The meet button is only shown for other members from the local database, outside Toplink mode,
        // when the profile can create meeting requests
        val profile = Profile.load()
        // A profile that is missing counts as having no meeting access.
        val accessOrganisationBilaterals = profile?.canCreateBilateralsOrMeetingRequests() ?: false
        val hasAccess = !App.instance.isInToplinkMode
        val isNotMe = User.current?.id != this.detailId
        val shouldShowButton = isInLocalDatabase && accessOrganisationBilaterals && hasAccess && isNotMe
        // The click handler below reads the member from this fragment-scoped view model at tap
        // time.
        val viewModel = ViewModelProvider(this).get(MemberViewModel::class.java)

        this.view?.let {
            val button: View? = it.findViewById<View>(R.id.btn_meet)
            if (button != null) {
                button.visibility = if (shouldShowButton) View.VISIBLE else View.GONE

                button.setOnClickListener {
                    // With data only from the cursor, the view model holds no member object and
                    // the tap does nothing.
                    val member = viewModel.member
                    if (member != null) {
                        val fragment = MeetingRequestCreateFragment.newInstance(member)
                        val activity = activity as MainActivity?
                        activity?.showFragment(fragment, MeetingRequestCreateFragment.TAG, true)
                    }
                }
            }
        }
    }

    /**
     * Called once straight away and again when the recipient arrives, so it must be safe to run
     * repeatedly; it resets visibility and listeners each time.
     */
    private fun setupActionButtons(viewModel: MemberViewModel) {
        val buttonsContainer = this.view?.findViewById<View>(R.id.buttons_container)
        if (buttonsContainer != null) {
            var visibility = View.GONE
            val user = User.current
            // The container is hidden when no user is logged in, the user has no id, or the
            // profile is the viewer's own.
            if (user != null && user.id !=null && user.id != this.detailId) {
                visibility = View.VISIBLE

                // Setup follow button
                val followButton = this.view?.findViewById<View>(R.id.btn_follow)
                if (followButton != null) {
                    // FollowButtonState is the observer, so it receives the initial query result
                    // and, after a follow action, the null and then the new state.
                    viewModel.getMemberFollowed(this.viewLifecycleOwner, this.detailId,
                            FollowButtonState(followButton, this, viewModel))
                }

                // Setup the message button
                val messageButton = this.view?.findViewById<View>(R.id.btn_message)
                if (messageButton != null) {
                    var messageVisibility = View.GONE
                    val profile = user.userMePermissions
                    // All of these must hold: messaging enabled, hosted in MainActivity, user
                    // permissions present and granting "messaging:access".
                    if (SendbirdMessagesService.isMessagingEnabled() && this.activity is MainActivity &&
                                    profile != null && profile.canAccess("messaging:access")) {

                        // Until the recipient has loaded the button stays hidden; the recipient
                        // callback in updateContent re-runs this method to show it.
                        if (viewModel.recipient != null) {
                            messageVisibility = View.VISIBLE
                            messageButton.setOnClickListener {
                                // Connectivity and the host are checked again at tap time, since
                                // either may have changed since setup.
                                if (Utils.isOnline() && this.activity is MainActivity) {
                                    val navigator = this.activity as MainActivity?
                                    navigator?.navigateToMessageForParticipantId(this@MemberDetailFragment.detailId, this.getOrigin())
                                }
                            }
                        }
                    }
                    messageButton.visibility = messageVisibility
                }
            }
            buttonsContainer.visibility = visibility
        }
    }

    private fun setupContributions(viewModel: MemberViewModel, firstName: String?) {
        val contributionsContainer = this.view?.findViewById<View>(R.id.contributions_container)
        if (contributionsContainer != null) {
            // The view's lifecycle owner is used here, so each new view attaches its own observer.
            viewModel.getContributions(this.viewLifecycleOwner, this.detailId, ContributionsBinding(contributionsContainer, this, firstName))
        }
    }

    /**
     * Uses the view lifecycle owner, so each new view attaches its own engagement handler while
     * the data is fetched only once.
     */
    private fun setupEngagements(viewModel: MemberViewModel) {
        val engagementsContainer = this.view?.findViewById<View>(R.id.engagements_container)
        if (engagementsContainer != null) {
            viewModel.getMemberEngagements(this.viewLifecycleOwner, this.detailId, EngagementsResultHandler(engagementsContainer, this))
        }
    }

    private fun setupFeed() {
        // The feed opens only inside MainActivity; in any other host the entry is hidden.
        if (this.activity is MainActivity) {
            this.view?.findViewById<View>(R.id.feed)?.setOnClickListener {
                val fragment = MemberNewsfeedFragment.newInstance(this@MemberDetailFragment.detailId)
                val activity = this@MemberDetailFragment.activity as MainActivity?
                activity?.showDetail(fragment)
            }
        } else {
            this.view?.findViewById<View>(R.id.feed)?.visibility = View.GONE
        }
    }

    /**
     * Without an activity no dialog is built and the calls below are skipped through the null-safe
     * chain.
     */
    private fun showEditPhotoDialog() {
        val alertDialog = this.activity?.let { AlertDialog.Builder(it).create() }
        alertDialog?.setTitle("Edit")
        // Positive opens the camera flow and neutral opens the picker; both dismiss the dialog
        // first.
        alertDialog?.setButton(AlertDialog.BUTTON_POSITIVE, "Take photo") { dialog, _ ->
            dialog.dismiss()
            this@MemberDetailFragment.requestCameraCapture()
        }
        alertDialog?.setButton(AlertDialog.BUTTON_NEUTRAL, "Choose photo") { dialog, _ ->
            dialog.dismiss()
            this@MemberDetailFragment.requestMedia()
        }
        alertDialog?.show()
    }

    private fun requestMedia() {
        val activity = this.activity
        // The picker is guarded by the write storage permission; when not granted, the request
        // path ends in onRequestPermissionsResult code 13, which calls this method again.
        if (activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // Wrapped in a chooser titled "Select image", and the result returns under
            // SELECT_PICTURE.
            this@MemberDetailFragment.startActivityForResult(Intent.createChooser(intent, "Select image"), RequestCode.SELECT_PICTURE)
        } else {
            this@MemberDetailFragment.requestStoragePermissions()
        }
    }

    private fun requestCameraCapture() {
        val activity = this.activity
        if (activity != null) {
            // Without camera permission it asks for it and returns; a grant comes back as code 14
            // and re-enters this method.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                this@MemberDetailFragment.requestCameraPermission()
                return
            }

            // The file name uses the current milliseconds, for example camera_1234.jpg, so each
            // capture gets a new file.
            val timeStamp = "camera_${System.currentTimeMillis()}.jpg"
            // The file sits in the app's external pictures directory, and the FileProvider
            // authority must match the provider the app declares so the camera can write to the
            // content URI.
            this.mCameraPhotoUri = FileProvider.getUriForFile(activity, "com.galnotro.maa.fileprovider",
                    File(this@MemberDetailFragment.context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES), timeStamp))
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, this.mCameraPhotoUri)
            // The URI is kept in mCameraPhotoUri before launch because the TAKE_PICTURE result
            // carries no image location.
            this@MemberDetailFragment.startActivityForResult(intent, RequestCode.TAKE_PICTURE)
        }
    }

    private fun requestStoragePermissions() {
        val activity = this.activity
        if (activity != null) {
            // When a rationale is due, the request waits behind an indefinite snackbar whose Okay
            // action asks again; otherwise it asks at once.
            val shouldShowRotation = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (shouldShowRotation) {
                val view = this@MemberDetailFragment.view
                // With no view there is nowhere to attach the snackbar, so no request is made in
                // that case.
                if (view != null) {
                    Snackbar.make(view, "Storage access permissions are required to upload/download files.", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Okay") { this@MemberDetailFragment.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 13) }
                        .show()
                }
            } else {
                this@MemberDetailFragment.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 13)
            }
        }
    }

    private fun requestCameraPermission() {
        val activity = this.activity
        if (activity != null) {
            // Same rationale flow as requestStoragePermissions, using CAMERA and request code 14.
            val shouldShowRotation = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
            if (shouldShowRotation) {
                val view = this@MemberDetailFragment.view
                if (view != null) {
                    Snackbar.make(view, "Camera access permission is required to take photos.", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Okay") { this@MemberDetailFragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), 14) }
                        .show()
                }
            } else {
                this@MemberDetailFragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), 14)
            }
        }
    }

    private fun postPhoto() {
        // The dialog is shown inside runIfStarted, passing the chosen URI, the displayed id and
        // the current user's full name.
        this.runIfStarted {
            val fragment = PostPhotoDialogFragment.newInstance(this@MemberDetailFragment.mPhotoUri, this@MemberDetailFragment.detailId, User.current?.full_name)
            // Setting this fragment as the target gives the dialog a reference back to it.
            fragment.setTargetFragment(this@MemberDetailFragment, 0)
            fragment.show(this@MemberDetailFragment.fragmentManager)
        }
    }

    /**
     * Input to EngagementsAdapter: engagement rows plus the topic names for the optional summary
     * row.
     */
    internal class MemberEngagements {
        var items: ArrayList<Toplink.Engagement>? = null
        var topics: ArrayList<String>? = null
    }

    /**
     * Shows one row per engagement, followed by a single topics summary row when the topic list is
     * non-empty.
     */
    internal class EngagementsAdapter(val engagements: MemberEngagements?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Views are found once when the holder is created and reused on every bind.
         */
        internal class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var image: ImageView
            var name: TextView
            var type: TextView
            var membersCount: TextView

            init {
                this.image = itemView.findViewById(R.id.image)
                this.name = itemView.findViewById(R.id.name)
                this.type = itemView.findViewById(R.id.type)
                this.membersCount = itemView.findViewById(R.id.members_count)
            }
        }
        internal class TopicsCountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var title: TextView
            var subtitle: TextView

            init {
                this.title = itemView.findViewById(R.id.title)
                this.subtitle= itemView.findViewById(R.id.subtitle)
            }
        }

        var ITEM = 0
            private set
        val TOPICS_COUNT = 1

        /**
         * Community, project and initiative items use ITEM. Any other position, including the one
         * after the last item, becomes TOPICS_COUNT when topics is non-null, and -1 otherwise.
         */
        override fun getItemViewType(position: Int): Int {
            val item = this.engagements?.items?.getOrNull(position)
            val type: Int? = when (item?.type) {
                Toplink.Engagement.Type.COMMUNITY,  Toplink.Engagement.Type.PROJECT, Toplink.Engagement.Type.INITIATIVE -> this.ITEM
                else -> null
            }
            return type ?: if (this.engagements?.topics != null) this.TOPICS_COUNT else -1
        }

        /**
         * Any view type other than ITEM or TOPICS_COUNT, such as -1, throws.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == this.ITEM) {
                val view = ToplinkUtils.inflate(parent, R.layout.engagement_list_item, false)
                return ItemViewHolder(view)
            } else if (viewType == this.TOPICS_COUNT) {
                val view = ToplinkUtils.inflate(parent, R.layout.topics_count_list_item, false)
                return TopicsCountViewHolder(view)
            }
            throw Exception("Unknown item type")
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ItemViewHolder) {
                val item = this.engagements?.items?.getOrNull(position)
                if (item != null) {
                    holder.name.text = item.name
                    // The leading space and the bullet ending the type text let type and count
                    // read as one line, for example "Community • " then " 12 Members".
                    holder.membersCount.text = " ${item.membersCount} Members"
                    if (item.type == Toplink.Engagement.Type.COMMUNITY) {
                        ImageUtils.loadImage(holder.image, item.photoURL, R.drawable.community_placeholder, R.drawable.community_placeholder)
                        holder.type.text = "Community \u2022 "
                        holder.itemView.setOnClickListener {
                            val context = holder.itemView.context
                            // Opening the community is gated behind the "communities:access"
                            // permission check, and the current event is passed along with it.
                            context.checkUserPermissionAndAccessFeature("communities:access", "User") {
                                val currentEvent = CurrentEvent.load()
                                val fragment = CommunityDetailActivity.newIntent(holder.itemView.context, item, currentEvent?.id, currentEvent?.name)
                                holder.itemView.context.startActivity(fragment)
                            }
                        }
                    }
                    else if (item.type == Toplink.Engagement.Type.PROJECT || item.type == Toplink.Engagement.Type.INITIATIVE) {
                        ImageUtils.loadImage(holder.image, item.photoURL, R.drawable.project_placeholder, R.drawable.project_placeholder)
                        // Projects and initiatives share the "Initiative" label, the project
                        // placeholder, the "projects:access" check and InitiativeDetailActivity.
                        holder.type.text = "Initiative \u2022 "
                        holder.itemView.setOnClickListener {
                            val context = holder.itemView.context
                            context.checkUserPermissionAndAccessFeature("projects:access", "User") {
                                val currentEvent = CurrentEvent.load()
                                val fragment = InitiativeDetailActivity.newIntent(holder.itemView.context, item, currentEvent?.id, currentEvent?.name)
                                holder.itemView.context.startActivity(fragment)
                            }
                        }
                    }
                }
            } else if (holder is TopicsCountViewHolder) {
                val topics = this.engagements?.topics
                if (topics != null) {
                    // For topics ["a", "b"] the title reads "Expert in 2 topics" and the subtitle
                    // "a, b", using joinToString's default comma separator.
                    holder.title.text = "Expert in ${topics.size} topics"
                    holder.subtitle.text = topics.joinToString()
                }
            }
        }

        /**
         * For example, three items plus a non-empty topic list give 4 rows; position 3 has no
         * item, so it becomes the topics row.
         */
        override fun getItemCount(): Int {
            val items = this.engagements?.items?.size ?: 0
            var topics = 0
            // One extra row for the topics summary when there are topics
            if (this.engagements?.topics != null && this.engagements.topics!!.isNotEmpty()) {
                topics = 1
            }
            return items + topics
        }
    }

    /**
     * Renders contributed sessions from the base adapter's data list, one row per session.
     */
    internal class ContributionsAdapter(sessions: ArrayList<Toplink.Session>? = null) : RecyclerViewArrayListAdapter<Toplink.Session, ContributionsAdapter.ContributionViewHolder>(sessions) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributionViewHolder {
            val root = ToplinkUtils.inflate(parent, R.layout.contribution, false)
            return ContributionViewHolder(root)
        }

        override fun onBindViewHolder(holder: ContributionViewHolder, position: Int) {
            val item = this.data?.getOrNull(position)
            // A position outside the data leaves the holder unbound rather than failing.
            if (item == null) { return }
            // Loads the session photo, with session_default as the image used when that load
            // fails.
            ImageUtils.loadImage(holder.image, item.photoUrl, null, R.drawable.session_default, null)
            holder.date.text = item.getDisplayDate()
            holder.name.text = item.name
            // Navigation only happens when the row's context is MainActivity; the session opens
            // with "Participants" as its second argument.
            holder.itemView?.setOnClickListener { view ->
                if (view.context is MainActivity) {
                    val fragment = SessionDetailFragment.newInstance(item, "Participants")
                    val mainActivity = view.context as MainActivity?
                    mainActivity?.showDetail(fragment)
                }
            }
        }

        /**
         * The three views are looked up once at construction and reused on every bind.
         */
        internal class ContributionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.session_image)
            val date: TextView = itemView.findViewById(R.id.session_date)
            val name: TextView = itemView.findViewById(R.id.session_name)
        }
    }
}
