/*
 * Shows a dialog where the user picks a device account, one of that account's calendars and an
 * alarm, and saves the choice to shared preferences. onStart prepares the cursor view model and
 * fills the account and alarm spinners. Picking an account passes its name in a Bundle to
 * loadCursorData, which leads to getCursor and getAllCalendars. onCursorFinishedLoaded then binds
 * the returned rows to the calendars spinner. Pressing OK reads the selected row's _ID and the
 * alarm's minutes, turns calendar sync on and notifies the target fragment with
 * RequestCode.SYNC_CALENDAR.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Dialog
import android.database.Cursor
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Alarm
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel

/**
 * A class for choosing a calendar to sync the agenda with.
 */
class CalendarChooserSupportFragment : DialogFragment(), CursorFragmentInterface {

    override var cursorViewModel: CursorViewModel? = null

    /**
     * Queries the calendar provider for the _ID and display name of every calendar whose
     * ACCOUNT_NAME equals the account name in args; gives null when the fragment has no activity.
     */
    private fun getAllCalendars(args: Bundle?): Cursor? {
        val accountName = args?.getString(ARG_ACCOUNT_NAME)
        return activity?.contentResolver?.query(CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME),
                "${CalendarContract.Calendars.ACCOUNT_NAME} = ?", arrayOf(accountName), null)
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?) = activity?.let {
        val inflater = it.layoutInflater
        val v = inflater.inflate(R.layout.calendar_chooser, null)
        val builder = AlertDialog.Builder(it)
        builder.setTitle("Set up a calendar")
        builder.setView(v)
        builder.setPositiveButton(R.string.ok) { _, _ ->
            val editor = App.instance.sharedPrefs.edit()
            val calendars = dialog?.findViewById<Spinner>(R.id.calendars)
            // The calendars spinner is backed by a SimpleCursorAdapter, so the selected item is
            // the cursor moved to that row; it is null when no calendar row is available.
            val cursor = calendars?.getItemAtPosition(calendars.selectedItemPosition) as Cursor?
            if (cursor != null) {
                editor.putString("calendarId",
                        cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars._ID)))
                val alarm = dialog?.findViewById<Spinner>(R.id.alarm)?.selectedItem as Alarm?
                if (alarm != null) {
                    // Only the alarm's minutes value is stored, and only when an alarm is
                    // selected.
                    editor.putInt("calendarAlarm", alarm.minutes)
                }
                // apply() writes the calendar id, the alarm and the sync flag together, and only
                // on this path, so the error path stores nothing.
                editor.putBoolean(getString(R.string.pref_sync_agenda_with_calendar), true).apply()
                // Result code 0 and null data: the request code alone tells the target that sync
                // was set up.
                targetFragment?.onActivityResult(RequestCode.SYNC_CALENDAR, 0, null)
            } else {
                // Reached when no calendar row is selected, for example when the chosen account
                // has no calendars.
                val alert = AlertDialog.Builder(it)
                alert.setTitle(R.string.error)
                alert.setMessage(R.string.calendar_sync_error)
                alert.setNeutralButton(android.R.string.ok, null)
                alert.show()
            }
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.create()
    } ?: Dialog(requireContext())

    override fun onStart() {
        super.onStart()
        // The view model is set up before the accounts spinner because the selection listener
        // reads cursorViewModel; while it is null, selecting an account loads nothing.
        initCursorViewModel()
        setupAccountsSpinner()
        setupAlarmSpinner()
    }

    /**
     * CursorFragmentInterface implementation
     */

    override val fragment: Fragment get() = this

    override fun getCursor(loaderId: Int, args: Bundle?) = getAllCalendars(args)

    override fun onCursorFinishedLoaded(loaderId: Int, cursor: Cursor) {
        val from = arrayOf(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
        val to = intArrayOf(android.R.id.text1)
        // A new adapter replaces the old one on every load, and the flag makes it observe its
        // cursor for content changes.
        val adapter = SimpleCursorAdapter(activity, android.R.layout.simple_spinner_dropdown_item, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER)
        val spinner = dialog?.findViewById<View>(R.id.calendars) as Spinner
        spinner.adapter = adapter
    }

    override fun onCursorError(loaderId: Int, exception: Exception) {
    }

    private fun setupAccountsSpinner() {
        val accountManager = AccountManager.get(App.instance)
        val accounts = ArrayList<String>()
        accountManager.accounts.forEach {
            // Account names that do not match the email address pattern are left out of the list.
            if (Patterns.EMAIL_ADDRESS.matcher(it.name).matches()) {
                accounts.add(it.name)
            }
        }

        activity?.let { // Make sure the activity is still active
            // With no matching account, an alert is shown and the accounts spinner gets no
            // adapter, so no calendar query runs.
            if (accounts.isEmpty()) {
                val alert = AlertDialog.Builder(it)
                alert.setTitle(R.string.app_name)
                alert.setMessage(R.string.no_valid_account)
                alert.setNeutralButton(android.R.string.ok, null)
                alert.show()
            } else {
                val adapter = ArrayAdapter(it, android.R.layout.simple_spinner_dropdown_item, accounts)
                dialog?.findViewById<Spinner>(R.id.accounts)!!.let { spinner ->
                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            val args = Bundle()
                            // The position indexes the same list the adapter shows, so it maps
                            // directly to an account name.
                            args.putString(ARG_ACCOUNT_NAME, accounts[position])
                            cursorViewModel?.let {
                                loadCursorData(it, args)
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {
                        }
                    }
                    spinner.adapter = adapter
                }
            }
        }
    }

    private fun setupAlarmSpinner() {
        activity?.let {
            val adapter = ArrayAdapter(it, android.R.layout.simple_spinner_dropdown_item, Alarm.VALUES)
            val spinner = dialog?.findViewById<Spinner>(R.id.alarm)
            spinner?.adapter = adapter
        }
    }

    companion object {

        private val CLASS = CalendarChooserSupportFragment::class.java.name
        /**
         * The key is prefixed with the class name so it does not collide with other keys in the
         * same Bundle.
         */
        internal val ARG_ACCOUNT_NAME = "$CLASS.accountName"
    }
}
