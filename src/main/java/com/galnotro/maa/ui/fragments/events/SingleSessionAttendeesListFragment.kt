/*
 * Shows a paged list of the people attending one session, under a header with the session's image,
 * title and time range. The fragment stores its session in a ViewModel and asks it for one page at
 * the current offset. The ViewModel fetches that page in an async task and posts it to LiveData.
 * The fragment's observer appends each page to the adapter, moves the offset on by the page size
 * and toggles an empty view. Scrolling near the end asks for the next page, and a loading flag
 * keeps requests from overlapping.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.displayAlertNoAccessForDigitalMembers
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.data.toplink.Toplink.Session
import com.galnotro.maa.data.toplink.Toplink.UserDigitalMemberPermission
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.base.SessionTopDetailFragment
import java.text.SimpleDateFormat

class SingleSessionAttendeesListFragment : Fragment() {
    /**
     * Set by newInstance; when it is null, onActivityCreated restores it from the ViewModel.
     */
    var session: Session? = null

    /**
     * True from load until the observer gets a result; the scroll listener won't request another
     * page while it is set.
     */
    private var mIsLoading = false
    /**
     * Offset passed to getParticipants: it starts at 1 and grows by each page's size, so a page of
     * 20 moves it from 1 to 21; 0 means paging has stopped.
     */
    private var mListOffset = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = R.layout.base_detail_list_fragment
        val v = inflater.inflate(layoutId, container, false)

        // The header layout is added only if the base layout has a top container.
        val topContainer: ViewGroup? = v?.findViewById(R.id.top_container)
        if (topContainer != null) {
            inflater.inflate(R.layout.details_title_container, topContainer, true)
        }

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Paging restarts from the first page whenever the activity-created step runs again.
        mListOffset = 1
        setupTopDetails()
        val list = view?.findViewById<RecyclerView>(R.id.list)
        list?.layoutManager = LinearLayoutManager(context)

        val progress = view?.findViewById<View>(R.id.progress)
        progress?.visibility = View.VISIBLE

        val viewModel = ViewModelProvider(this).get(SingleSessionParticipantsViewModel::class.java)
        // A session given through newInstance is stored in the ViewModel; when the field is null,
        // the ViewModel's session is used instead.
        if (session == null) {
            session = viewModel.session
        } else {
            viewModel.session = session
        }

        // Runs on the main thread for each posted page, only while the view's lifecycle is active,
        // and clears the loading flag so the next page can be requested.
        viewModel.observeMembers(viewLifecycleOwner) {
            mIsLoading = false
            progress?.visibility = View.GONE

            // An empty or missing page resets the offset to 0, which stops further paging
            mListOffset = it?.size?.takeIf { it > 0 }?.let { it + mListOffset } ?: 0

            // The first result becomes the adapter's list as is, even if null; later non-empty
            // pages are appended to it and empty or null pages leave it unchanged.
            if (list?.adapter == null) {
                list?.adapter = ParticipantsAdapter(it)
            } else {
                val adapter = list?.adapter as ParticipantsAdapter
                it?.takeIf { it.isEmpty().not() }?.let {
                    // The list can still be null if the first result was null, so a new one is
                    // started.
                    val data = adapter.data ?: ArrayList()
                    data.addAll(it)
                    adapter.data = data
                }
            }

            val adapter = list?.adapter as? ParticipantsAdapter
            val data = adapter?.data
            // Null or empty data shows the empty view. A list with rows hides it.
            view?.findViewById<View>(R.id.test_empty_content_view)?.let {
                it.visibility = if (data.isNullOrEmpty()) View.VISIBLE else View.GONE
            }
        }

        list?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Skips while a request is in flight or after an empty or failed page set the
                // offset to 0.
                if (mIsLoading || mListOffset < 1) {
                    return
                }

                val visibleItemCount = recyclerView.childCount
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                layoutManager?.let {
                    val totalItemCount = it.itemCount
                    val pastVisibleItems = it.findFirstVisibleItemPosition()

                    // Fraction of loaded rows reached: with 4 children on screen, first visible
                    // position 12 and 20 items, (4 + 12) / 20 = 0.8, which triggers the next load.
                    val reachedRatio = (visibleItemCount + pastVisibleItems).toFloat() / totalItemCount

                    if (reachedRatio >= 0.8f && mListOffset >= 1) {
                        load(viewModel)
                    }
                }
            }

            // Image loading for the list is paused while the list moves and resumed once it is
            // idle.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageUtils.resume(context, ImageUtils.TAG_LIST)
                } else {
                    ImageUtils.pause(context, ImageUtils.TAG_LIST)
                }
            }
        })

        // Requests the first page at offset 1.
        load(viewModel)
    }

    private fun load(viewModel: SingleSessionParticipantsViewModel) {
        // Set before the request so scroll events are ignored until the observer receives the
        // result.
        mIsLoading = true
        viewModel.getParticipants(mListOffset)
    }

    private fun setupTopDetails() {
        val vSession = session
        if (vSession != null) {
            view?.findViewById<ImageView>(R.id.image)?.let {
                // The placeholder depends on the session type and is used both while loading and
                // when there is no photo.
                val placeholderId = SessionTopDetailFragment.getPlaceholder(vSession.type)

                if (vSession.photoUrl.isNullOrBlank()) {
                    it.setImageResource(placeholderId)
                } else {
                    ImageUtils.loadImage(vSession.photoUrl, it, placeholderId)
                }
            }

            // The session name can hold HTML markup, which fromHtml turns into styled text.
            view?.findViewById<TextView>(R.id.test_title_collapsing_toolbar)?.text = Html.fromHtml(vSession.name)

            // The start shows weekday, day, month and time and the end only the time, giving a
            // subtitle such as "Monday 04 Mar 10:00 - 11:30".
            val vStartDate = vSession.startDate()?.let {
                val dateFormatter = SimpleDateFormat("EEEE dd MMM HH:mm", LocaleUtils.locale)
                dateFormatter.format(it)
            }

            val vEndDate = vSession.endDate()?.let {
                val dateFormatter = SimpleDateFormat("HH:mm", LocaleUtils.locale)
                dateFormatter.format(it)
            }

            view?.findViewById<TextView>(R.id.test_subtitle1_collapsing_toolbar)?.text = "$vStartDate - $vEndDate"
        }
    }

    /**
     * Binds Member rows from a list that may be null.
     */
    private class ParticipantsAdapter(data: ArrayList<Member>?) : RecyclerViewArrayListAdapter<Member, ParticipantsAdapter.ParticipantViewHolder>(data) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.participant_list_item, parent, false)
            return ParticipantViewHolder(view)
        }

        override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {

            data?.get(position)?.let { member ->
                ImageUtils.loadParticipantImage(member.photoUrlToDisplay, holder.avatar)

                holder.name.text = member.name
                holder.organization.text = member.organizationName
                holder.position.text = member.positionTitle()

                // The note icon is always hidden in this list.
                holder.note.visibility = View.GONE

                holder.itemView.setOnClickListener {
                    // Digital members get an alert in place of the participant detail.
                    if (UserDigitalMemberPermission.isDigitalMember()) displayAlertNoAccessForDigitalMembers(holder.name.context, "Participants")
                    else {
                        val detailFragment = ParticipantDetailFragment.newInstance(member, null, null, null)
                        // The detail fragment is shown through the host MainActivity.
                        val context = holder.itemView.context as MainActivity?
                        context?.showDetail(detailFragment, false)
                    }
                }
            }
        }

        class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var avatar: ImageView = itemView.findViewById(R.id.participant_list_avatar)

            var note: ImageView = itemView.findViewById(R.id.participant_list_note)

            var name: TextView = itemView.findViewById(R.id.participant_list_name)
            var organization: TextView = itemView.findViewById(R.id.participant_list_organization)
            var position: TextView = itemView.findViewById(R.id.participant_list_position)

            var type: TextView = itemView.findViewById(R.id.participant_list_contribution_type)
        }
    }

    class SingleSessionParticipantsViewModel : BaseLiveViewModel() {

        /**
         * Holds the last fetched page; it is null when the fetch threw or the session had no id.
         */
        private val ldMembers = MutableLiveData<ArrayList<Member>?>()

        /**
         * Kept here so the session is still available when the fragment is recreated.
         */
        var session: Session? = null

        fun observeMembers(owner: LifecycleOwner, observer: (ArrayList<Member>?) -> Unit) {
            ldMembers.observe(owner, Observer { observer(it) })
        }

        /**
         * The index is the fragment's offset; exceptions are logged and null is posted, so the
         * observer still clears its loading flag and sets the offset to 0.
         */
        fun getParticipants(index: Int) {
            executeAsync {
                var data: ArrayList<Member>? = null
                try {
                    session?.id?.let {
                        data = EventsServiceManager.instance.getSingleSessionSessionParticipants(it, index)
                    }
                } catch (ex: Exception) {
                    Utils.printStackTrace(ex)
                }

                // postValue can be called from any thread and delivers the value to observers on
                // the main thread.
                ldMembers.postValue(data)
            }
        }
    }

    companion object {
        /**
         * Sets the session before the fragment is attached, so onActivityCreated copies it into
         * the ViewModel.
         */
        fun newInstance(session: Session): SingleSessionAttendeesListFragment {
            val fragment = SingleSessionAttendeesListFragment()
            fragment.session = session
            return fragment
        }
    }
}
