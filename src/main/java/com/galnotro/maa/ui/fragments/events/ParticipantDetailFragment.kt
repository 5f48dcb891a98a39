/*
 * Shows one participant's detail screen on top of ParticipantTopDetailFragment by placing the
 * participant_detail layout into the base view's content container. onActivityCreated asks
 * ParticipantViewModel for the participant, which arrives either as a member object or as a cursor
 * row. Both paths feed setupDetails, which fills the profile, the communities strip, the posted
 * sub-details and the note editor. configureActionButtons then shows or hides the message, follow
 * and add-to-contacts buttons from the current user's permissions and the view model's follow and
 * recipient state. The fragment view must already exist when these run, because they look up views
 * with view!! and requireView(). The note text is held in mNote and mOldNote and kept across
 * recreation.
 */
package com.galnotro.maa.ui.fragments.events

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.displayAlertNoAccessForDigitalMembers
import com.galnotro.maa.data.CursorAdapter
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.ui.EventsActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.fragments.base.ParticipantTopDetailFragment
import com.galnotro.maa.ui.fragments.toplink.CommunityDetailsFragment
import com.galnotro.maa.ui.widgets.NoteEditText

class ParticipantDetailFragment : ParticipantTopDetailFragment() {

    /**
     * Used only to post setupSubDetails, so that step runs as a later message on the queue instead
     * of inside the current setupDetails call.
     */
    private val mHandler = Handler()
    /**
     * Current text of the note editor, updated on every edit and saved in onSaveInstanceState, so
     * an unsent edit survives recreation.
     */
    private var mNote: String? = null
    /**
     * Note text as first loaded. On detach it is compared with the editor text to decide whether
     * an update is sent.
     */
    private var mOldNote: String? = null
    /**
     * Set only by the member-based newInstance and never put into the arguments. After recreation
     * it is null and is read back from the view model instead.
     */
    private var mMember: Toplink.Member? = null
    /**
     * Filled only on the cursor path and used as entityName in tracking, so it stays null when the
     * participant comes as a member object.
     */
    private var mEnglishName: String? = null

    /**
     * The base class builds the outer view. Inflating with attachToRoot true adds
     * participant_detail into its content_container.
     */
    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        val rootView = super.onCreateView(inflater, container, bundle)!!
        inflater.inflate(R.layout.participant_detail, rootView.findViewById(R.id.content_container), true)
        return rootView
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        // ViewModelProvider(this) is scoped to this fragment, so setupDetails,
        // configureActionButtons and onRequestPermissionsResult all get this same instance back.
        val model = ViewModelProvider(this).get(ParticipantViewModel::class.java)

        // A fresh fragment from the member factory hands its member to the model. A recreated one
        // has mMember null and takes it back from the model, which outlives configuration changes.
        if (mMember != null) {
            model.setMember(mMember!!)
        } else {
            mMember = model.member
        }

