/*
 * Shows a screen where the user declines or cancels a bilateral meeting and can add a message. The
 * cancel flag lives in the fragment arguments, and the meeting is kept in a nested ViewModel so
 * that it survives recreation. The flag picks the toolbar title, the send button label and the
 * body texts. Tapping send shows a blocking progress dialog, records a tracking event and passes
 * the message to the ViewModel. The ViewModel calls the events service in the background and
 * reports the result through LiveData; on success the fragment pops itself off the back stack,
 * otherwise it shows an alert.
 */
package com.galnotro.maa.ui.fragments.events

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.displayAlertWithTitleAndAction
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.toplink.Toplink.AgendaItem
import com.galnotro.maa.ui.BaseActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class MeetingDeclineFragment : Fragment() {

    companion object {
        private val CLASS = MeetingDeclineFragment::class.java
        private val ARG_CANCEL = "$CLASS.cancel"

        /**
         * Only the cancel flag goes into the arguments Bundle; the meeting is kept in a plain
         * field, which is null again after the system recreates the fragment, so onViewCreated
         * restores it from the ViewModel.
         */
        fun newInstance(meeting: AgendaItem?, cancel: Boolean): MeetingDeclineFragment {
            val fragment = MeetingDeclineFragment()
            Bundle().apply {
                putBoolean(ARG_CANCEL, cancel)
                fragment.arguments = this
            }
            fragment.meeting = meeting
            return fragment
        }
    }

    private var meeting: AgendaItem? = null

    private var progressDialog: ProgressDialog? = null

    private val viewModel by viewModels<MeetingDeclineViewModel>()

    /**
     * Without arguments this reads as false, so the screen falls back to decline mode.
     */
    val cancel: Boolean
        get() = arguments?.getBoolean(ARG_CANCEL) == true

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bilateral_decline_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On the first view creation the ViewModel is empty and takes the meeting from the field;
        // after a configuration change the field is null while the ViewModel still holds the
        // meeting, so the value is copied back.
        if (viewModel.meeting == null) {
            viewModel.meeting = meeting
        } else {
            meeting = viewModel.meeting
        }

        setupTopToolbar()
        setupContent()
    }

    override fun onDestroyView() {
        // Dismissing here keeps a dialog that is still showing from outliving the view it was
        // opened from.
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroyView()
    }

    private fun setupTopToolbar() {
        val rootToolbar = view?.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(rootToolbar)

        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowCustomEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowTitleEnabled(false)

        val cv = LayoutInflater.from(context).inflate(
                R.layout.toolbar_custom_view_meeting_request_choose_date,
                null
        )

        val titleTV = cv.findViewById<TextView>(R.id.titleForToolbar)
        titleTV.text = getString(if (cancel) R.string.bilateral_cancel_title else R.string.bilateral_decline_title )

        cv?.findViewById<TextView>(R.id.sendButtonForToolbar)?.also { sb ->
            sb.visibility = View.VISIBLE
            sb.isEnabled = true
            sb.text = getString(if (cancel) R.string.cancel else R.string.decline )
            sb.setOnClickListener {
                (activity as BaseActivity).hideKeyboard()
                // Indeterminate and not cancelable, so the user cannot send a second request until
                // the callback dismisses it.
                val pb = ProgressDialog.show(context, null, "Please wait", true, false)
                progressDialog = pb

                val message = view?.findViewById<EditText>(R.id.add_message)?.text.toString()

                val action = if (cancel) "cancel" else "decline"
                // Only a meeting whose virtual flag is exactly true counts as virtual; a null
                // meeting is tracked as a plain bilateral.
                val type = if (meeting?.virtual == true) "virtual bilateral" else "bilateral"
                val event = CurrentEvent.load()
                Tracker.track(context, "Send request", "action", action, "type", type,
                    "entityName", event?.englishName, "eventId", event?.id ,"entityId", meeting?.id,"entityName", meeting?.name ?: null, "entityType", "Session")

                // The callback is tied to viewLifecycleOwner, so a result that arrives after the
                // view is destroyed is not delivered to this closure.
                viewModel.declineOrCancelMeeting(viewLifecycleOwner, message
                ) { success ->
                    pb.dismiss()
                    if (success) {
                        // Returns to the previous screen once the service call has finished
                        // without an exception.
                        parentFragmentManager.popBackStack()
                    } else {
                        displayAlertWithTitleAndAction(requireContext(), "Cannot perform action. Please try again later"){

                        }
                    }
                }
            }
        }

        (activity as AppCompatActivity?)?.supportActionBar
                ?.setCustomView(cv)
    }

    private fun setupContent() {

        val title = view?.findViewById<TextView>(R.id.decline_title)
        val info = view?.findViewById<TextView>(R.id.decline_info)

        if (cancel) {
            title?.setText(R.string.bilateral_cancel_title_content)
            info?.setText(R.string.bilateral_cancel_info)
        } else {
            title?.setText(R.string.bilateral_decline_title_content)
            info?.setText(R.string.bilateral_decline_info)
        }

    }

    class MeetingDeclineViewModel : BaseLiveViewModel() {

        var meeting: AgendaItem? = null
        private val ldSuccess = MutableLiveData<Boolean>()

        fun declineOrCancelMeeting(
            owner: LifecycleOwner, message: String?,
            success: Observer<Boolean>
        ) {
            // Dropping this owner's earlier observers means repeated taps deliver each result to
            // only the newest callback.
            ldSuccess.removeObservers(owner)
            // A value already held from an earlier request is dispatched while observing starts
            // and is skipped.
            var attached = false
            ldSuccess.observe(owner, Observer { if (attached) success.onChanged(it) })
            attached = true

            // postValue is used because the result is set from the background work, and LiveData
            // hands it to the observer on the main thread.
            executeAsync {
                try {
                    EventsServiceManager.instance
                        .declineOrCancelBilateral(meeting?.id, message)
                    ldSuccess.postValue(true)
                } catch (e: Exception) {
                    ldSuccess.postValue(false)
                    Utils.printStackTrace(e)
                }
            }
        }
    }

}
