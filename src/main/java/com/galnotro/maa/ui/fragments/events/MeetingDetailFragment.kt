package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.R
import com.galnotro.maa.common.BilateralAction
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.SendbirdMessagesService
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.base.DetailFragment

/**
 * A bilateral meeting or meeting request of the agenda: what, when, where, with whom and its
 * status, and the actions the server allows on it (accept first). Accepting goes through room
 * choice, declining and cancelling through the decline screen, proposing a new time through the
 * date and time screen; the meeting is loaded again whenever this screen shows again.
 */
class MeetingDetailFragment : DetailFragment() {

    private var mViewModel: MeetingDetailViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.meeting_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        toolbar?.setTitle(R.string.bilateral_meeting)

        val viewModel = ViewModelProvider(this).get(MeetingDetailViewModel::class.java)
        mViewModel = viewModel
        viewModel.observeMeeting(viewLifecycleOwner, { meeting -> showMeeting(meeting) }, { e ->
            view.findViewById<View>(R.id.progressContainer)?.visibility = View.GONE
            view.findViewById<TextView>(R.id.meeting_status)?.text = e.message ?: getString(R.string.action_error)
        })
        view.findViewById<View>(R.id.progressContainer)?.visibility = View.VISIBLE
        viewModel.loadMeeting(detailId)
    }

    private fun showMeeting(meeting: Toplink.AgendaItem?) {
        val view = view ?: return
        view.findViewById<View>(R.id.progressContainer)?.visibility = View.GONE
        if (meeting == null) {
            view.findViewById<TextView>(R.id.meeting_status)?.setText(R.string.action_error)
            return
        }

        view.findViewById<TextView>(R.id.meeting_title)?.text = meeting.name
        view.findViewById<TextView>(R.id.meeting_date)?.text = meeting.getDisplayDate()
        view.findViewById<TextView>(R.id.meeting_location)?.text = if (meeting.virtual) {
            getString(R.string.online_meeting)
        } else {
            listOfNotNull(meeting.roomName, meeting.fullLocation ?: meeting.location).joinToString(", ")
        }
        view.findViewById<TextView>(R.id.meeting_virtual_info)?.visibility = if (meeting.virtual) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.meeting_status)?.text = meeting.status
        view.findViewById<TextView>(R.id.meeting_description)?.text = meeting.description

        // One line per person: "Hosted by Ann Smith, Org" / "With Ben Jones, Org".
        view.findViewById<TextView>(R.id.meeting_participants)?.text = meeting.roles?.joinToString("\n") { role ->
            listOfNotNull(role.type, listOfNotNull(role.constituentName, role.organizationName).joinToString(", "))
                .joinToString(" ")
        }

        val actionsContainer = view.findViewById<LinearLayout>(R.id.meeting_actions) ?: return
        actionsContainer.removeAllViews()
        meeting.actions?.map { BilateralAction(it) }?.sorted()?.forEach { action ->
            val icon = when (action.action) {
                BilateralAction.ACTION_ACCEPT -> R.drawable.bilateral_accept
                BilateralAction.ACTION_DECLINE, BilateralAction.ACTION_CANCEL -> R.drawable.bilateral_decline
                BilateralAction.ACTION_PROPOSE_NEW_TIME -> R.drawable.bilateral_propose_new_time
                BilateralAction.ACTION_SEND_MESSAGE -> R.drawable.bilateral_send_message
                else -> null
            }
            val row = getNavigationTextView(action.toString(), icon?.let { resources.getDrawable(it) })
            row.isEnabled = Utils.isOnline()
            row.setOnClickListener { onActionClick(meeting, action.action) }
            separatorView?.let { actionsContainer.addView(it) }
            actionsContainer.addView(row)
        }
    }

    private fun onActionClick(meeting: Toplink.AgendaItem, action: String) {
        val mainActivity = activity as MainActivity? ?: return
        when (action) {
            BilateralAction.ACTION_ACCEPT ->
                mainActivity.showDetail(MeetingRequestConfirmedLocationFragment.newInstance(meeting), false)
            BilateralAction.ACTION_DECLINE ->
                mainActivity.showDetail(MeetingDeclineFragment.newInstance(meeting, false), false)
            BilateralAction.ACTION_CANCEL ->
                mainActivity.showDetail(MeetingDeclineFragment.newInstance(meeting, true), false)
            BilateralAction.ACTION_PROPOSE_NEW_TIME ->
                mainActivity.showDetail(MeetingRequestChooseDateTimeFragment.newInstance(meeting), false)
            BilateralAction.ACTION_SEND_MESSAGE -> {
                // The message goes to the other side of the meeting.
                val otherSide = meeting.otherSide?.constituentId
                if (otherSide != null && Utils.isOnline() && SendbirdMessagesService.isMessagingEnabled()) {
                    mainActivity.navigateToMessageForParticipantId(otherSide)
                }
            }
        }
    }

    class MeetingDetailViewModel : BaseLiveViewModel() {
        private val ldMeeting = MutableLiveData<Toplink.AgendaItem?>()
        private val ldError = MutableLiveData<Exception>()

        fun loadMeeting(meetingId: String?) {
            executeAsync {
                try {
                    ldMeeting.postValue(EventsServiceManager.instance.getBilateralDetails(meetingId))
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                    ldError.postValue(e)
                }
            }
        }

        fun observeMeeting(owner: LifecycleOwner, observer: (Toplink.AgendaItem?) -> Unit, errorObserver: (Exception) -> Unit) {
            ldMeeting.removeObservers(owner)
            ldError.removeObservers(owner)
            ldMeeting.observe(owner) { observer(it) }
            ldError.observe(owner) { errorObserver(it) }
        }
    }

    companion object {
        fun newInstance(meetingId: String?, origin: String? = null): MeetingDetailFragment {
            val fragment = MeetingDetailFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_ID, meetingId)
                putString("origin", origin)
            }
            return fragment
        }
    }
}