        // The first callback gets a member-like object and the second a cursor. The member path
        // passes null for the highlighted name, the participant's top-level organization, the note
        // and the filter, and 0 contributions, so no contributions list and no name highlight
        // appear.
        model.getParticipant(this, detailId!!, {
            if (it != null) {
                setupDetails(
                        it.profile, it.photo_url, it.full_name, null, it.organizationId,
                        it.organizationName, null, it.topLevelOrganizationId, it.positionTitle(), null, null, 0)
            }
        }, {
            // A closed or empty cursor gives no details. moveToFirst also places the cursor on the
            // one row read below.
            if (it.isClosed || !it.moveToFirst()) {
                return@getParticipant
            }
            val profile = it.getString(it.getColumnIndex("participant_profile"))
            mEnglishName = it.getString(it.getColumnIndex("participant_englishFullName"))
            val photoUrl = it.getString(it.getColumnIndex("participant_photoUrl"))
            val fullName = it.getString(it.getColumnIndex("participant_fullName"))
            // The name is highlighted with the filter text from the arguments. On the member path
            // only the plain name is available.
            val textFilter = arguments?.getString(Filterable.FILTER_TEXT)
            val highlightedName = Utils.highlightWord(fullName, textFilter)
            val organizationId = it.getString(it.getColumnIndex("organization_id"))
            val organizationName = it.getString(it.getColumnIndex("organization_name"))
            val participantTopLevelOrganizationId = it.getString(it.getColumnIndex("participant_topLevelOrganizationId"))
            val organizationTopLevelOrganizationId = it.getString(it.getColumnIndex("organization_topLevelOrganizationId"))
            val positionTitle = it.getString(it.getColumnIndex("participant_positionTitle"))
            val note = it.getString(it.getColumnIndex("participantNote_note"))
            // A count above 0 makes setupSubDetails add the contributions list when not in Toplink
            // mode.
            val contributionsCount = it.getInt(it.getColumnIndex(CONTRIBUTIONS_COUNT))
            setupDetails(
                    profile, photoUrl, fullName, highlightedName, organizationId, organizationName,
                    participantTopLevelOrganizationId, organizationTopLevelOrganizationId, positionTitle, note, textFilter,
                    contributionsCount)
        })

        // In Toplink mode the fragment's own main toolbar becomes the activity's action bar, with
        // its title cleared. The !! throws if the view is gone.
        if (App.instance.isInToplinkMode) {
            val mainToolbar = view?.findViewById<Toolbar>(R.id.main_toolbar)!!
            mainToolbar.visibility = View.VISIBLE
            (activity as AppCompatActivity).setSupportActionBar(mainToolbar)
            mainToolbar.title = null
        }

        // A restored non-null mNote later stops setupDetails from replacing the user's unsent edit
        // with the stored note.
        if (bundle != null) {
            mNote = bundle.getString(NOTE_KEY)
            mOldNote = bundle.getString(OLD_NOTE_KEY)
        }

        // Both the follow state and the recipient id decide which buttons show, so each change
        // rebuilds them. getParticipantFollowed starts the follow lookup that feeds this observer.
        model.observeFollowed(this, Observer<Boolean> {
            configureActionButtons()
        })

        model.getParticipantFollowed(detailId!!)

