/*
 * Shows an event's HTML description and a row of co-chair avatars, reading both from an
 * EventDetailsViewModel shared with the parent fragment when there is one. Once the activity
 * exists it binds the view model, draws whatever is already loaded, then asks for the co-chairs of
 * the event id in its arguments. Every event or co-chair update, success or error, redraws both
 * sections. Tapping a co-chair opens their detail, and tapping the last "more" item opens the full
 * co-chair list.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TableRow
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.displayAlertNoAccessForDigitalMembers
import com.galnotro.maa.connection.ToplinkConnectionManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.ParticipantDetailFragment

import de.hdodenhof.circleimageview.CircleImageView

class EventOverviewFragment : Fragment() {

    private var mViewModel: EventDetailsViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.event_overview, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViewModel()
        updateUI()
        // Loading starts only after initViewModel has registered observers, so the result reaches
        // updateUI; without an event id argument nothing is loaded.
        arguments?.getString(ARG_EVENT_ID)?.let { mViewModel?.loadEventCoChairs(it) }
    }

    private fun initViewModel() {
        // Scoping to the parent fragment lets sibling fragments share one view model and its
        // loaded data; with no parent this fragment owns it.
        mViewModel = ViewModelProvider(parentFragment ?: this).get(EventDetailsViewModel::class.java)
        mViewModel?.observeEvent(this, Observer<Toplink.Event?> { updateUI() }, Observer<Exception?> { updateUI() })
        mViewModel?.observeCoChairs(this, Observer<Array<Toplink.Member>?> { updateUI() }, Observer<Exception?> { updateUI() })
    }

    private fun updateUI() {
        mViewModel?.run {
            updateDescription(event)
            updateCoChairsSection(event, getCoChairs())
        }
    }

    private fun updateDescription(event: Toplink.Event?) {
        event?.let {
            if (it.description != null) {

                view?.findViewById<WebView>(R.id.description)?.apply {
                    settings?.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView,
                                                              request: WebResourceRequest): Boolean {
                            // URLs that parseNavigationUrl handles are consumed in-app; any other
                            // URL falls back to the default WebViewClient decision.
                            return ToplinkConnectionManager.parseNavigationUrl(activity as MainActivity, request.url) ||
                                    super.shouldOverrideUrlLoading(view, request)
                        }
                    }
                    // Empty base and history URLs; the description string itself is rendered as
                    // HTML.
                    loadDataWithBaseURL("", it.description, "text/html", "UTF-8", "")
                }
            }
        }
    }

    private fun updateCoChairsSection(event: Toplink.Event?, members: Array<Toplink.Member>?) {
        event ?: return

        val coChairsTitle = view?.findViewById<View>(R.id.co_chairs_title)
        // Requires the fragment view to exist, because the result is cast to a non-null TableRow.
        val row = view?.findViewById<View>(R.id.co_chairs) as TableRow

        if (members != null && members.isNotEmpty()) {
            coChairsTitle?.visibility = View.VISIBLE
            row.visibility = View.VISIBLE

            // the last child of the row is the "more" item
            val moreIndex = row.childCount - 1

            //bind chair
            (0 until moreIndex).forEach { i ->
                val childView = row.getChildAt(i)
                // Extra slots become INVISIBLE rather than GONE so they keep their space; with
                // four avatar slots and two members, slots 2 and 3 are hidden.
                if (i > members.size - 1) {
                    childView.visibility = View.INVISIBLE
                } else {
                    //bind
                    val avatar = childView.findViewById<CircleImageView>(R.id.avatar)
                    ImageUtils.loadParticipantImage(members[i].photo_url, avatar)
                    childView.findViewById<TextView>(R.id.name).text = members[i].full_name
                    childView.visibility = View.VISIBLE
                    // Captured per iteration so each listener opens its own member.
                    val member = members[i]
                    childView.setOnClickListener {

                        // Digital members see an alert instead of the participant detail.
                        if (Toplink.UserDigitalMemberPermission.isDigitalMember()) {
                            displayAlertNoAccessForDigitalMembers(activity, "User")
                        } else {
                            val fragment = ParticipantDetailFragment.newInstance(member, arguments?.getString(ARG_EVENT_ID), arguments?.getString(ARG_EVENT_NAME), null)
                            (activity as MainActivity).showDetail(fragment, false)
                        }
                    }
                }
            }
            val childView = row.getChildAt(moreIndex)
            // Example: a row of four children gives moreIndex 3, so five members fill three slots
            // and the more item shows a count of 2.
            if (members.size > moreIndex) {
                val moreText = childView.findViewById<TextView>(R.id.more)
                moreText.text = getString(R.string.more_count, members.size - moreIndex)
                moreText.setOnClickListener {
                    val fragment = EventCoChairsFragment.newInstance(members, event.id, event.name)
                    (activity as MainActivity).showDetail(fragment, false)
                }
                childView.visibility = View.VISIBLE
            } else {
                childView.visibility = View.INVISIBLE
            }
        } else {
            // A null or empty member array removes both title and row from layout.
            coChairsTitle?.visibility = View.GONE
            row.visibility = View.GONE
        }
    }

    companion object {
        private val CLASS = EventOverviewFragment::class.java.name

        /**
         * Keys carry the class name so they stay distinct from other bundle keys.
         */
        val ARG_EVENT_ID = CLASS + ".eventId"
        val ARG_EVENT_NAME = CLASS + ".eventName"
    }
}
