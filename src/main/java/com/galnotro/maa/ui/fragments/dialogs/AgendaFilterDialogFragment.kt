/*
 * Shows an "Agenda settings" dialog with two checkboxes backed by shared preferences: one hides
 * agenda items and one syncs the agenda with the device calendar. The hide box writes its value as
 * soon as it changes. The sync box is switched on only through a permission request that leads to
 * a calendar chooser. It is kept in line with the stored flag by
 * updateDialogSettingsForCalendarSync, which is called on creation, start and resume, and on every
 * preference change while the dialog is started. Dismissing the dialog re-runs the agenda list's
 * filter.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.ProgrammeAndAgendaTabFragment

class AgendaFilterDialogFragment : DialogFragment() {

    private val syncPrefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        updateDialogSettingsForCalendarSync()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // activity!! throws if the fragment is not attached when the dialog is built.
        val builder = AlertDialog.Builder(activity!!)

        builder.setTitle("Agenda settings")
        // A null listener means the neutral button only closes the dialog.
        builder.setNeutralButton(R.string.close, null)

        val inflater = activity?.layoutInflater
        var dialogLayout: View? = inflater?.inflate(R.layout.agenda_filter_dialog, null)

        builder.setView(dialogLayout)
        updateDialogSettingsForCalendarSync()

        // show() both creates and displays the dialog, and that dialog becomes the fragment's
        // dialog.
        return builder.show()
    }

    /**
     * This runs after onCreateDialog, so the inflated checkboxes can be found through dialog here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val sharedPrefs = App.instance.sharedPrefs

        dialog?.findViewById<CheckBox?>(R.id.btn_hide)?.apply {
            // The default is true, so items are hidden until the user clears the box.
            isChecked = sharedPrefs.getBoolean("agendaHide", true)
            setOnCheckedChangeListener { _, isChecked ->
                sharedPrefs.edit().putBoolean("agendaHide", isChecked).apply()
            }
        }

        dialog?.findViewById<CheckBox?>(R.id.btn_sync)?.apply {
            // The key comes from a string resource and is shared with
            // updateDialogSettingsForCalendarSync, so both read the same flag.
            val prefsKey = getString(R.string.pref_sync_agenda_with_calendar)
            isChecked = sharedPrefs.getBoolean(prefsKey, false)

            // Turning sync on first asks for calendar and contacts permissions; turning it off just clears the preference
            setOnTouchListener { view, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    // isChecked still holds the state before the tap, so unchecked means the user
                    // is turning sync on. Returning true consumes the touch so the box does not
                    // toggle; it turns checked only when the preference changes and the listener
                    // re-reads it. Returning false lets the tap toggle the box off normally.
                    if (!isChecked) {
                        val permissions = arrayOf(
                            Manifest.permission.READ_CALENDAR,
                            Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.GET_ACCOUNTS
                        )

                        Utils.checkForPermission(
                            this@AgendaFilterDialogFragment,
                            permissions,
                            RequestCode.PERMISSION_SYNC_CALENDAR,
                            object : Utils.OnPermissionGrantedCallback {
                                // This callback path opens the chooser through fragmentManager,
                                // while the prompt-result path in onRequestPermissionsResult uses
                                // childFragmentManager.
                                override fun onPermissionGranted() {
                                    fragmentManager?.let {
                                        CalendarChooserSupportFragment().show(it, null)
                                    }
                                }
                            })
                        true
                    } else {
                        sharedPrefs.edit().putBoolean(prefsKey, false).apply()
                        false
                    }
                } else false
            }
        }

        // Re-reads the flag after the listeners are attached, so the box matches the stored value.
        updateDialogSettingsForCalendarSync()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this request code is handled, and the chooser opens only when
        // Utils.arePermissionsGranted accepts grantResults.
        if (requestCode == RequestCode.PERMISSION_SYNC_CALENDAR) {
            if (Utils.arePermissionsGranted(grantResults)) {
                CalendarChooserSupportFragment().show(childFragmentManager, null)
            }
        }
    }

    /**
     * Re-reads the stored flag so the box follows the preference after the permission prompt
     * closes.
     */
    override fun onResume() {
        super.onResume()
        updateDialogSettingsForCalendarSync()
    }

    override fun onStart() {
        super.onStart()
        // The listener is registered only between onStart and onStop, and it fires for any key,
        // not just the sync key. Changes made while the dialog is stopped are picked up by the
        // refresh in onStart and onResume.
        App.instance.sharedPrefs.registerOnSharedPreferenceChangeListener(syncPrefListener)
        updateDialogSettingsForCalendarSync()
    }

    override fun onStop() {
        App.instance.sharedPrefs.unregisterOnSharedPreferenceChangeListener(syncPrefListener)
        super.onStop()
    }

    /**
     * Uses a default of false when the key was never written. Setting isChecked here does not go
     * through the touch listener, so nothing is written back. It does nothing when the dialog or
     * the box is absent.
     */
    fun updateDialogSettingsForCalendarSync() {
        dialog?.findViewById<CheckBox>(R.id.btn_sync)?.let {
            val prefsKey = getString(R.string.pref_sync_agenda_with_calendar)
            val syncEnabled = App.instance.sharedPrefs.getBoolean(prefsKey, false)
            it.isChecked = syncEnabled
        }
    }

    /**
     * Finds the fragment tagged LIST_TAG through the parent's fragment manager and calls
     * filter(null, false) on its agenda fragment. A null anywhere in the chain skips the call,
     * while a tagged fragment of another type makes the cast throw.
     */
    override fun onDismiss(dialog: DialogInterface) {
        (parentFragment?.fragmentManager?.findFragmentByTag(MainActivity.LIST_TAG) as ProgrammeAndAgendaTabFragment?)?.agendaFragment?.filter(null, false)
        super.onDismiss(dialog)
    }

    companion object {
        /**
         * Uses the fully qualified class name as the tag.
         */
        val TAG: String = AgendaFilterDialogFragment::class.java.name
    }
}