        model.getRecipientId(this, detailId!!, Observer<String> {
            configureActionButtons()
        })
    }

    /**
     * Only the two note strings are saved. Everything else is rebuilt from the view model after
     * recreation.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putString(NOTE_KEY, mNote)
        bundle.putString(OLD_NOTE_KEY, mOldNote)
    }

    /**
     * Can run once for each participant emission, so the steps it triggers guard against adding
     * duplicate views or fragments.
     */
    private fun setupDetails(profile: String?,
                             photoUrl: String?,
                             name: String?,
                             highlightedName: String?,
                             organizationId: String?,
                             organizationName: String?,
                             participantTopLevelOrganizationId: String?,
                             organizationTopLevelOrganizationId: String?,
                             position: String?,
                             note: String?,
                             textFilter: String?,
                             contributionsCount: Int) {

        val model = ViewModelProvider(this).get(ParticipantViewModel::class.java)

        // Communities come either as a list of community objects or as a cursor of forumNetwork
        // rows, and each observer builds its own horizontal list.
        model.getCommunities(this, detailId!!, Observer {
            if (it != null && it.isNotEmpty()) {
                val communityContainer = requireView().findViewById<LinearLayout>(R.id.communities_container)
                communityContainer.visibility = View.VISIBLE
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.communities_list)
                recyclerView.layoutManager = LinearLayoutManager(
                        context, LinearLayoutManager.HORIZONTAL, false)

                // Keeps only communities the participant is a member of that are neither projects
                // nor groups. For example, isMember=true with isGroup=false and isProject=false is
                // kept, while isGroup=true is dropped.
                val topicsList = ArrayList<Toplink.Community>()
                for (community in it) {
                    if (community.isProject || community.isGroup || !community.isMember) {
                        continue
                    }
                    topicsList.add(community)
                }

                val topicsListAdapter = object : CommunitiesListAdapter(topicsList) {
                    override fun onItemClick(community: Toplink.Community) {
                        // Digital members get a no-access alert instead of opening the community.
                        // The cast requires the host to be MainActivity.
                        if (Toplink.UserDigitalMemberPermission.isDigitalMember()) {
                            displayAlertNoAccessForDigitalMembers(activity, "Community")
                        } else {
                            val communityDetailsFragment = CommunityDetailsFragment.newInstance(community)
                            (activity as MainActivity).showDetail(communityDetailsFragment, false)
                        }
                    }
                }
                requireView().findViewById<RecyclerView>(R.id.communities_list).adapter = topicsListAdapter
            } else {
                val communityContainer = requireView().findViewById<LinearLayout>(R.id.communities_container)
                communityContainer.visibility = View.GONE
            }
        }, Observer {
            // A null, closed or empty cursor hides the whole communities block.
            if (it == null || it.isClosed || !it.moveToFirst()) {
                val communityContainer = requireView().findViewById<LinearLayout>(R.id.communities_container)
                communityContainer.visibility = View.GONE
                return@Observer
            }
            val communityContainer = requireView().findViewById<LinearLayout>(R.id.communities_container)
            communityContainer.visibility = View.VISIBLE
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.communities_list)
            recyclerView.layoutManager = LinearLayoutManager(
                    context, LinearLayoutManager.HORIZONTAL, false)

            val topicsListAdapter = object : CommunitiesCursorAdapter(it) {
                override fun onItemClick(cursor: Cursor) {
                    val id = cursor.getString(cursor.getColumnIndex("forumNetwork_id"))
                    val forumCommunity = cursor.getString(cursor.getColumnIndex("forumNetwork_forumCommunity"))
                    val photoUrl = cursor.getString(cursor.getColumnIndex("forumNetwork_photoUrl"))

                    // Rows without a forumNetwork_id ignore the click. Otherwise the id, name and
                    // photo open the community details.
                    id?.let { id ->
                        if (Toplink.UserDigitalMemberPermission.isDigitalMember()) {
                            displayAlertNoAccessForDigitalMembers(activity, "Community")
                        } else {
                            val communityDetailsFragment = CommunityDetailsFragment.newInstance(id, forumCommunity, null, photoUrl)
                            (activity as MainActivity).showDetail(communityDetailsFragment, false)
                        }
                    }
                }
            }

            requireView().findViewById<RecyclerView>(R.id.communities_list).adapter = topicsListAdapter
        })

        Utils.setText(view, R.id.profile, profile)
        // Arguments for the more-information screen. The name is the highlighted one, which is
        // null on the member path. ARG_ID is added only when the row is clicked.
        val args = Bundle()
        args.putString(ParticipantTopDetailFragment.ARG_PHOTO_URL, photoUrl)
        args.putString(ParticipantTopDetailFragment.ARG_NAME, highlightedName)
        args.putString(ParticipantTopDetailFragment.ARG_ORGANIZATION_ID, organizationId)
        args.putString(ParticipantTopDetailFragment.ARG_ORGANIZATION_NAME, organizationName)
        args.putString(ParticipantTopDetailFragment.ARG_PARTICIPANT_TOP_LEVEL_ORGANIZATION_ID, participantTopLevelOrganizationId)
        args.putString(ParticipantTopDetailFragment.ARG_ORGANIZATION_TOP_LEVEL_ORGANIZATION_ID, organizationTopLevelOrganizationId)
        args.putString(ParticipantTopDetailFragment.ARG_POSITION, position)
        args.putString(ARG_TEXT_FILTER, textFilter)
        // Deferred through the handler, and any exception is only logged, so a failure in the
        // sub-details does not stop the rest of this method.
        mHandler.post(Runnable {
            try {
                setupSubDetails(contributionsCount, args)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        })

        // The note editor exists only outside Toplink mode and is shown only with the event:notes
        // permission. Otherwise it is hidden.
        if (!App.instance.isInToplinkMode) {
            val etNote = view?.findViewById<NoteEditText>(R.id.participant_note)
            val user = User.getCurrent()
            if (user != null && user.getPermission("event:notes")) {
                etNote?.maxLines = 7
                etNote?.visibility = View.VISIBLE

                etNote?.setOnTextChangedListener(object : NoteEditText.OnTextChangedListener {
                    override fun onTextChanged(note: String?) {
                        mNote = note
                    }
                })

                // On detach, an update is sent only if the text differs from mOldNote and the two
                // are not both empty. Old null with new "" sends nothing, while old "a" with new
                // "" sends an empty note. The cast accepts a null activity, but any other host
                // type fails.
                etNote?.setOnDetachListener(object: NoteEditText.OnDetachListener {
                    override fun onDetach() {
                        val note = etNote.text?.toString()
                        if (!TextUtils.equals(note, mOldNote) && (!(TextUtils.isEmpty(note) && TextUtils.isEmpty(mOldNote)))) {
                            val updateIntent = Bundle()
                            updateIntent.putString(EventsActivity.GO_TO_PARTICIPANT, detailId)
                            updateIntent.putString(EventsActivity.NOTE, note ?: "")
                            (activity as EventsActivity?)?.updateParticipantNote(updateIntent)
                            Tracker.track(context, "Add annotation",
                                    "entityId", detailId,
                                    "entityName", mEnglishName,
                                    "entityType", "User",
                                    "length", note?.length.toString(),
                                    "created", note?.isNotEmpty())
                        }
                    }
                })

                // On the first bind the stored note becomes both the baseline and the current
                // text. After a restore both were already read from the bundle.
                if (mNote == null) {
                    mOldNote = note
                    mNote = mOldNote
                }
                etNote?.setText(mNote)
            } else {
                etNote?.visibility = View.GONE
            }
        }

        configureActionButtons()
    }

    /**
     * Adds the contributions list and the "more information" row. It runs from the handler after
     * setupDetails.
     */
    private fun setupSubDetails(contributionsCount: Int, args: Bundle) {
        if (!App.instance.isInToplinkMode && contributionsCount > 0) {
            // The tag lookup stops a second contributions list being added on repeated calls or
            // after restoration. commitAllowingStateLoss lets the posted commit go through even if
            // state was already saved.
            if (childFragmentManager.findFragmentByTag(RoomSessionListFragment.TAG) == null) {
                val fragment = RoomSessionListFragment.newInstance("contribution_participantId", arrayOf(detailId))
                childFragmentManager
                        .beginTransaction()
                        .add(R.id.contributions, fragment!!, RoomSessionListFragment.TAG)
                        .commitAllowingStateLoss()
            }
        }

        val subDetailsContainer = view!!.findViewById<ViewGroup>(R.id.participant_sub_details_container)

        // The id check keeps a single "more information" row however many times this runs.
        if (subDetailsContainer.findViewById<View>(R.id.more_information) == null) {
            val text = getString(R.string.more_information)
            val drawable = resources.getDrawable(R.drawable.icon_additional_details)
            val textView = getNavigationTextView(text, drawable)
            textView.id = R.id.more_information
            textView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The participant id is written into the shared args at click time. The cast
                    // requires a MainActivity host.
                    args.putString(ARG_ID, detailId)
                    val fragment = ParticipantMoreInformationDetailFragment()
                    fragment.arguments = args
                    (activity as MainActivity).showDetail(fragment, false)
                    // The tracking call depends on the host activity. The ToplinkActivity branch
                    // reads the event id and name from the arguments, which only the member
                    // factory sets.
                    if (activity is EventsActivity) {
                        Tracker.track(false, "Browse page",
                                "page", "User",
                                "subpage", "Information",
                                "entityId", detailId,
                                "entityName", mEnglishName,
                                "entityType", "User")
                    } else if (activity is ToplinkActivity) {
                        Tracker.track(true, "Browse page",
                                "page", "User",
                                "subpage", "Information",
                                "eventId", arguments!!.getString(ARG_EVENT_ID),
                                "eventName", arguments!!.getString(ARG_EVENT_NAME),
                                "entityId", detailId,
                                "entityName", mEnglishName,
                                "entityType", "User")
                    } else {
                        Utils.logInfo("Wrong type of activity!!!")
                    }
                }
            })
            subDetailsContainer.addView(textView)
        }
    }

    /**
     * Rebuilds the visibility, look and click listener of all three buttons from scratch. It is
     * called from setupDetails and from the followed and recipient observers.
     */
    private fun configureActionButtons() {
        val model = ViewModelProvider(this).get(ParticipantViewModel::class.java)

        val user = User.getCurrent()
        // True when the signed-in user's id equals the shown participant's id, which hides the
        // message, follow and export actions.
        val isSelfView = TextUtils.equals(user?.id, detailId)

        // Messaging needs a known recipient id, a non-empty user id other than "guest", someone
        // else's profile, and the messages:send permission.
        if (model.getRecipientId() != null &&
                !TextUtils.isEmpty(user?.id) &&
                !TextUtils.equals(user?.id, "guest") &&
                !isSelfView &&
                user != null &&
                user.getPermission("messages:send")) {
            val composeMessage = view!!.findViewById<FrameLayout>(R.id.button_compose)
            composeMessage.visibility = View.VISIBLE
            val text = view!!.findViewById<FrameLayout>(R.id.button_compose).findViewById<TextView>(R.id.title)
            text.text = resources.getString(R.string.message)
            text.setTextColor(resources.getColor(R.color.dark_gray))
            val image = view!!.findViewById<FrameLayout>(R.id.button_compose).findViewById<ImageView>(R.id.image)
            image.setImageResource(R.drawable.bilateral_send_message)
            image.imageTintList = ColorStateList.valueOf(App.instance.getResources().getColor(R.color.dark_gray))
            view!!.findViewById<LinearLayout>(R.id.image_text_button_layout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // When offline or when messaging is disabled, the click does nothing.
                    if (!Utils.isOnline() || !SendbirdMessagesService.isMessagingEnabled()) {
                        return
                    }

                    (activity as MainActivity).navigateToMessageForParticipantId(detailId)
                }
            })
        } else {
            val composeMessage = view!!.findViewById<FrameLayout>(R.id.button_compose)
            composeMessage.visibility = View.GONE
        }

        val favorite = view!!.findViewById<FrameLayout>(R.id.button_fav)
        // On one's own profile currentUser is null, so canFollow is false. The button also stays
        // hidden until the model reports a non-null follow state.
        val currentUser = if (isSelfView) null else User.getCurrent()
        val canFollow = currentUser != null && currentUser.getPermission("relationships:write")
        val followed = model.isFollowed()

        if (canFollow && followed != null) {
            favorite.visibility = View.VISIBLE
            val textView = favorite.findViewById<TextView>(R.id.title)
            val imageView = favorite.findViewById<ImageView>(R.id.image)

            // Followed shows "following" in main_blue. Not followed shows "follow" in dark_gray.
            // Both branches hide the progress bar left by an earlier click.
            if (followed) {
                textView.text = resources.getString(R.string.following)
                imageView.visibility = View.VISIBLE
                view!!.findViewById<ProgressBar>(R.id.follow_progress).visibility = View.GONE
                imageView.setImageResource(R.drawable.icon_following_participant_details)
                imageView.imageTintList = ColorStateList.valueOf(App.instance.getResources().getColor(R.color.main_blue))
                textView.setTextColor(resources.getColor(R.color.main_blue))
            } else {
                imageView.imageTintList = ColorStateList.valueOf(App.instance.getResources().getColor(R.color.dark_gray))
                imageView.visibility = View.VISIBLE
                view!!.findViewById<ProgressBar>(R.id.follow_progress).visibility = View.GONE
                textView.text = resources.getString(R.string.follow)
                imageView.setImageResource(R.drawable.icon_follow_participant_details)
                textView.setTextColor(resources.getColor(R.color.dark_gray))
            }

            // The listener captures this call's followed value. Each follow-state change reruns
            // this method and attaches a new listener with the new value.
            favorite.findViewById<View>(R.id.image_text_button_layout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    try {
                        // The current state is passed so the model can toggle it. The spinner and
                        // loading text stay until the followed observer triggers a rebuild.
                        // "created" is true when the click starts following.
                        model.followParticipant(detailId!!, followed)
                        Tracker.track(context, "Follow",
                                "entityId", detailId,
                                "entityName", mEnglishName,
                                "entityType", "User",
                                "created", !followed)
                        imageView.visibility = View.GONE
                        view!!.findViewById<ProgressBar>(R.id.follow_progress).visibility = View.VISIBLE
                        textView.setText(R.string.add_to_fav_loading)
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }
                }
            })
        } else {
            favorite.visibility = View.GONE
        }

        val exportParticipant = view!!.findViewById<FrameLayout>(R.id.button_export_to_contacts)

        // Add-to-contacts is offered for everyone except the signed-in user's own profile.
        if (!isSelfView) {
            exportParticipant.visibility = View.VISIBLE
            val text = exportParticipant.findViewById<TextView>(R.id.title)
            text.setText(resources.getString(R.string.add_to_contacts))
            text.setTextColor(resources.getColor(R.color.dark_gray))
            val image = exportParticipant.findViewById<ImageView>(R.id.image)
            image.setImageResource(R.drawable.icon_add_to_contacts_participant_details)
            image.imageTintList = ColorStateList.valueOf(App.instance.getResources().getColor(R.color.dark_gray))
            exportParticipant.findViewById<View>(R.id.image_text_button_layout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (activity == null) {
                        return
                    }

                    // Export needs both contact permissions. If either is missing, both are
                    // requested and the export continues in onRequestPermissionsResult.
                    val hasWriteContactsPermission = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_CONTACTS)
                    val hasReadContactsPermission = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_CONTACTS)
                    if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED && hasReadContactsPermission == PackageManager.PERMISSION_GRANTED) {
                        Tracker.track(context, "Add user to contacts",
                                "userId", detailId,
                                "userName", mEnglishName)
                        model.exportParticipant(this@ParticipantDetailFragment, detailId!!)
                    } else {
                        requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
                                RequestCode.PERMISSION_EXPORT_CONTACTS)
                    }
                }
            })
        } else {
            exportParticipant.visibility = View.GONE
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, which is READ_CONTACTS in the order they were
        // requested. The export then runs through the same model call as a direct click.
        if (requestCode == RequestCode.PERMISSION_EXPORT_CONTACTS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Tracker.track(context, "Add user to contacts",
                    "userId", detailId,
                    "userName", mEnglishName
            )

            val model = ViewModelProvider(this).get(ParticipantViewModel::class.java)
            model.exportParticipant(this, detailId!!)
        }
    }

    /**
     * Shows each community's name in an article_topic row. The creator supplies what a tap does.
     */
    abstract class CommunitiesListAdapter(communities: ArrayList<Toplink.Community>)
        : RecyclerViewArrayListAdapter<Toplink.Community, RecyclerView.ViewHolder>(communities) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.article_topic, parent, false)
            return CommunityHolder(v)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // getData() may be null, and a null item leaves the holder unbound.
            val community = getData()?.get(position)
            if (community != null) {
                (holder as CommunityHolder).textView.setText(community.name)
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        onItemClick(community)
                    }
                })
            }
        }

        protected abstract fun onItemClick(community: Toplink.Community)
    }

    /**
     * Shows the forumNetwork_forumCommunity column of the row at each position, moving the shared
     * cursor before reading.
     */
    abstract class CommunitiesCursorAdapter(cursor: Cursor)
        : CursorAdapter<RecyclerView.ViewHolder>(cursor, true) {

        override fun getViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.article_topic, parent, false)
            return CommunityHolder(v)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val cursor = this.cursor
            cursor?.moveToPosition(position)
            val community = cursor?.getString(cursor.getColumnIndex("forumNetwork_forumCommunity"))
            (holder as CommunityHolder).textView.setText(community)
        }
    }

    /**
     * Both adapters use this holder. It keeps the row's text view so binding does not look it up
     * again.
     */
    class CommunityHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textView: TextView = itemView.findViewById(R.id.text)
    }

    companion object {

        /**
         * Bundle keys are prefixed with the class name so they do not collide with the base
         * classes' argument keys.
         */
        private val CLASS = ParticipantDetailFragment::class.java.name

        private val NOTE_KEY = "$CLASS.note"
        private val OLD_NOTE_KEY = "$CLASS.oldNote"
        private val ARG_ORIGIN = "$CLASS.ORIGIN"
        private val ARG_EVENT_ID = "$CLASS.eventId"
        private val ARG_EVENT_NAME = "$CLASS.eventName"
        private val ARG_TEXT_FILTER = "$CLASS.textFilter"

        /**
         * Name of the cursor column holding the participant's contribution count, read in
         * onActivityCreated.
         */
        const val CONTRIBUTIONS_COUNT = "contributionsCount"

        /**
         * Minimal factory. Only the participant id and origin go into the arguments, and all
         * details are loaded through the view model.
         */
        fun newInstance(participantId: String?, origin: String?): ParticipantDetailFragment {
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, participantId)
            args.putString(ARG_ORIGIN, origin)
            val fragment = ParticipantDetailFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Also puts the name and photo URL under the base class's argument keys.
         */
        fun newInstance(participantId: String?, name: String?, photoUrl: String?, origin: String?): ParticipantDetailFragment {
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, participantId)
            args.putString(ParticipantTopDetailFragment.ARG_NAME, name)
            args.putString(ParticipantTopDetailFragment.ARG_PHOTO_URL, photoUrl)
            args.putString(ARG_ORIGIN, origin)
            val fragment = ParticipantDetailFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Logs a browse event and a page event when the fragment is created. The name prefers
         * englishFullName and falls back to full_name.
         */
        fun newInstance(member: Toplink.Member, eventId: String?, eventName: String?, origin: String?): ParticipantDetailFragment {
            val name = member.englishFullName ?: member.full_name
            Tracker.track(true, "Browse user",
                    "eventId", eventId,
                    "eventName", eventName,
                    "userId", member.id,
                    "userName", name,
                    "origin", origin)
            Tracker.track(true, "Browse page",
                    "page", "User",
                    "eventId", eventId,
                    "eventName", eventName,
                    "entityId", member.id,
                    "entityName", name,
                    "entityType", "User",
                    "origin", origin)

            // Reuses the id-and-origin factory, then adds the event id and name that the Toplink
            // tracking in setupSubDetails reads.
            val fragment = newInstance(member.id, origin)
            val args = fragment.arguments!!
            args.putString(ARG_EVENT_ID, eventId)
            args.putString(ARG_EVENT_NAME, eventName)
            fragment.arguments = args
            // The member is handed over directly rather than through the bundle, and
            // onActivityCreated passes it on to the view model.
            fragment.mMember = member
            return fragment
        }
    }
}
