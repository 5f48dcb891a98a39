/*
 * Lets the user search for people and pick recipients, then either create a new Sendbird group
 * channel with them or invite them to an existing one, depending on what the subclass returns from
 * getFragmentType. Typed text of at least three characters goes to the RecipientSearchViewModel,
 * and its results are filtered against the ids of existing members before a
 * RecipientSearchListAdapter shows them. A click toggles a person in selectedUsers, which the
 * horizontal SelectedRecipientsAdapter shows by reference, while the search adapter keeps its own
 * list of selected ids for its checkboxes, so the two must be updated together. The toolbar action
 * first creates Sendbird users for the selected ids on the view model's executeAsync, then creates
 * or invites.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelParams
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.OnTextChangedListener
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.groupchannel.GroupChannelListFragment
import com.galnotro.maa.ui.MainActivity

/**
 * Subclasses only choose the mode through getFragmentType; everything else, including the layout
 * and menu, is shared.
 */
abstract class RecipientSearchFragment : Fragment() {
    /**
     * Members picked so far, in pick order. The same list object is handed to the
     * selected-recipients adapter, so changes appear there once that adapter is notified.
     */
    internal val selectedUsers = mutableListOf<Toplink.Member>()

    /**
     * Read from the EXTRA_CHANNEL_URL argument and used only by the invite path to fetch the
     * channel.
     */
    private var channelUrl: String? = null
    /**
     * Assigned in onCreateOptionsMenu and null until then, so the enable and disable writes
     * through ?. have no effect before the menu exists.
     */
    private var inviteButton: MenuItem? = null
    private var selectedRecipientRecyclerView: RecyclerView? = null
    private var recipientListAdapter: RecipientSearchListAdapter? = null

    private var viewModel: RecipientSearchViewModel? = null

    /**
     * Count of people already in the channel, from EXTRA_MEMBER_COUNT and 1 when absent. It is
     * added to the selection size when the 25-member limit is enforced.
     */
    private var mMemberCountForExitingChannel = 1

    companion object {
        const val EXTRA_NEW_CHANNEL_URL = "EXTRA_NEW_CHANNEL_URL"
        const val ERROR_CANNOT_INVITE_USERS = "Cannot invite users. Please try again later"
        const val ERROR_PLEASE_SELECT_AT_LEAST_ONE_USER = "Please select at least one user to create a conversation"
        const val ERROR_CANNOT_CREATE_CHANNEL = "Cannot create channel. Please try again later"
        const val TYPE_INVITE_MEMBERS_TO_EXISTING_GROUP = 0
        const val TYPE_CREATE_NEW_GROUP = 1
    }

    /**
     * Expected to return TYPE_INVITE_MEMBERS_TO_EXISTING_GROUP or TYPE_CREATE_NEW_GROUP; any value
     * other than the invite type is handled as create.
     */
    abstract fun getFragmentType(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.sendbird_recipient_search_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called and the
        // invite/create action appears.
        setHasOptionsMenu(true)

        arguments?.let {
            channelUrl = it.getString("EXTRA_CHANNEL_URL")
            mMemberCountForExitingChannel = it.getInt("EXTRA_MEMBER_COUNT", 1)
        }

        // Setup users adapter that shows selected recipients
        selectedRecipientRecyclerView = view.findViewById(R.id.selected_recipients_list)
        selectedRecipientRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // recipientListAdapter is still null here, so this call only installs the
        // selected-recipients adapter and the trailing notify is skipped.
        setOrUpdateAdapterForSelectedRecipients()

        // Register listener for user entered text
        view.findViewById<TextInputEditText>(R.id.search_edit_text)?.addTextChangedListener(
            OnTextChangedListener {
                // Search for recipients matching the entered text
                if (it.length > 2) {
                    // Typing "ab" clears the list, while "abc" starts a search whose result
                    // arrives through the observer registered below.
                    viewModel?.getRecipients(it.toString())
                } else {
                    // Clear the list since the entered text is too short
                    recipientListAdapter?.setUserList(arrayListOf())
                }
            })

        // The isSelected argument is the state before the click, so true means the click
        // deselects.
        recipientListAdapter = object : RecipientSearchListAdapter() {
            override fun onUserClick(user: Toplink.Member, isSelected: Boolean) {
                // Update selected users
                if (isSelected) {
                    selectedUsers.remove(user)
                    // Called on this adapter's own id list, which drives its checkboxes;
                    // selectedUsers alone would not change what the rows show.
                    user.id?.let { removeSelectedUserWithId(it) }

                    // Update adapter
                    setOrUpdateAdapterForSelectedRecipients()
                } else {
                    // Limit the group size, counting the members already in the channel
                    if ((selectedUsers.size + mMemberCountForExitingChannel) < 25) {
                        selectedUsers.add(user)
                        // Adds the id to this adapter's list; a member whose id is null is added
                        // to selectedUsers only.
                        user.id?.let { addSelectedUserWithId(it) }

                        // Update adapter
                        setOrUpdateAdapterForSelectedRecipients()
                    } else {
                        Toast.makeText(context, "Group size limited to 25 members", Toast.LENGTH_LONG).show()
                    }
                }

                // Update the invite/create button
                inviteButton?.isEnabled = selectedUsers.size > 0
            }
        }

        val recipientsList = view.findViewById<RecyclerView>(R.id.recipients_list)
        recipientsList?.layoutManager = LinearLayoutManager(activity)
        recipientsList?.adapter = recipientListAdapter
        recipientsList?.addItemDecoration(
            DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        )

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)

