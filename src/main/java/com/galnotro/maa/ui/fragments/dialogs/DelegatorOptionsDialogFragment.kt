/*
 * Shows a small action menu for one delegator, who is passed in the arguments under
 * DelegatorListFragment.ARG_DELEGATOR. onCreateDialog builds and shows the alert dialog with an
 * inflated list layout. onActivityCreated then finds the list inside that dialog and binds the two
 * options to it. A tap dismisses the menu and branches on the tapped row's text. Switch user
 * clears calendar sync for the current event, records the switch and opens
 * SwitchUserDialogFragment. Change password hands the same arguments and this menu's own target
 * fragment on to EnterSpousePasswordDialogFragment.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.connection.CalendarSyncService
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Delegator
import com.galnotro.maa.ui.SmartListView
import com.galnotro.maa.ui.fragments.events.DelegatorListFragment

class DelegatorOptionsDialogFragment : DialogFragment() {

    /**
     * An empty Bundle is created up front so a caller can put the delegator into arguments before
     * showing the dialog.
     */
    init {
        arguments = Bundle()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle("Choose an action")
        builder
                .setNeutralButton(R.string.cancel, null)
        builder.setView(activity?.layoutInflater?.inflate(R.layout.delegator_options_list, null))

        // show() returns an AlertDialog that already contains the inflated view, which is what
        // lets onActivityCreated look up R.id.list through dialog.
        return builder.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The array order is the row order, so Switch user is always the first row and Change
        // password the second.
        val options = arrayOf(SWITCH_USER, CHANGE_PASSWORD)
        val adapter = activity?.let { SmartListView.SmartArrayAdapter(it, android.R.layout.simple_list_item_1, options) }
        val listView = dialog?.findViewById<SmartListView>(R.id.list)
        listView?.adapter = adapter
        listView?.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                dismiss()
                // The branch is chosen by the displayed text, so each row label must equal one of
                // the constants exactly. The cast relies on simple_list_item_1 rows being
                // TextViews.
                when ((view as TextView).text.toString()) {
                    SWITCH_USER -> {
                        val delegator = arguments?.getParcelable<Delegator?>(DelegatorListFragment.ARG_DELEGATOR)
                        val event = CurrentEvent.load()
                        CalendarSyncService.clear(event?.name)
                        Tracker.track(context, "Switch user", "newUserId", delegator?.id, "newUserName", delegator?.fullName)
                        SwitchUserDialogFragment.newInstance(delegator?.id).show(fragmentManager)
                    }
                    CHANGE_PASSWORD -> {
                        val changeSpousePasswordDialog = EnterSpousePasswordDialogFragment()
                        val args = changeSpousePasswordDialog.arguments
                        if (args != null) {
                            // Pass the selected delegator on to the password dialog
                            args.putAll(this@DelegatorOptionsDialogFragment.arguments)
                        }
                        // This menu has already been dismissed, so the caller's target fragment is
                        // forwarded instead of this one. Request code 110 is the code
                        // EnterSpousePasswordDialogFragment uses when it passes a cancel result
                        // back to that target.
                        changeSpousePasswordDialog.setTargetFragment(this@DelegatorOptionsDialogFragment.targetFragment, 110)
                        changeSpousePasswordDialog.show(fragmentManager)
                    }
                }
            }

        }
    }

    companion object {
        private val SWITCH_USER = "Switch user"
        private val CHANGE_PASSWORD = "Change password"
    }

}
