/*
 * Lists the participants that match a search while a bilateral meeting is being created, and hands
 * the tapped one to the parent fragment. The search term and the physical flag are kept in the
 * fragment's arguments. setSearchTerm stores the term and refreshes: a term of two characters or
 * fewer clears the results, and a longer one asks the nested ViewModel for a page. The ViewModel
 * queries the service in the background, drops members of the current user's organization, then
 * replaces or extends its list. It posts the result to LiveData, whose observer in onViewCreated
 * feeds the adapter.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.ParticipantsListAdapter
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.BaseActivity
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

/**
 * A fragment listing the participants that match a search term
 * while creating a bilateral meeting.
 */
class BilateralSearchParticipantsListFragment : Fragment() {

    /**
     * Created in onViewCreated; its click override sends taps to this fragment's onItemClick.
     */
    private var theAdapter: ParticipantsListAdapter? = null

    /**
     * Before each new search or clear, refreshScreen and clearResults detach it from the list if
     * it is set.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    /**
     * The fragment's ViewModel instance.
     */
    private var mViewModel: ProperParticipantsViewModel? = null

    companion object {

        /**
         * Argument keys that the setters write into the arguments bundle and refreshScreen reads
         * back.
         */
        val ARG_SEARCH_TERM = "search term"

        val ARG_IS_PHYSICAL_BILATERAL = "arg is physical bilateral"

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // The layout must provide the list; the progress bar and empty view are looked up as
        // optional.
        val view = inflater.inflate(R.layout.base_list_fragment_wrap_height, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //  Hide the loading progress bar's visibility by default.
        view.findViewById<View?>(R.id.loading_progress_bar)?.visibility = View.GONE
        view.findViewById<View?>(R.id.test_empty_content_view)?.visibility = View.GONE

        //  Retrieve the fragment's ViewModel instance.
        mViewModel = ViewModelProvider(this).get(ProperParticipantsViewModel::class.java)

        //  Setup the recyclerview.
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView.setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager

        // The adapter starts with no data; the activity argument of the click callback is not
        // used.
        theAdapter = object : ParticipantsListAdapter(null) {

            override fun onItemClick(member: Toplink.Member, activity: MainActivity) {
                run {
                    this@BilateralSearchParticipantsListFragment.onItemClick(member)
                }
            }

        }
        // Stable ids need the adapter to give each row a unique and lasting id, and must be set
        // before the adapter is attached.
        theAdapter?.setHasStableIds(true)
        recyclerView?.adapter = theAdapter


        //  Setting up the observer in order to observe changes within the
        //  ViewModel's ldParticipants instance.
        mViewModel?.observeAllParticipants(this, Observer { participants ->

            view.findViewById<View?>(R.id.loading_progress_bar)?.visibility = View.GONE

            val data = participants.first
            theAdapter?.setData(data)

        })

    }

    /**
     * Example: "ab" (length 2) clears the results without clearing the list, while "abc" shows the
     * spinner and loads a page. The term is used exactly as stored.
     */
    private fun refreshScreen() {

        val recyclerView = view?.findViewById<RecyclerView?>(R.id.list)

        scrollListener?.let {
            recyclerView?.removeOnScrollListener(it)
        }

        // A missing argument falls into the clearing branch, because its length is below 3.
        val trimmedSearchTerm =
                arguments?.getString(ARG_SEARCH_TERM) ?: ""

        val isPhysicalBilateral =
                arguments?.getBoolean(ARG_IS_PHYSICAL_BILATERAL) ?: false

        if (trimmedSearchTerm.length <= 2) {

            clearResults(false)

        } else {

            view?.findViewById<View?>(R.id.loading_progress_bar)?.visibility = View.VISIBLE

            mViewModel?.loadAllParticipants(trimmedSearchTerm, isPhysicalBilateral)

        }

    }

    /**
     * Only stores the flag and does not refresh, so call it before setSearchTerm for the flag to
     * take effect.
     */
    fun setIsPhysicalParticipantsSearch(isPhysical: Boolean) {

        val bundle = arguments ?: Bundle()

        bundle.putBoolean(ARG_IS_PHYSICAL_BILATERAL, isPhysical)

        arguments = bundle

    }

    /**
     * A null term is stored as given, read back as missing, and so leads to a clear.
     */
    fun setSearchTerm(searchTerm: String?) {

        val bundle = arguments ?: Bundle()

        bundle.putString(ARG_SEARCH_TERM, searchTerm)

        arguments = bundle

        refreshScreen()

    }

    /**
     * shouldClearList goes to the ViewModel and becomes the second element of the posted Triple.
     */
    fun clearResults(shouldClearList: Boolean) {

        val recyclerView = view?.findViewById<RecyclerView?>(R.id.list)

        scrollListener?.let {
            recyclerView?.removeOnScrollListener(it)
        }

        mViewModel?.clearResults(shouldClearList)

        view?.findViewById<View?>(R.id.loading_progress_bar)?.visibility = View.GONE
        view?.findViewById<View?>(R.id.test_empty_content_view)?.visibility = View.GONE

    }

    /**
     * The parent must be a BilateralCreateFragment or null; any other parent makes the cast throw.
     */
    fun onItemClick(member: Toplink.Member) {

        (activity as BaseActivity?)?.hideKeyboard()

        // A missing id or name becomes an empty string, while the organization and image URL pass
        // on as they are.
        val memberId = member.id ?: ""

        val name = member.englishFullName ?: ""

        val organization = member.organizationName

        val profileImageUrl = member.thumbnail_url

        val imageBgColor = member.positionTitle()

        val top_level_organization_id = member.topLevelOrganizationId

        (parentFragment as BilateralCreateFragment?)?.selectedParticipant(memberId, name, profileImageUrl, organization, imageBgColor, top_level_organization_id)

    }

    /**
     * ViewModel that searches participants for a bilateral meeting page by page.
     */
    class ProperParticipantsViewModel : BaseLiveViewModel() {

        companion object {
            /**
             * Number of rows requested per query.
             */
            const val PAGE_SIZE = 50

        }

        /**
         * Offset of the next page to request. It moves by the number of rows the server returned,
         * counted before filtering.
         */
        var listOffset = 0

        var currentSearchTerm: String = ""

        private var currentIsPhysical: Boolean = false

        @JvmField
        val ldParticipants: MutableLiveData<Triple<ArrayList<Toplink.Member>, Boolean, Int>> = MutableLiveData()

        /**
         * Raw size of the last queried page, or 0 after a clear, a failure, or before any result.
         */
        fun lastQueriedPageItemCount(): Int {
            return ldParticipants.value?.third ?: 0
        }

        /**
         * The term and flag stay unchanged, so repeating the same search afterwards starts at
         * offset 0 without shouldClearList set.
         */
        fun clearResults(shouldClearList: Boolean) {

            this.listOffset = 0
            this.ldParticipants.postValue(Triple(first = arrayListOf(), second = shouldClearList, 0))

        }

        fun loadAllParticipants(searchTerm: String, isPhysical: Boolean) {

            // Captured by the background block, which decides whether to replace or append.
            var shouldClearList = false
            // Only a changed term or physical flag restarts from the first entry and replaces the
            // list. Repeating the same search appends the next page to the existing results.
            if (searchTerm != this.currentSearchTerm || isPhysical != this.currentIsPhysical) {
                shouldClearList = true
                ///  Reset the events list offset to 0 in order to start data fetching from
                ///  the first entry of data array.
                ///
                this.listOffset = 0
            }

            // Stored before the query ends, so a repeat call made meanwhile counts as a
            // continuation.
            this.currentSearchTerm = searchTerm
            this.currentIsPhysical = isPhysical

            //  Offset of the page to query.
            val offset = this.listOffset

            // The block publishes with postValue, which may be called off the main thread.
            executeAsync({

                try {

                    val participantsResult = EventsServiceManager.instance
                            .searchParticipantsForBilaterals(offset, PAGE_SIZE, isPhysical, searchTerm)

                    val data = participantsResult?.data

                    // A null result or null data gives an empty page. Each item's document is cast
                    // to Member, and an item of another type throws into the catch below.
                    val queriedParticipants =
                            if (participantsResult != null && data != null) {

                                arrayListOf<Toplink.Member>(
                                        *data.map { it.document as Toplink.Member }.toTypedArray())

                            } else {

                                arrayListOf()
                            }

                    //  Leave out participants of the current user's own organization.
                    val currentUser = User.getCurrent()

                    // Without a current user or organization id, no filtering happens. Members'
                    // organizationId is compared against the user's top-level id.
                    val currentUserOrganizationId = currentUser?.top_level_organization_id

                    val filteredParticipants =
                            if ((currentUserOrganizationId != null)) {

                                arrayListOf(
                                        *queriedParticipants.filter {

                                            (it.organizationId != currentUserOrganizationId)

                                        }.toTypedArray())


                            } else {

                                queriedParticipants

                            }

                    //  Retrieve the existing (if any) list
                    //  from LiveData before making an update.
                    val participants =
                            if (shouldClearList) {

                                arrayListOf()

                            } else {

                                // Appending changes in place the list LiveData already holds, and
                                // that same list is then posted again.
                                ldParticipants.value?.first ?: arrayListOf()

                            }

                    participants.addAll(filteredParticipants)

                    // Example: at offset 0, the server returns 50 rows and 3 are filtered out; 47
                    // are appended and the offset becomes 50.
                    listOffset = offset + queriedParticipants.size


                    // First the shown list, then whether it was replaced, then the page's raw row
                    // count.
                    ldParticipants.postValue(Triple(
                            first = participants,
                            second = shouldClearList, third = queriedParticipants.size))

                } catch (e : Throwable) {

                    //  On failure, publish an empty list.
                    ldParticipants.postValue(Triple(
                            first = arrayListOf(),
                            second = true, third = 0))

                }

            })

        }

        /**
         * Delivery follows the owner's lifecycle, so the observer only runs while the owner is
         * active.
         */
        fun observeAllParticipants(owner: LifecycleOwner, observer: Observer<Triple<ArrayList<Toplink.Member>, Boolean, Int>>) {
            ldParticipants.observe(owner, observer)
        }

    }

}
