/*
 * Shows a form for declining or cancelling a bilateral meeting with an optional message, and sends
 * that request from a toolbar menu item. newInstance stores the container and the cancel flag.
 * onViewCreated reads the flag from the arguments, gets the view model and seeds it with the
 * container, and in cancel mode swaps the heading texts. Tapping the menu item logs a tracking
 * event, shows a progress dialog and runs the service call through the view model's executeAsync.
 * Back on the UI thread it either pops this screen and notifies the target fragment, or shows an
 * error alert.
 */
package com.galnotro.maa.ui.fragments.events

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.BaseActivity
import com.galnotro.maa.ui.fragments.base.DetailFragment

class BilateralDeclineDetailFragment : DetailFragment() {

    /**
     * Set only by newInstance. When it is null, initViewModel leaves whatever container the view
     * model already holds.
     */
    private var containerForInit: Toplink.BilateralDetailsContainer? = null
    /**
     * Chooses the cancel wording and the "cancel" tracking action; false means decline.
     */
    private var isCancelMeeting = false

    protected var mViewModel: BilateralContainerViewModel? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bilateral_decline_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The argument wins; if the key is missing, the field's current value is kept as the
        // default.
        arguments?.let { isCancelMeeting = it.getBoolean(ARG_CANCEL_MEETING, isCancelMeeting) }
        // The click handler reads the session from mViewModel, so this must run before the menu
        // can be used.
        initViewModel()

        val toolbar = view.findViewById(R.id.main_toolbar) as Toolbar?
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        toolbar?.setTitle(R.string.bilateral_meeting)

        // Only cancel mode replaces texts; decline mode keeps the texts from the layout.
        if (isCancelMeeting) {
            view.findViewById<TextView>(R.id.decline_title)?.setText(R.string.bilateral_cancel_title)
            view.findViewById<TextView>(R.id.decline_info)?.setText(R.string.bilateral_cancel_info)
        }

        // Without this call, onCreateOptionsMenu never runs and the send item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_decline_bilateral, menu)
        val menuItem = menu.findItem(R.id.menu_decline)
        if (isCancelMeeting) {
            menuItem.setTitle(resources.getString(R.string.bilateral_cancel_title))
        }
        menuItem.setOnMenuItemClickListener {
            (activity as BaseActivity).hideKeyboard()
            // The dialog is indeterminate and not cancelable; only the code below, which
            // dismisses it, closes it.
            val dialog = ProgressDialog.show(context, null, "Please wait", true, false)
            val id = mViewModel?.bilateralContainer?.session?.id
            val message = view?.findViewById<EditText>(R.id.add_message)?.text.toString()
            val action = if (isCancelMeeting) "cancel" else "decline"
            val session = mViewModel?.bilateralContainer?.session
            val type = if (session?.virtual == true) "virtual bilateral" else "bilateral"
            val event = CurrentEvent.load()
            // Keys and values alternate in one array that is spread into the varargs.
            Tracker.track(context, "Send request", *arrayOf(
                "action", action,
                "type", type,
                "entityName", event?.englishName,
                "eventId", event?.id,
                "entityId", session?.id,
                "entityName", session?.name,
                "entityType", "Session"
            ))
            // With no session id, no request is sent and the dialog is closed at once.
            if (id != null) {
                mViewModel?.executeAsync {
                    try {
                        EventsServiceManager.instance.declineOrCancelBilateral(id, message)
                        // The refresh runs before the switch to the UI thread, so the list is
                        // reloaded before this screen is popped.
                        mViewModel?.fullRefreshForBilateralList()
                        activity?.runOnUiThread {
                            dialog.dismiss()
                            activity?.supportFragmentManager?.popBackStack()
                            // The result code is RESULT_CANCELED and no intent is passed, so only
                            // the request code carries the outcome.
                            targetFragment?.onActivityResult(RequestCode.DECLINED_BILATERAL_MEETING, Activity.RESULT_CANCELED, null)
                        }
                    } catch (e: Exception) {
                        // An exception from either the service call or the refresh ends up here;
                        // the dialog is closed and an alert is shown.
                        activity?.runOnUiThread {
                            dialog.dismiss()
                            displayAlertErrorWithMessage("Cannot perform action. Please try again later")
                        }
                        Utils.printStackTrace(e)
                    }
                }
            } else {
                dialog.dismiss()
            }
            true
        }
    }

    fun displayAlertErrorWithMessage(message: String) {
        // Returns without showing anything if the fragment is detached, for example when the
        // failure arrives after the user has left.
        if (activity == null) {
            return;
        }
        val dialog = AlertDialog.Builder(activity!!).create()
        dialog.setTitle(message)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok") { dialog, _ -> dialog.dismiss() }
        dialog.show()
    }

    protected fun initViewModel() {
        // The view model is scoped to this fragment, so it and its container survive configuration
        // changes.
        mViewModel = ViewModelProvider(this).get(BilateralContainerViewModel::class.java)
        containerForInit?.let { mViewModel?.bilateralContainer = it }
    }

    companion object {

        private const val ARG_CANCEL_MEETING = "isCancelMeeting"

        /**
         * Only the session id and the cancel flag go into the arguments bundle. The container
         * is held in a plain field, so it reaches the fragment only through this factory.
         */
        fun newInstance(container: Toplink.BilateralDetailsContainer?, isActuallyCancelMeeting: Boolean): BilateralDeclineDetailFragment {
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, container?.session?.id)
            args.putBoolean(ARG_CANCEL_MEETING, isActuallyCancelMeeting)
            val fragment = BilateralDeclineDetailFragment()
            fragment.arguments = args
            fragment.containerForInit = container
            // The flag is also set on the field so it holds before onViewCreated runs; the
            // argument restores it after recreation.
            fragment.isCancelMeeting = isActuallyCancelMeeting
            return fragment
        }
    }

}