        // Takes effect only if the menu was created before this point; otherwise the size check in
        // onOptionsItemSelected still refuses an empty selection.
        inviteButton?.isEnabled = false

        // Scoped to this fragment, so the provider returns the same view model instance while the
        // fragment lives.
        viewModel = ViewModelProvider(this).get(RecipientSearchViewModel::class.java)
        viewModel?.let { viewModel ->
            viewModel.observeRecipientSearchResult(this, { list ->
                val memberIds = arguments?.getStringArrayList("EXTRA_MEMBERS_IDS")
                val members: List<Toplink.Member> = list!!

                // Leave out users that are already members
                val filteredList = ArrayList<Toplink.Member>()
                members.forEach {
                    // With EXTRA_MEMBERS_IDS set to ["a"] and results with ids "a" and "b", only
                    // "b" is shown; without the argument, every result is shown.
                    if (memberIds == null || (memberIds.contains(it.id) != true)) {
                        filteredList.add(it)
                    }
                }
                recipientListAdapter?.setUserList(ArrayList(filteredList))
            }, {
                // Do nothing!!
            })

        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_search_recipients, menu)
        inviteButton = menu.findItem(R.id.action_search_recipients)
        // The same menu item serves both modes; only its title differs.
        if (getFragmentType() == TYPE_INVITE_MEMBERS_TO_EXISTING_GROUP) {
            inviteButton?.title = resources.getText(R.string.invite_users)
        } else {
            inviteButton?.title = resources.getText(R.string.create_group_channel)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search_recipients -> {
                if (getFragmentType() == TYPE_INVITE_MEMBERS_TO_EXISTING_GROUP) {
                    // The button is enabled only by click handlers, so this check is what stops an
                    // empty request.
                    if (selectedUsers.size > 0) {
                        inviteSelectedMembersWithSelectedUserIds()
                    } else {
                        Toast.makeText(App.instance, ERROR_PLEASE_SELECT_AT_LEAST_ONE_USER, Toast.LENGTH_LONG).show()
                    }
                } else {
                    if (selectedUsers.size > 0) {
                        createGroupChannelWithSelectedUserIds()
                    } else {
                        Toast.makeText(App.instance, ERROR_PLEASE_SELECT_AT_LEAST_ONE_USER, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        // Returning false lets normal menu handling continue for every item, including the one
        // handled above.
        return false
    }

    /**
     * Installs the selected-recipients adapter on first use and later just hands it the current
     * selectedUsers. It then refreshes the search list so its checkboxes match the adapter's id
     * list.
     */
    private fun setOrUpdateAdapterForSelectedRecipients() {
        // If there's no adapter yet, create one
        if (selectedRecipientRecyclerView?.adapter == null) {
            selectedRecipientRecyclerView?.adapter = object : SelectedRecipientsAdapter() {
                override fun onRecipientClick(user: Toplink.Member) {
                    // Update selected users
                    selectedUsers.remove(user)
                    // Clearing the id in the search adapter unchecks that person's row once the
                    // notify below rebinds it.
                    user.id?.let { recipientListAdapter?.removeSelectedUserWithId(it) }
                    // Update adapter
                    setUserList(selectedUsers)
                    recipientListAdapter?.notifyDataSetChanged()
                }
            }
        } else {
            (selectedRecipientRecyclerView?.adapter as SelectedRecipientsAdapter).setUserList(selectedUsers)
        }
        recipientListAdapter?.notifyDataSetChanged()
    }

    /**
     * Runs through the view model's executeAsync because creating Sendbird users calls the server.
     * Any exception shows ERROR_CANNOT_CREATE_CHANNEL on the UI thread.
     */
    private fun createGroupChannelWithSelectedUserIds() {
        viewModel?.executeAsync {
            try {
                // Create the sendbird users from the server users
                val sendbirdResult = EventsServiceManager.instance
                    .createSendbirdUsersWithIds(selectedUsers.mapNotNull {
                        it.id
                    })

                // Continues only when the server reports at least one created Sendbird user id in
                // success.
                if (sendbirdResult?.success?.isNotEmpty() == true) {
                    // With distinct set, Sendbird returns an existing channel with the same
                    // members instead of creating a second one. The current user is made operator,
                    // and only the ids the server reported as created become members.
                    val groupChannelParams = GroupChannelParams()
                        .setName("")
                        .setCoverUrl("")
                        .setDistinct(true)
                        .setOperatorUserIds(mutableListOf(User.getCurrent()?.id))
                        .addUserIds(sendbirdResult?.success?.toMutableList())

                    GroupChannel.createChannel(groupChannelParams) { channel, e ->
                        if (e == null) {
                            activity?.runOnUiThread {
                                //send broadcast to update messages list
                                val i = Intent(MainActivity.ACTION_SYNC_MESSAGES)
                                // Asks listeners of MainActivity.ACTION_SYNC_MESSAGES to refresh
                                // the message list so the new channel shows up.
                                LocalBroadcastManager
                                    .getInstance(App.instance)
                                    .sendBroadcast(i)

                                val intent = Intent()
                                intent.putExtra(EXTRA_NEW_CHANNEL_URL, channel.url)
                                // The back stack is popped first, then the target fragment gets
                                // the result with INTENT_REQUEST_NEW_GROUP_CHANNEL, RESULT_OK and
                                // the new channel URL in EXTRA_NEW_CHANNEL_URL.
                                activity?.supportFragmentManager?.popBackStack()
                                targetFragment?.onActivityResult(
                                    GroupChannelListFragment.INTENT_REQUEST_NEW_GROUP_CHANNEL, Activity.RESULT_OK,
                                    intent
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    Toast.makeText(App.instance, ERROR_CANNOT_CREATE_CHANNEL, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Fetches the existing channel by channelUrl, then creates Sendbird users in the background
     * and invites only the ids the server reported as created. On success the fragment pops
     * itself; otherwise ERROR_CANNOT_INVITE_USERS is shown.
     */
    private fun inviteSelectedMembersWithSelectedUserIds() {
        GroupChannel.getChannel(channelUrl) { groupChannel, e ->
            if (e == null) {
                viewModel?.executeAsync {
                    try {
                        // Create the sendbird users from the server users
                        val sendbirdResult = EventsServiceManager.instance
                            .createSendbirdUsersWithIds(selectedUsers.mapNotNull {
                                it.id
                            })

                        if (sendbirdResult?.success?.isNotEmpty() == true) {
                            // Only the ids in success are invited, so members the server did not
                            // create are left out silently.
                            groupChannel.inviteWithUserIds(sendbirdResult?.success?.toList()) { e ->
                                if (e != null) {
                                    Toast.makeText(App.instance, ERROR_CANNOT_INVITE_USERS, Toast.LENGTH_LONG).show()
                                } else {
                                    activity?.runOnUiThread {
                                        activity?.supportFragmentManager?.popBackStack()
                                    }
                                }
                            }
                        } else {
                            // Reached when the server created no Sendbird users, for example when
                            // every selected member had a null id and the request list was empty.
                            activity?.runOnUiThread {
                                Toast.makeText(App.instance, ERROR_CANNOT_INVITE_USERS, Toast.LENGTH_LONG).show()
                            }
                        }
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                        activity?.runOnUiThread {
                            Toast.makeText(App.instance, ERROR_CANNOT_INVITE_USERS, Toast.LENGTH_LONG).show()
                        }
                    }
                }

            }
        }
    }

    /**
     * Shows search results with a checkbox per row. Selection is kept here as a list of ids,
     * separate from the fragment's member list, and is looked up at bind time and again at click
     * time. Subclasses decide what a click does through onUserClick.
     */
    abstract class RecipientSearchListAdapter(
        private val mIsBlockedList: Boolean = false,
        private val mShowCheckBox: Boolean = true
    ) : RecyclerView.Adapter<RecipientSearchListAdapter.SelectableUserViewHolder>() {
        private var mUsers = ArrayList<Toplink.Member>()
        /**
         * Changed only through addSelectedUserWithId and removeSelectedUserWithId, which the
         * fragment calls alongside its own selectedUsers updates.
         */
        private var mSelectedUserIds = ArrayList<String>()

        class SelectableUserViewHolder(itemView: View, private val mIsBlockedList: Boolean, private var mShowCheckBox: Boolean) :
            RecyclerView.ViewHolder(itemView) {
            private val nameText = itemView.findViewById<TextView>(R.id.text_selectable_user_list_nickname)
            private val profileImage = itemView.findViewById<ImageView>(R.id.image_selectable_user_list_profile)
            private val blockedImage = itemView.findViewById<ImageView>(R.id.image_user_list_blocked)
            val checkbox: CheckBox = itemView.findViewById(R.id.checkbox_selectable_user_list)

            init {
                // Keeps each holder out of the recycle pool, so RecyclerView inflates fresh rows
                // instead of rebinding old ones.
                setIsRecyclable(false)
            }

            internal fun bind(user: Toplink.Member, isSelected: Boolean) {
                nameText.text = user.name
                ImageUtils.loadImage(profileImage, user.photo_url, R.drawable.john_doe, R.drawable.john_doe)

                if (mIsBlockedList) {
                    // Blocked users list
                    blockedImage.visibility = View.VISIBLE
                } else {
                    // Default user list
                    blockedImage.visibility = View.GONE
                }

                checkbox.visibility = if (mShowCheckBox) View.VISIBLE else View.GONE
                // The checked state comes from the id list at bind time, so a notifyDataSetChanged
                // is needed after any selection change for it to show.
                checkbox.isChecked = isSelected
            }
        }

        fun setUserList(users: ArrayList<Toplink.Member>) {
            // Keeps the list reference as given, without copying it.
            mUsers = users
            this.notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableUserViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_selectable_user, parent, false)

            return SelectableUserViewHolder(view, mIsBlockedList, mShowCheckBox)
        }

        override fun onBindViewHolder(
            holder: SelectableUserViewHolder,
            position: Int
        ) {
            val user = mUsers[position]

            holder.bind(user, isSelected(user))

            holder.itemView.setOnClickListener {
                // isSelected is evaluated when the click happens, not when the row was bound, so a
                // change made since binding is taken into account.
                onUserClick(user, isSelected(user))
            }

            // A click on the checkbox itself is routed to the same handler as a click on the row.
            holder.checkbox.setOnClickListener {
                onUserClick(user, isSelected(user))
            }
        }

        override fun getItemCount(): Int {
            return mUsers.size
        }

        private fun isSelected(user: Toplink.Member): Boolean {
            // A linear search by id, so two member objects with the same id count as the same
            // selection.
            return mSelectedUserIds.contains(user.id)
        }

        fun removeSelectedUserWithId(userId: String) {
            // Removes only the first occurrence of the id.
            mSelectedUserIds.remove(userId)
        }

        fun addSelectedUserWithId(userId: String) {
            mSelectedUserIds.add(userId)
        }

        abstract fun onUserClick(user: Toplink.Member, isSelected: Boolean)

    }

    /**
     * Shows the picked recipients as a horizontal strip of name and photo. Subclasses define
     * onRecipientClick, which the fragment uses to deselect the tapped person.
     */
    abstract class SelectedRecipientsAdapter : RecyclerView.Adapter<SelectedRecipientsAdapter.SelectedRecipientsViewHolder>() {
        private var mUsers: List<Toplink.Member> = ArrayList()

        override fun getItemCount(): Int {
            return mUsers.size
        }

        /**
         * Stores the given reference, so the fragment's later changes to selectedUsers appear
         * after the next notify.
         */
        fun setUserList(users: List<Toplink.Member>) {
            mUsers = users
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedRecipientsViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.recipient_rounded_image_list_item, parent, false)

            return SelectedRecipientsViewHolder(view)
        }

        override fun onBindViewHolder(holder: SelectedRecipientsViewHolder, position: Int) {
            val user = mUsers[position]

            holder.nameText.text = user.name
            ImageUtils.loadImage(holder.profileImage, user.photo_url, R.drawable.john_doe, R.drawable.john_doe)

            // The member is captured at bind time; a later rebind replaces this listener.
            holder.itemView.setOnClickListener {
                onRecipientClick(user)
            }
        }

        class SelectedRecipientsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameText: TextView = itemView.findViewById(R.id.recipient_name)
            val profileImage: ImageView = itemView.findViewById(R.id.recipient_image)

            init {
                // As in the search list, each holder is kept out of the recycle pool and rows are
                // always freshly inflated.
                setIsRecyclable(false)
            }
        }

        abstract fun onRecipientClick(user: Toplink.Member)
    }
}
