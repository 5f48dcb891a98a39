package com.galnotro.maa.ui.fragments.events

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.R
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.OnTextChangedListener
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.dialogs.DateTimePickerDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.NotificationDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.PostPersonalEntryDialogFragment

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * Fragment for composing a personal agenda entry. It fills the subject, body and two datetime
 * fields either from a stored row or from defaults based on the current event. It rechecks the
 * fields on every edit, and the save menu item hands the entry to a posting dialog whose result
 * comes back through onActivityResult.
 */
class PersonalEntryComposerFragment : Fragment() {

    companion object {
        /**
         * Earliest hour of the day used for a default start time; it is added to the event's start
         * date and used as a floor when rounding up to the next hour.
         */
        const val MIN_HOUR = 7

        /**
         * The class name is used as a prefix so argument keys belong to this class, for example
         * ARG_ID becomes the class name followed by ".id".
         */
        private val CLASS =
            PersonalEntryComposerFragment::class.java.name
        val ARG_ID = "$CLASS.id"
        /**
         * Also read from the result Intent extras in onActivityResult, where the date-time picker
         * result is stored under this key.
         */
        val ARG_DATETIME = "$CLASS.datetime"
        val ARG_LOCATION = "$CLASS.location"
    }

    /**
     * Written only by the text listener and read by the save handler; stays false until both
     * datetime fields parse, the subject is non-blank and the end is strictly after the start.
     */
    private var mIsValid = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.personal_entry_composer, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        toolbar?.setTitle(R.string.personal_entry)
        // Needed so onCreateOptionsMenu is called and the save item appears in the toolbar set up
        // just above.
        setHasOptionsMenu(true)

        val tvSubject = view.findViewById<TextView>(R.id.test_subject)
        val tvStartDatetime = view.findViewById<TextView>(R.id.test_start_datetime)
        val tvEndDatetime = view.findViewById<TextView>(R.id.test_end_datetime)
        // One listener is shared by all three fields, so an edit to any of them recomputes
        // validity from all three values.
        val listener = OnTextChangedListener {
            try {
                val startDatetime = tvStartDatetime?.text?.toString()
                val endDatetime = tvEndDatetime?.text?.toString()
                // Returning early leaves mIsValid at its previous value rather than clearing it.
                if (startDatetime.isNullOrBlank() || endDatetime.isNullOrBlank()) return@OnTextChangedListener

                // This is the same display pattern that setup writes into the fields, so text
                // produced there parses here.
                val dateFormat =
                    SimpleDateFormat("HH:mm d MMM yyyy", LocaleUtils.locale)
                val dStartDatetime = dateFormat.parse(startDatetime)
                val dEndDatetime = dateFormat.parse(endDatetime)
                // after is strict: a start of 10:00 and an end of 09:00 on the same day gives
                // false, and equal times also give false.
                mIsValid = tvSubject?.text?.isNotBlank() ?: false &&
                        dEndDatetime != null && dEndDatetime.after(dStartDatetime);
                // Rebuilding the menu makes onCreateOptionsMenu run again, which re-reads
                // Utils.isOnline for the save item's enabled state.
                activity?.invalidateOptionsMenu()
            } catch (e: ParseException) {
                Utils.printStackTrace(e)
            }
        }
        tvSubject?.addTextChangedListener(listener)
        tvStartDatetime?.addTextChangedListener(listener)
        tvEndDatetime?.addTextChangedListener(listener)

        val updatedArgs =
            if (savedInstanceState == null) Bundle().apply {
                putString(ARG_ID, arguments?.getString(ARG_ID))
            } else Bundle(savedInstanceState);

