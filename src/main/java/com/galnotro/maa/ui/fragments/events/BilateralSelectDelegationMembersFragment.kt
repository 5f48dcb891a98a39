/*
 * Lets the user pick, from the current user's top-level organisation, which colleagues join a
 * bilateral meeting, and hands the picks back to the fragment that opened it. On view creation it
 * reads participants of that organisation from the local "participant" table and stores them in
 * the view model as the unselected delegation. The list then shows the view model's allDelegation.
 * A tap moves a member between selected and unselected and redraws the list. The select menu item
 * turns the selected members into an id-to-name map and returns it through the target fragment's
 * onActivityResult.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.User
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder

class BilateralSelectDelegationMembersFragment : DetailFragment(), CursorFragmentInterface {
    protected var mViewModel: BilateralContainerViewModel? = null
    /**
     * Guest passed to newInstance; initViewModel copies it into the view model as selectedGuest so
     * every built row can carry its topLevelOrganizationId.
     */
    private var guestForInit: Toplink.BilateralGuest? = null
    protected var mCursorViewModel: CursorViewModel? = null
    /**
     * Exposes the cursor view model to CursorFragmentInterface; it is backed by mCursorViewModel,
     * which loadCursorData receives.
     */
    override var cursorViewModel: CursorViewModel?
        get() = mCursorViewModel
        set(value) {
            mCursorViewModel = value
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.bilateral_delegations_fragment, container, false)

    override val fragment: Fragment
        get() = this

    /**
     * The view model must exist before the cursor load starts, because onCursorFinishedLoaded
     * writes into it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        initCursorViewModel()

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        toolbar.setTitle(R.string.bilateral_meeting)
        view.findViewById<RecyclerView>(R.id.delegations_list).layoutManager = LinearLayoutManager(context)
        setHasOptionsMenu(true)

        // The participant id is forwarded unchanged in the loader arguments; getCursor itself
        // filters only by organisation.
        val participantId = arguments?.getString(ARG_ID)

        val args = Bundle().apply {
            putString(ARG_ID, participantId)
        }
        // The query binds this id as its only argument, so loading waits until the id is known.
        val organisationId = User.current?.top_level_organization_id
        if (organisationId != null) {
            loadCursorData(mCursorViewModel, args)
        } else {
            // The organisation is not known yet: fetch it first, then load the members
            mViewModel?.executeAsync {
                try {
                    // After this call the id is read from User.current again; if it is still null
                    // nothing is loaded and the list stays empty.
                    EventsServiceManager.instance.getOrganisationInfo()
                    val organisationId = User.current?.top_level_organization_id
                    if (organisationId != null) {
                        loadCursorData(mCursorViewModel, args)
                    }
                } catch (e: Exception) {
                    // A failure is only logged, so the screen stays without rows rather than
                    // crashing.
                    Utils.printStackTrace(e)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_select, menu)
        val buttonSelect = menu.findItem(R.id.selectButton)
        buttonSelect.setOnMenuItemClickListener {
            // Keys are participant ids, so two selected guests with the same id collapse to one
            // entry holding the last name seen.
            val selectedDelegation = HashMap<String, String>()
            mViewModel?.selectedDelegation?.forEach { guest ->
                val id = guest.participantId
                val name = guest.participantName
                // Guests missing an id or a name are left out of the result.
                if (id != null && name != null) {
                    selectedDelegation[id] = name
                }
            }
            val intent = Intent()
            intent.putExtra(BilateralCreateFragment.ARG_DELEGATION_MEMBERS, selectedDelegation)
            // The fragment leaves the back stack before the result is delivered. The result code
            // is 0 and the map travels as a Serializable extra under ARG_DELEGATION_MEMBERS.
            activity?.supportFragmentManager?.popBackStack()
            targetFragment?.onActivityResult(RequestCode.CREATE_NEW_BILATERAL_SELECT_DELEGATION_MEMBERS, 0, intent)
            true
        }
    }

    /**
     * Selects the participants whose top-level organisation matches the current user's, ordered
     * case-insensitively by sort name and then by first name. The NOTNULL test keeps rows without
     * an organisation out.
     */
    override fun getCursor(loaderId: Int, args: Bundle?): Cursor = DbProvider.getInstance().query(false, "participant", arrayOf("participant._id", "participant_id", "participant_thumbnailUrl", "participant_fullName", "participant_englishFullName", "participant_organizationName", "participant_positionTitle"), "participant_topLevelOrganizationId NOTNULL AND participant_topLevelOrganizationId = ?", arrayOf(User.current?.top_level_organization_id), null, null, "participant_sortByName COLLATE NOCASE, participant_firstName COLLATE NOCASE", null)

    /**
     * Rebuilds the unselected list from every row and attaches a fresh adapter each time the
     * cursor finishes loading.
     */
    override fun onCursorFinishedLoaded(loaderId: Int, cursor: Cursor) {
        val delegationsList = view?.findViewById<RecyclerView>(R.id.delegations_list)

        val unselectedDelegation = ArrayList<Toplink.BilateralGuest>()
        // A closed or empty cursor leaves the list empty, and the view model still receives that
        // empty list.
        if (!cursor.isClosed && cursor.moveToFirst()) {
            do {
                val pid = cursor.getString(cursor.getColumnIndex("participant_id"))
                val englishFullName = cursor.getString(cursor.getColumnIndex("participant_englishFullName"))
                val photoUrl = cursor.getString(cursor.getColumnIndex("participant_thumbnailUrl"))
                val positionTitle = cursor.getString(cursor.getColumnIndex("participant_positionTitle"))
                val organizationTitle = cursor.getString(cursor.getColumnIndex("participant_organizationName"))
                // The organisation id comes from the selected guest, not from the row, so all
                // built guests share it. It is null when no guest was given.
                val topLevelOrganizationId = mViewModel?.selectedGuest?.topLevelOrganizationId
                // The signed-in user is not offered as a member of their own delegation.
                if (pid != User.current?.id) {
                    unselectedDelegation.add(Toplink.BilateralGuest(pid, englishFullName, photoUrl, positionTitle, organizationTitle, topLevelOrganizationId))
                }
            } while (cursor.moveToNext())
        }
        mViewModel?.unselectedDelegation = unselectedDelegation
        // The adapter shows allDelegation as the view model builds it, which can mix header
        // markers with member rows.
        val allDelegation: ArrayList<Toplink.BilateralGuest>? = mViewModel?.allDelegation

        val adapter = object : GuestsAdapter(allDelegation) {
            override fun onItemClick(member: Toplink.BilateralGuest) {
                // After the view model moves the member, the adapter is given the rebuilt list and
                // fully redrawn, since items may change section.
                mViewModel?.exchangeSelectedAndUnselectedForClickOnGuest(member)
                (delegationsList?.adapter as GuestsAdapter?)?.setData(mViewModel?.allDelegation)
                (delegationsList?.adapter as GuestsAdapter?)?.notifyDataSetChanged()
            }
        }

        delegationsList?.adapter = adapter
    }

    private fun initViewModel() {
        if (mViewModel == null) {
            mViewModel = ViewModelProvider(this).get(BilateralContainerViewModel::class.java)
        }
        // Runs on every view creation, so a guest from newInstance overrides any selectedGuest the
        // view model kept.
        guestForInit?.let { mViewModel?.selectedGuest = it }
    }

    /**
     * Load errors are ignored and the list keeps its previous state.
     */
    override fun onCursorError(loaderId: Int, exception: Exception) {}

    /**
     * Shows one list where marker objects in the data stand for section headers or an
     * empty-content row, and real guests become member rows. Click handling is left to the
     * subclass.
     */
    abstract inner class GuestsAdapter(members: ArrayList<Toplink.BilateralGuest>?) : RecyclerViewArrayListAdapter<Toplink.BilateralGuest, RecyclerView.ViewHolder>(members) {
        private val TYPE_ITEM = 0
        private val TYPE_HEADER = 1
        private val TYPE_EMPTY_CONTENT = 2

        /**
         * Marker constants are matched by equality. For example, an item equal to
         * SELECTED_DELEGATION_HEADER gives TYPE_HEADER, and any other guest or a null item gives
         * TYPE_ITEM.
         */
        override fun getItemViewType(position: Int): Int {
            val item: Toplink.BilateralGuest? = getData()?.get(position)
            return if (item != null) {
                when (item) {
                    Toplink.BilateralGuest.EMPTY_CONTENT -> TYPE_EMPTY_CONTENT
                    Toplink.BilateralGuest.NONE_SELECTED_HEADER -> TYPE_HEADER
                    Toplink.BilateralGuest.SELECTED_DELEGATION_HEADER -> TYPE_HEADER
                    Toplink.BilateralGuest.UNSELECTED_DELEGATION_HEADER -> TYPE_HEADER
                    else -> TYPE_ITEM
                }
            } else {
                TYPE_ITEM
            }
        }

        /**
         * Each view type inflates its own layout. An unknown type falls back to the empty-content
         * layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_ITEM -> {
                    val memberView = LayoutInflater.from(parent.context).inflate(R.layout.member_list_item, parent, false)
                    MemberViewHolder(memberView)
                }
                TYPE_HEADER -> {
                    val headerView = LayoutInflater.from(parent.context).inflate(R.layout.text_list_header, parent, false)
                    HeaderViewHolder(headerView)
                }
                TYPE_EMPTY_CONTENT -> {
                    val emptyView = LayoutInflater.from(parent.context).inflate(R.layout.empty_content_view, parent, false)
                    EmptyContentViewHolder(emptyView)
                }
                else -> {
                    val errorView = LayoutInflater.from(parent.context).inflate(R.layout.empty_content_view, parent, false)
                    EmptyContentViewHolder(errorView)
                }
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            if (viewHolder is MemberViewHolder) {
                val member = getData()?.get(position)
                if (member != null) {
                    val holder = viewHolder
                    ImageUtils.loadImage(holder.avatar, member.photoUrl, R.drawable.john_doe, R.drawable.john_doe)
                    holder.name.text = member.participantName
                    holder.position.text = member.positionTitle
                    holder.organization.text = member.organizationName
                    // Membership in selectedDelegation decides the row's look: selected rows show
                    // the checkmark and hide the plus button, and others show the reverse.
                    if (mViewModel?.selectedDelegation?.contains(member) == true) {
                        holder.buttonPlus.visibility = View.GONE
                        holder.imageChecked.visibility = View.VISIBLE
                    } else {
                        holder.buttonPlus.visibility = View.VISIBLE
                        holder.imageChecked.visibility = View.GONE
                    }
                    // The whole row and the plus button both trigger onItemClick, so either one
                    // toggles the member.
                    viewHolder.itemView.setOnClickListener { onItemClick(member) }
                    holder.buttonPlus.setOnClickListener { onItemClick(member) }
                }
            } else if (viewHolder is HeaderViewHolder) {
                val header = getData()?.get(position)
                if (header != null) {
                    // Headers are told apart by identity. Any header that is neither
                    // NONE_SELECTED_HEADER nor SELECTED_DELEGATION_HEADER gets the "other
                    // delegation members" title.
                    val headerTitle = when {
                        header === Toplink.BilateralGuest.NONE_SELECTED_HEADER -> resources.getString(R.string.invite_members)
                        header === Toplink.BilateralGuest.SELECTED_DELEGATION_HEADER -> resources.getString(R.string.invited)
                        else -> resources.getString(R.string.other_delegation_members)
                    }
                    viewHolder.tvTitle.text = headerTitle
                }
            }
        }

        /**
         * Called with the tapped guest; the fragment's adapter uses it to swap the guest between
         * the view model's lists.
         */
        protected abstract fun onItemClick(member: Toplink.BilateralGuest)

        /**
         * Holds the views of one member row, looked up once when the holder is created.
         */
        inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal var avatar: ImageView
            internal var name: TextView
            internal var position: TextView
            internal var organization: TextView
            internal var buttonPlus: Button
            internal var imageChecked: ImageView

            init {
                avatar = itemView.findViewById(R.id.participant_list_avatar)
                name = itemView.findViewById(R.id.participant_list_name)
                position = itemView.findViewById(R.id.participant_list_position)
                organization = itemView.findViewById(R.id.participant_list_organization)
                buttonPlus = itemView.findViewById(R.id.button_plus)
                imageChecked = itemView.findViewById(R.id.image_checkmark_selected)
            }
        }

        /**
         * Holds the title view of one section header row.
         */
        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tvTitle: TextView

            init {
                tvTitle = itemView.findViewById(R.id.header_textview)
            }
        }
    }

    companion object {
        /**
         * Stores the guest's participant id under ARG_ID in the arguments and keeps the guest
         * itself in guestForInit for initViewModel. A null guest yields a null id.
         */
        fun newInstance(guest: Toplink.BilateralGuest?): BilateralSelectDelegationMembersFragment {
            val args = Bundle().apply {
                putString(ARG_ID, guest?.participantId)
            }
            return BilateralSelectDelegationMembersFragment().apply {
                guestForInit = guest
                arguments = args
            }
        }
    }
}
