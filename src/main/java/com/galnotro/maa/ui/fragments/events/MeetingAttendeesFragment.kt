/*
 * Shows a searchable, paged list of event participants and hands the one the user taps back to the
 * meeting request screen. Typing in the search view calls refresh, which starts a new search in
 * the view model and binds its LiveData to the RecyclerView adapter. A scroll listener then asks
 * for further pages of 20 once about 80% of the list is reached. The view model keeps the next
 * offset and a search counter, so results of an older search are dropped and -1 marks that no more
 * pages follow. Tapping a row stores the member on the meeting request's view model and, unless it
 * was already the guest, loads bilateral info before going back.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.OnQueryTextListener
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.print
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class MeetingAttendeesFragment : Fragment() {

    /**
     * Holds the attendee list and paging state, and the fragment's scroll listener reads offset to
     * decide whether paging goes on.
     */
    class MeetingAttendeesViewModel : BaseLiveViewModel() {

        /**
         * Single list that pages are merged into, posted from the background task so observers
         * receive it on the main thread.
         */
        private val ldAttendees = MutableLiveData<ArrayList<Member>>();

        /**
         * Offset for the next page: 0 at the start of a search, the merged list size after a page
         * arrives, and -1 once a load returns nothing or fails, which stops paging.
         */
        var offset: Int = 0

        // Counts searches so a load started for an earlier search can be told apart.
        @Volatile
        private var generation: Int = 0

        /**
         * loads attendees matching the query, page by page
         */
        fun getAttendees(owner: LifecycleOwner, query: String?, observer: Observer<ArrayList<Member>>? = null) {

            // Passing an observer means a new search: the previous observer is detached, paging
            // restarts at 0 and the counter moves on, so a load still running for the old query is
            // discarded. Calls without an observer continue the current search from offset.
            if (observer != null) {
                ldAttendees.removeObservers(owner)
                ldAttendees.observe(owner, observer)
                offset = 0
                generation++
            }

            // Captured before the async work so the result is matched to the offset and search it
            // was requested for, even if those fields change meanwhile.
            val requestOffset = offset
            val requestGeneration = generation

            executeAsync {

                var members: ArrayList<Member>? = null
                try {
                    // Requests 20 participants starting at requestOffset and casts each result
                    // document to Member; a null response leaves members null.
                    members = EventsServiceManager.instance.searchParticipants(offset = requestOffset, size = 20, isPhysicalBilateral = false, query = query)?.data?.map {
                        return@map it.document as Member
                    }?.let {
                        return@let ArrayList(it)
                    }
                } catch (e: Exception) {
                    print(e)
                }

                // A load belonging to an earlier search is dropped.
                if (requestGeneration != generation) return@executeAsync

                // Runs at most once; the loop only lets break leave the merging steps early.
                member_list@ while (true) {

                    // An empty page is set to null so the posting and offset steps below handle a
                    // single end-of-results case.
                    if (members == null || members.isEmpty()) {
                        members = null
                        break
                    }

                    // Only follow-up pages merge into the posted list; the first page of a search
                    // replaces it.
                    var currentMembers = if (requestOffset > 0) ldAttendees.value else null

                    // Members are added in place to the list already held by the LiveData,
                    // skipping any whose id is present. Example: with 20 shown, a page of 20 with
                    // 3 repeated ids leaves 37 entries.
                    if (currentMembers != null) {
                        for (member in members) {
                            if (currentMembers.find {
                                        it.id == member.id
                                    } == null) {
                                currentMembers.add(member)
                            }
                        }

                        members = currentMembers
                    }

                    break
                }

                // End of results on a follow-up page posts nothing and keeps what is shown; on the
                // first page an empty list is posted so the adapter gets no rows.
                members?.let { ldAttendees.postValue(it) } ?: run {
                    if (requestOffset == 0) ldAttendees.postValue(ArrayList<Member>())
                }
                // In the example above offset becomes 37; a null result sets -1, which the scroll
                // listener treats as no more pages.
                offset = members?.size ?: -1
            }
        }
    }

    /**
     * Renders one row per Member and reports taps through clickListener; setData replaces the rows
     * when a new page or search arrives.
     */
    class AttendeesAdapter(data: ArrayList<Member>, val clickListener: (Member) -> Unit) : RecyclerViewArrayListAdapter<Member, AttendeesAdapter.AttendeeViewHolder>(data) {

        class AttendeeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val avatar: ImageView = itemView.findViewById(R.id.participant_avatar)
            val name: TextView = itemView.findViewById(R.id.participant_name)
            // renamed getter avoids clashing with ViewHolder.getPosition()
            @get:JvmName("getPosition_2")
            val position: TextView = itemView.findViewById(R.id.participant_position)
            val organization: TextView = itemView.findViewById(R.id.participant_organization)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttendeeViewHolder {

            return AttendeeViewHolder(with(ToplinkUtils) { parent.inflate(R.layout.meeting_attendee_list_item) })
        }

        /**
         * A null list or null entry leaves the row's views as they were last bound.
         */
        override fun onBindViewHolder(holder: AttendeeViewHolder, position: Int) {
            data?.let {
                val member = it[position]
                member?.let { member ->

                    with(ImageUtils) {
                        // The avatar is drawn circular, with the same drawable passed for both
                        // drawable arguments.
                        holder.avatar.loadImage(member.photo_url, R.drawable.john_doe, R.drawable.john_doe, ImageUtils.Transformation.CIRCLE)
                    }
                    holder.name.text = member.name
                    holder.position.text = member.positionTitle()
                    holder.organization.text = member.organizationName
                    // The listener is set again on every bind so a recycled row reports its
                    // current member.
                    holder.itemView.setOnClickListener {
                        clickListener.invoke(member)
                    }
                }
            }
        }
    }

    /**
     * Scoped to this fragment, so the list and offset outlive view recreation but not removal of
     * the fragment.
     */
    val viewModel: MeetingAttendeesViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.meeting_attendees, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTopToolbar()
        view.findViewById<SearchView?>(R.id.search_view)?.let { searchView ->

            searchView.visibility = View.VISIBLE

            // When the search field gains focus the soft keyboard is requested for the activity's
            // focused view.
            searchView.setOnQueryTextFocusChangeListener { _view, hasFocus ->

                if (hasFocus) {
                    (searchView.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.let { inputManager ->
                        inputManager.showSoftInput(this.activity?.currentFocus, 0)
                    }
                }
            }

            // Both submitted and changed text start a new search through refresh, using the
            // listener built with a delay of 1000.
            searchView.setOnQueryTextListener(
                    OnQueryTextListener(delay = 1000,
                            onQuerySubmitt = { query ->
                                refresh(query)
                            },
                            onQueryChange = { query ->
                                refresh(query)
                            }))

            // Focusing the field here fires the focus listener above, so the keyboard opens with
            // the screen.
            searchView.requestFocus()
        }
    }

    private fun setupTopToolbar() {

        // Puts this screen's toolbar in place of the activity's action bar and shows a custom view
        // instead of the default title.
        val topToolbar = (view?.findViewById<Toolbar>(R.id.main_toolbar))

        (activity as AppCompatActivity?)?.setSupportActionBar(topToolbar)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowCustomEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowTitleEnabled(false)

        // The inflated toolbar layout carries a send button that this screen hides; only the title
        // text is set.
        val customView = LayoutInflater.from(context).inflate(R.layout.toolbar_custom_view_meeting_request_choose_date, null)
        customView.findViewById<TextView>(R.id.titleForToolbar).text = getString(R.string.attendee)
        customView.findViewById<TextView?>(R.id.sendButtonForToolbar)?.let {
            it.visibility = View.GONE
        }
        (activity as AppCompatActivity?)?.supportActionBar?.customView = customView
    }

    /**
     * Refreshes list according to query
     */
    private fun refresh(query: String?) {
        // Without a RecyclerView in the view nothing is loaded.
        this.view?.findViewById<RecyclerView?>(R.id.members_list)?.let { members_list ->

            @Suppress("NAME_SHADOWING") var query: String? = query

            // Each refresh builds its own listener; it detaches itself before asking for the next
            // page and is added again by the observer once that page is delivered, so scrolling
            // while a page loads starts no further load.
            val onScrollListener = object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                    // Offset -1 means the last load returned nothing, so paging stops until a new
                    // search.
                    if (viewModel.offset < 0) {
                        members_list.removeOnScrollListener(this)
                        return
                    }

                    val layoutManager = members_list.layoutManager as LinearLayoutManager?
                    layoutManager?.let {

                        val totalItemCount = layoutManager.itemCount
                        // Approximates the last visible position. Example: first visible 12, 5
                        // children and 20 items give 17/20 = 0.85, which asks for the next page.
                        val lastVisibleItem = layoutManager.findFirstVisibleItemPosition() + members_list.childCount

                        val percent = (lastVisibleItem.toFloat() / totalItemCount.toFloat())
                        if (percent >= 0.8f) {
                            members_list.removeOnScrollListener(this)

                            // Reads the search text again so the next page uses what the field
                            // shows now.
                            query = view?.findViewById<SearchView?>(R.id.search_view)?.query?.toString()
                            // No observer is passed, so this continues the current search from
                            // viewModel.offset instead of restarting it.
                            viewModel.getAttendees(this@MeetingAttendeesFragment.viewLifecycleOwner, query)
                        }
                    }
                }
            }

            // Passing an observer restarts the search; each delivered list re-arms paging by
            // removing and adding back this refresh's scroll listener.
            this.viewModel.getAttendees(this.viewLifecycleOwner, query) { members ->

                members_list.removeOnScrollListener(onScrollListener)
                // The adapter is created on the first delivery and later only given new data, so
                // the RecyclerView keeps the same adapter instance.
                if (members_list.adapter == null) {
                    members_list.adapter = AttendeesAdapter(clickListener = { member ->
                        onMemberClicked(member)}, data = members)
                } else {
                    (members_list.adapter as AttendeesAdapter).setData(members)
                }

                members_list.addOnScrollListener(onScrollListener)
            }
        }
    }

    /**
     * member pick action
     */
    fun onMemberClicked(member: Member) {
        activity?.apply {

            // Acts only when the meeting request fragment is found by its tag; otherwise a tap
            // does nothing.
            supportFragmentManager.findFragmentByTag(MeetingRequestCreateFragment.TAG)?.let { fragment ->
                val progressBar = view?.findViewById<View?>(R.id.progressBar)
                progressBar?.visibility = View.VISIBLE

                // Gets the view model scoped to that fragment, so the chosen guest is stored where
                // that screen reads it.
                val meetingRequestViewModel = ViewModelProvider(fragment).get(MeetingRequestViewModel::class.java)
                // Picking the current guest again only updates the stored member and goes back
                // without another request.
                if (meetingRequestViewModel.guest != null && meetingRequestViewModel.guest?.id == member.id) {
                    meetingRequestViewModel.guest = member
                    parentFragmentManager.popBackStack()
                } else {
                    meetingRequestViewModel.guest = member

                    val event = CurrentEvent.load()?.id
                    val user = User.current?.id
                    val selectedUser = member.id
                    val duration = meetingRequestViewModel.duration
                    // All four values are needed for the bilateral request; if any is missing the
                    // progress bar is hidden and an error toast shown.
                    if (event != null && user != null && selectedUser != null && duration != null) {
                        meetingRequestViewModel.getBilateralInfo(event, user, selectedUser, duration) {success ->

                            runIfStarted(this@MeetingAttendeesFragment, 500) {
                                if (success) {
                                    meetingRequestViewModel.guestHasChanged(false)
                                    parentFragmentManager.popBackStack()
                                } else {
                                    Utils.logWithToast("An error occured. Please try again later")
                                }
                                progressBar?.visibility = View.GONE
                            }
                        }
                    } else {
                        progressBar?.visibility = View.GONE
                        Utils.logWithToast("An error occured. Please try again later")
                    }
                }
            }
        }
    }
}