        // ViewModelProvider(this) scopes the view model to this fragment, so it survives
        // configuration changes together with the fragment.
        val model =
            ViewModelProvider(this).get(PersonalEntryViewModel::class.java)
        // The callback runs when the cursor is posted, which may be after onViewCreated returns;
        // setup then fills the fields.
        model.getPersonalEntry(this, arguments?.getString(ARG_ID)) {
            setup(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onPrepareOptionsMenu(menu)
        inflater.inflate(R.menu.menu_personal_entry_composer, menu)
        // Enabled only if online when the menu is built; invalidateOptionsMenu from the text
        // listener re-evaluates this.
        val mItem = menu.findItem(R.id.test_menu_save).apply {
            isEnabled = Utils.isOnline()
        }
        mItem.setOnMenuItemClickListener {
            val subject = view?.findViewById<TextView>(R.id.test_subject)?.text.toString().trim()
            val startDatetime = view?.findViewById<TextView>(R.id.test_start_datetime)?.text.toString()
            val endDatetime = view?.findViewById<TextView>(R.id.test_end_datetime)?.text.toString()
            val description = view?.findViewById<TextView>(R.id.test_body)?.text.toString()
            // The event's timezone offset text is appended after the ISO-style local time, so both
            // timestamps carry the same suffix.
            val offset = CurrentEvent.load()?.timezoneOffset
            val formattedStartDatetime = Utils.formatDateTime(
                startDatetime, "HH:mm d MMM yyyy",
                "yyyy-MM-dd'T'HH:mm:ss") + offset
            val formattedEndDatetime = Utils.formatDateTime(
                endDatetime, "HH:mm d MMM yyyy",
                "yyyy-MM-dd'T'HH:mm:ss") + offset
            // Connectivity is checked again because it may have changed since the menu was built.
            if (mIsValid && Utils.isOnline()) {
                Tracker.track(
                    context,
                    "Add personal entry to agenda",
                    *arrayOf(
                        "created",
                        true
                    )
                )
                val id = arguments?.getString(ARG_ID)
                val location = arguments?.getString(ARG_LOCATION)
                // The dialog is targeted at this fragment with POST_PERSONAL_ENTRY, so its outcome
                // is handled in the matching branch of onActivityResult.
                runIfStarted {
                    val frg =
                        PostPersonalEntryDialogFragment(
                            id,
                            subject,
                            formattedStartDatetime,
                            formattedEndDatetime,
                            description,
                            location
                        )
                    frg.setTargetFragment(this@PersonalEntryComposerFragment, RequestCode.POST_PERSONAL_ENTRY)
                    frg.show(fragmentManager)
                }
            } else if (!Utils.isOnline()) {
                NotificationDialogFragment()
                    .message("End date and time cannot be earlier than start date and time")
                    .show(fragmentManager)
            } else if (subject.isNullOrEmpty()) {
                NotificationDialogFragment()
                    .message("Please complete the \"Subject\" field ")
                    .show(fragmentManager)
            } else if (formattedEndDatetime.compareTo(formattedStartDatetime, true) <= 0) {
                NotificationDialogFragment()
                    .message("End date and time cannot be earlier than start date and time")
                    .show(fragmentManager)
            } else {
                NotificationDialogFragment()
                    .title("Unknown error occurred")
                    .message("Please try later")
                    .show(fragmentManager)
            }
            // Returning true marks the click as consumed.
            true
        }
    }

    /**
     * Fills the form from the first row of the cursor, or from defaults when there is no row, and
     * wires each datetime field to open a picker.
     */
    private fun setup(cursor: Cursor?) {
        var startDatetime: String? = null
        var endDatetime: String? = null
        var subject: String? = null
        var description: String? = null
        val dateFormat =
            SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
        val currentEvent = CurrentEvent.load()
        val defaultStartDatetime: Long? =
            currentEvent?.startDate?.let {
                dateFormat.parse(it)
            }?.time?.plus(1000L * 60 * 60 * MIN_HOUR)
        val defaultEndDatetime: Long? =
            currentEvent?.endDate?.let {
                // The end date is taken at 00:00 and moved to the last millisecond of that day,
                // so "event is running" lasts until the close of the last day.
                dateFormat.parse(it)
            }?.time?.plus(1000L * 60 * 60 * 24 - 1)
        var defaultStart: Long? = defaultStartDatetime
        // Outside the event window the default entry is one hour long, starting at 07:00 on the
        // first day.
        var defaultEnd: Long? = defaultStartDatetime?.plus(1000L * 60 * 60)
        val currentDatetime = Date().time
        // While the event is running, default to the next full hour (not before MIN_HOUR)
        if (defaultStartDatetime != null && defaultEndDatetime != null &&
            defaultStartDatetime <= currentDatetime && currentDatetime <= defaultEndDatetime) {
            // Examples: at 14:35 the default becomes 15:00 to 16:00; at 03:20 it rounds to 04:00,
            // is raised to 07:00, and runs to 08:00.
            val calendar = GregorianCalendar.getInstance()
            calendar.timeInMillis = currentDatetime
            // The check is hour <= 22: at 23:xx, adding an hour would roll into the next day, so
            // that case takes the else branch.
            if (calendar.get(Calendar.HOUR_OF_DAY) <= 23 - 1) {
                calendar.add(Calendar.HOUR_OF_DAY, 1)
                calendar.set(Calendar.MINUTE, 0)
                if (calendar.get(Calendar.HOUR_OF_DAY) < MIN_HOUR) {
                    calendar.set(Calendar.HOUR_OF_DAY, MIN_HOUR)
                }
                defaultStart = calendar.timeInMillis
                defaultEnd = defaultStart + 1000L * 60 * 60
            } else {
                calendar.set(Calendar.MINUTE, 0)
                defaultStart = calendar.timeInMillis
                defaultEnd = defaultStart + 1000L * 59 * 60
            }
        }
        // Only the first row is read; an empty cursor makes moveToFirst false, so all four values
        // stay null and the defaults are used.
        if (cursor != null && !cursor.isClosed && cursor.moveToFirst()) {
            startDatetime =
                cursor.getString(cursor.getColumnIndex("agendaItem_startDatetime"))
            endDatetime =
                cursor.getString(cursor.getColumnIndex("agendaItem_endDatetime"))
            subject = cursor.getString(cursor.getColumnIndex("agendaItem_name"))
            description =
                cursor.getString(cursor.getColumnIndex("agendaItem_description"))
        }
        // The cursor is closed here whether or not a row was read.
        cursor?.close()
        view?.findViewById<TextView?>(R.id.test_start_datetime)?.let { tvStartDatetime ->
            val sMDatetime =
                if (startDatetime.isNullOrBlank()) {
                    if (defaultStart != null) {
                        // applyPattern switches the shared formatter from date-only to the display
                        // pattern; the event dates were already parsed above, so only formatting
                        // is affected.
                        dateFormat.applyPattern("HH:mm d MMM yyyy")
                        dateFormat.format(Date(defaultStart))
                    } else null
                } else Utils.formatLocalDateTIme(
                    startDatetime, "HH:mm d MMM yyyy")
            tvStartDatetime.text = sMDatetime
            tvStartDatetime.setOnClickListener {
                // Blank or unparsable field text throws ParseException, which is caught below, so
                // no picker opens in that case.
                try {
                    val curDate =
                        SimpleDateFormat(
                            "HH:mm d MMM yyyy",
                            LocaleUtils.locale
                        ).parse(
                            tvStartDatetime.text.toString()
                        ) ?: Date()
                    // The picker receives the field's current time, the event bounds computed
                    // above and the request code.
                    val frg =
                        DateTimePickerDialogFragment(
                            R.string.start_date_title, curDate.time,
                            defaultStartDatetime, defaultEndDatetime, RequestCode.PERSONAL_ENTRY_START_DATETIME
                        )
                    // The chosen value comes back through onActivityResult under this request
                    // code.
                    frg.setTargetFragment(this@PersonalEntryComposerFragment, RequestCode.PERSONAL_ENTRY_START_DATETIME)
                    fragmentManager?.let {
                        frg.show(it, null)
                    }
                } catch (e: ParseException) {
                    Utils.printStackTrace(e)
                }
            }
        }
        view?.findViewById<TextView?>(R.id.test_end_datetime)?.let { tvEndDatetime ->
            val eMDatetime = if (endDatetime.isNullOrBlank())
            {
                if(defaultEnd!= null) {
                    dateFormat.applyPattern("HH:mm d MMM yyyy")
                    dateFormat.format(Date(defaultEnd))
                } else null
            } else Utils.formatLocalDateTIme(
                endDatetime, "HH:mm d MMM yyyy")
            tvEndDatetime.text = eMDatetime
            tvEndDatetime.setOnClickListener {
                try {
                    val curDate =
                        SimpleDateFormat(
                            "HH:mm d MMM yyyy",
                            LocaleUtils.locale
                        ).parse(
                            tvEndDatetime.text.toString()
                        ) ?: Date()
                    val frg =
                        DateTimePickerDialogFragment(
                            R.string.end_date_title, curDate.time,
                            defaultStartDatetime, defaultEndDatetime, RequestCode.PERSONAL_ENTRY_END_DATETIME
                        )
                    frg.setTargetFragment(this@PersonalEntryComposerFragment, RequestCode.PERSONAL_ENTRY_END_DATETIME)
                    fragmentManager?.let {
                        frg.show(it, null)
                    }
                } catch (e: ParseException) {
                    Utils.printStackTrace(e)
                }
            }
        }
        // Subject and body are set after the datetime fields, so the text-change listener sees
        // both times in place when it revalidates; null values leave these fields empty.
        view?.findViewById<TextView?>(R.id.test_subject)?.text = subject
        view?.findViewById<TextView?>(R.id.test_body)?.text = description
    }

    /**
     * Picker results write the returned string into the matching field, which fires the text
     * listener and recomputes mIsValid.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RequestCode.PERSONAL_ENTRY_START_DATETIME -> view?.findViewById<TextView?>(R.id.test_start_datetime)?.let {
                it.text = data?.extras?.getString(ARG_DATETIME)
            }
            RequestCode.PERSONAL_ENTRY_END_DATETIME -> view?.findViewById<TextView?>(R.id.test_end_datetime)?.let {
                it.text = data?.extras?.getString(ARG_DATETIME)
            }
            RequestCode.POST_PERSONAL_ENTRY -> {
                // RESULT_CANCELED pops the back stack up to and including MainActivity.DETAIL_TAG;
                // any other result shows an error toast.
                if (resultCode == Activity.RESULT_CANCELED) {
                    activity?.supportFragmentManager?.popBackStack(
                        MainActivity.DETAIL_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                } else {
                    Toast.makeText(
                        activity as Context?, R.string.action_error,
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Holds the queried cursor in LiveData so the fragment receives it through a lifecycle-aware
     * observer.
     */
    class PersonalEntryViewModel : BaseLiveViewModel() {
        private val ldCursor = MutableLiveData<Cursor?>()

        fun getPersonalEntry(owner: LifecycleOwner, id: String?,
                             observer: (cursor: Cursor?) -> Unit) {
            // Removing this owner's earlier observers first stops repeated calls from stacking
            // duplicate callbacks.
            ldCursor.removeObservers(owner)
            ldCursor.observe(owner) {
                observer(it)
            }
            // The query runs on the calling thread, and postValue delivers the cursor to the
            // observer on the main thread later; a null id posts null, so setup uses only the
            // defaults.
            ldCursor.postValue(id?.let {
                DbProvider.getInstance().query(
                    false, "agendaItem", null,
                    "agendaItem_id=?",
                    arrayOf(it), null, null, null, null)
            })
        }
    }
}
