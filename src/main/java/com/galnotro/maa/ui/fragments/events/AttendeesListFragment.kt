/*
 * Shows a paged list of a session's participants and opens a member's detail when a row is tapped.
 * The fragment reads the session id from its arguments and asks AttendeesViewModel to load the
 * first page, observing its LiveData to switch between the progress, empty and list views and to
 * fill an AttendeesAdapter. On each update it attaches a scroll listener that requests the next
 * page once the user nears the end of the loaded items. The listener then removes itself, so
 * further scrolling cannot start another request until the next update re-attaches it. The view
 * model appends each page to one accumulated list and tracks the offset of the next page.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.base.DetailFragment

class AttendeesListFragment : DetailFragment() {
    var session: Toplink.Session? = null

    companion object {
        /**
         * The id is stored in the arguments bundle, the only place onViewCreated reads it from; a
         * null id is stored as null.
         */
        fun newInstance(sessionId: String?): AttendeesListFragment {
            val fragment = AttendeesListFragment()

            val args = Bundle()
            args.putString(ARG_ID, sessionId)
            fragment.arguments = args

            return fragment
        }

        /**
         * Only the session's id reaches the arguments; the session object itself is kept in a
         * plain field.
         */
        fun newInstance(session: Toplink.Session?): AttendeesListFragment {
            val fragment = newInstance(session?.id)
            fragment.session = session

            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.attendees_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar: Toolbar = view.findViewById(R.id.main_toolbar)

        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)

        toolbar.setTitle(R.string.participants)

        view.findViewById<TextView>(R.id.empty)?.setText(R.string.no_related_initiatives)

        val list = view.findViewById<RecyclerView>(R.id.list)

        list?.layoutManager = LinearLayoutManager(context)

        // Progress stays visible until the first update from the view model arrives.
        this.show(progress = true)

        // The view model is scoped to the fragment, so its accumulated members and offset outlive
        // a recreated view.
        val viewModel = ViewModelProvider(this).get(AttendeesViewModel::class.java)

        val sessionId = this.arguments?.getString(ARG_ID)

        // Passing an observer first removes any observers registered under this fragment, so
        // repeated view creation leaves one callback.
        viewModel.loadAttendees(this, sessionId, Observer { data ->
            val isList = !data.isNullOrEmpty()

            // The empty view appears only when the delivered list is null or has no items.
            this.show(false, !isList, isList)

            // The first delivery creates the adapter; later deliveries hand the accumulated list
            // to the existing adapter.
            if (list?.adapter == null) {
                list?.adapter = AttendeesAdapter(data)
            } else {
                (list?.adapter as AttendeesAdapter).setData(data)
            }

            // Clearing first keeps listeners from piling up across updates, since one is added on
            // every non-empty delivery.
            list.clearOnScrollListeners()

            if (!data.isNullOrEmpty() && list != null) {
                list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        val count = recyclerView.childCount
                        if (recyclerView.layoutManager != null) {
                            val manager = recyclerView.layoutManager as LinearLayoutManager?
                            val itemCount = manager!!.itemCount
                            // For example, 8 children on screen starting at position 12 out of 25
                            // items gives (8 + 12) / 25 = 0.80, which triggers the next load.
                            val threshold: Float = (count + manager.findFirstVisibleItemPosition()).toFloat() / itemCount.toFloat()
                            // Load the next page once 80% of the loaded items have been scrolled through
                            if (threshold >= 0.80f) {
                                // Removing the listener before loading stops each further scroll
                                // event from requesting the same page again.
                                list.removeOnScrollListener(this)
                                // No observer is passed, so the callback registered on the first
                                // load keeps receiving results.
                                viewModel.loadAttendees(viewLifecycleOwner, sessionId)
                            }
                        }
                    }
                })
            }
        })
    }

    /**
     * Every flag defaults to false, so each call hides whichever views it does not name.
     */
    private fun show(progress: Boolean = false, empty: Boolean = false, list: Boolean = false) {
        view?.let { root ->
            root.findViewById<View>(R.id.progress)?.visibility = if (progress) View.VISIBLE else View.GONE
            root.findViewById<View>(R.id.empty)?.visibility = if (empty) View.VISIBLE else View.GONE
            root.findViewById<View>(R.id.list)?.visibility = if (list) View.VISIBLE else View.GONE
        }
    }

    class AttendeesViewModel : BaseLiveViewModel() {
        /**
         * Holds every member loaded so far across all pages, not just the latest page.
         */
        val ldMembers = MutableLiveData<ArrayList<Toplink.Member>?>()
        // Offset of the next page to load; -1 once no more results are available
        private var from: Int = 0

        fun loadAttendees(owner: LifecycleOwner, sessionId: String?, observer: Observer<ArrayList<Toplink.Member>?>? = null) {

            observer?.let {
                ldMembers.removeObservers(owner)
                ldMembers.observe(owner, observer)
            }

            // A negative offset means paging has ended; no request runs and nothing is posted, so
            // the observer is not called again.
            if (from >= 0) {
                executeAsync {
                    // A failed request becomes null and is then handled like an empty page, which
                    // ends paging.
                    val data = try {
                        EventsServiceManager.instance.getSessionParticipants(sessionId, from)
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                        null
                    }
                    var members: ArrayList<Toplink.Member>? = null
                    if (data?.data != null) {
                        members = ArrayList()
                        // Each search result's document is cast to a member.
                        for (search in data.data!!) members.add(search.document as Toplink.Member)
                    }
                    // Later pages are appended to the list already held by the LiveData rather
                    // than replacing it.
                    var results = ldMembers.value
                    if (results != null) {
                        if (members != null) {
                            results.addAll(members)
                        }
                    } else {
                        if (members != null) {
                            results = members
                        }
                    }
                    if (members.isNullOrEmpty()) {
                        members = null
                    }
                    // Starting at 0, a page of 20 moves the offset to 20; a following empty or
                    // failed page sets it to -1.
                    from = if (members != null) from + members.size else -1
                    // postValue hands the result to the main thread; if the first page failed,
                    // null is delivered and the empty view is shown.
                    ldMembers.postValue(results)
                }
            }
        }
    }

    class AttendeesAdapter(data: ArrayList<Toplink.Member>?) : RecyclerViewArrayListAdapter<Toplink.Member, AttendeesAdapter.ViewHolder>(data) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(ToplinkUtils.inflate(parent, R.layout.participant_list_item))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A position with no matching item binds nothing, leaving the holder's previous
            // content in place.
            this.data?.getOrNull(position)?.let { res ->
                ImageUtils.loadImage(holder.avatar, res.thumbnail_url, R.drawable.john_doe,
                        R.drawable.john_doe)
                holder.name.text = res.name
                holder.organization.text = res.organizationName
                holder.position.text = res.positionTitle()
                // The tapped member is handed to the hosting MainActivity to show as a detail
                // screen.
                holder.itemView.setOnClickListener { view ->
                    (view.context as MainActivity?)?.showDetail(MemberDetailFragment.newInstance(res))
                }
            }
        }

        /**
         * Looks up the row's views once, when the holder is created, so binding does not search
         * the layout again.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var avatar: ImageView = itemView.findViewById(R.id.participant_list_avatar)
            var name: TextView = itemView.findViewById(R.id.participant_list_name)
            var organization: TextView = itemView.findViewById(R.id.participant_list_organization)
            var position: TextView = itemView.findViewById(R.id.participant_list_position)
        }
    }
}
