/*
 * Lets the user pick a date and a time of day, then returns the choice to the target fragment as a
 * formatted string. The secondary constructor stores the title, the start time, optional date
 * bounds and the request code in arguments. onActivityCreated reads them to preset the pickers. On
 * OK, the picked values are combined in a Calendar, formatted as "HH:mm d MMM yyyy" in
 * LocaleUtils.locale and sent under PersonalEntryComposerFragment.ARG_DATETIME with the stored
 * request code.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.DatePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galnotro.maa.R
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.ui.fragments.events.PersonalEntryComposerFragment
import com.galnotro.maa.ui.widgets.RangedTimePicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateTimePickerDialogFragment() : DialogFragment() {

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val v = LayoutInflater.from(activity).inflate(R.layout.date_time_picker, null, false)
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(v)
        // Tapping outside or pressing back does not close the dialog; only its buttons do.
        builder.setCancelable(false)
        // Without arguments, the dialog has no title and no OK button.
        arguments?.let {
            builder.setTitle(it.getInt(ARG_TITLE))
            builder.setPositiveButton(R.string.ok) { _, _ ->
                val timPickerView = dialog?.findViewById<RangedTimePicker>(R.id.time_picker)
                val fromHour = timPickerView?.currentHour
                val fromMinute = timPickerView?.currentMinute

                val datePickerView = dialog?.findViewById<DatePicker>(R.id.date_picker)
                val year = datePickerView?.year
                val month = datePickerView?.month
                val day = datePickerView?.dayOfMonth

                val calendar = Calendar.getInstance()
                // If any picker value is missing, the calendar keeps the current time.
                if (year != null && month != null && day != null
                        && fromHour != null && fromMinute != null) {
                    // DatePicker months are zero-based like Calendar's. Seconds and milliseconds
                    // keep the values from Calendar.getInstance().
                    calendar.set(year, month, day, fromHour, fromMinute)
                }
                val datetime = calendar.time
                // For example, hour 9 and minute 5 format as "09:05", followed by the day, the
                // short month name and the four-digit year.
                val dateString = SimpleDateFormat("HH:mm d MMM yyyy", LocaleUtils.locale).format(datetime)
                val intent = Intent()
                intent.putExtra(PersonalEntryComposerFragment.ARG_DATETIME, dateString)
                targetFragment?.onActivityResult(it.getInt(ARG_REQUEST_CODE), 0, intent)
            }
        }
        builder.setNegativeButton(R.string.cancel, null)
        return builder.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // getLong yields 0 for a missing key, so datetime is null only when there are no arguments
        // at all.
        val datetime = arguments?.getLong(ARG_DATETIME)
        // takeIf turns an absent bound into null instead of 0, so an unset bound is not applied.
        val minDate = arguments?.takeIf { it.containsKey(ARG_MIN_DATE) }?.getLong(ARG_MIN_DATE)
        val maxDate = arguments?.takeIf { it.containsKey(ARG_MAX_DATE) }?.getLong(ARG_MAX_DATE)

        if (datetime != null) {
            val calendar = Calendar.getInstance()
            calendar.time = Date(datetime)

            dialog?.findViewById<RangedTimePicker>(R.id.time_picker)?.let {
                // Times before 7:00 cannot be selected.
                it.setMinTime(7, 0)
                // Move to the minimum hour first, then to the actual one
                it.currentHour = 7
                it.currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                it.currentMinute = calendar.get(Calendar.MINUTE)
            }
            dialog?.findViewById<DatePicker>(R.id.date_picker)?.let {
                // A missing bound keeps the picker's default on that side of the date range.
                if (minDate != null) it.minDate = minDate
                if (maxDate != null) it.maxDate = maxDate
                it.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            }
        }
    }

    /**
     * Values go into arguments rather than fields so that a fragment recreated through the
     * no-argument constructor still has them.
     */
    constructor(titleResId: Int, datetime: Long, minDate: Long?, maxDate: Long?, requestCode: Int) : this() {
        arguments = Bundle()
        arguments!!.putInt(ARG_TITLE, titleResId)
        arguments!!.putLong(ARG_DATETIME, datetime)
        minDate?.let {
            arguments!!.putLong(ARG_MIN_DATE, it)
        }
        maxDate?.let {
            arguments!!.putLong(ARG_MAX_DATE, it)
        }
        arguments!!.putInt(ARG_REQUEST_CODE, requestCode)
    }

    companion object {
        private val CLASS = DateTimePickerDialogFragment::class.java.name
        private val ARG_TITLE = "$CLASS.title"
        private val ARG_DATETIME = "$CLASS.datetime"
        private val ARG_MIN_DATE = "$CLASS.minDate"
        private val ARG_MAX_DATE = "$CLASS.maxDate"
        private val ARG_REQUEST_CODE = "$CLASS.requestCode"
    }
}
