/*
 * Shows a dialog with one spinner row per programme filter and, when OK or Clear closes it, sends
 * the chosen values as a local broadcast. newInstance puts a copy of the current selections and
 * the option lists into the arguments. onActivityCreated reads them back, taking the selections
 * from saved state when there is any, and adds a row for each filter that has more than one
 * option. Each spinner's listener writes its choice into the shared mFilters Bundle under that
 * filter's key. onDismiss broadcasts that Bundle only if a button set mApplyChanges.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.data.User
import com.galnotro.maa.ui.widgets.CustomSpinner

class ProgrammeFilterDialogFragment : DialogFragment() {

    /**
     * Option lists keyed by filter key, holding either String or Parcelable lists; after
     * onActivityCreated it comes only from the arguments.
     */
    private var mFilterArrays: Bundle? = Bundle()
    /**
     * Current selection for each filter key. Spinner listeners change it in place, and it is both
     * the saved state and the payload of the broadcast.
     */
    var mFilters: Bundle? = Bundle()
    /**
     * Only OK and Clear set this, so Cancel, back or an outside tap close the dialog without
     * broadcasting.
     */
    private var mApplyChanges: Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialogView = activity?.layoutInflater?.inflate(R.layout.programme_filter_dialog, null)

        val builder = AlertDialog.Builder(requireActivity())
                .setTitle(R.string.filters)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    mApplyChanges = true
                }
                .setNeutralButton(R.string.clear_filters) { _, _ ->
                    // Reset the spinner of every filter row (the spinner is the row's second child)
                    val container = dialog?.findViewById<ViewGroup>(R.id.container)!!
                    // Each child of the container is assumed to be a row inflated from
                    // filter_row_layout; any other child makes these casts throw.
                    for (i in 0 until container.childCount) {
                        val filterRow = container.getChildAt(i) as ViewGroup
                        val spinner = filterRow.getChildAt(1) as CustomSpinner
                        spinner.reset()
                    }
                    // Clear also leads to a broadcast on dismiss, of whatever mFilters holds once
                    // the spinners have been reset.
                    mApplyChanges = true
                }
                .setNegativeButton(android.R.string.cancel, null)
                .setView(dialogView)

        // show() rather than create() installs the content view now, so the lookups of
        // R.id.container in the row builders find it when onActivityCreated runs.
        return builder.show()

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mFilterArrays = arguments?.getBundle(FILTER_ARRAYS_KEY) // Even if filterArrays is null, the arguments or savedInstanceState may still hold an updated "filters" Bundle
        // Saved state wins when present. For example, if the user picks a location and rotates the
        // screen, the saved Bundle holds that pick and the spinner reopens on it. Otherwise the
        // copy made in newInstance is used.
        mFilters = (savedInstanceState ?: arguments)?.getBundle(FILTERS_KEY)
        // Rows are built after both Bundles are read so that each spinner starts at the value
        // stored in mFilters.
        setSpinnersArrays()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the selections are saved; the option lists are restored from the arguments, which
        // the fragment keeps across recreation.
        outState.putBundle(FILTERS_KEY, mFilters)
    }

    /**
     * Rows are added in this fixed order, and each helper skips any filter whose list has fewer
     * than two options.
     */
    private fun setSpinnersArrays() {
        // Organizer
        var filterName: String = getString(R.string.organized_by)
        addFilter(filterName, FILTER_ORGANIZER)

        // Location
        if ((mFilterArrays?.getParcelableArrayList<Parcelable>(FILTER_LOCATION)?.size ?: 0) > 1) {
            filterName = getString(R.string.location_label)
            addParcelableFilter(filterName, FILTER_LOCATION)
        }

        // Platform
        if ((mFilterArrays?.getParcelableArrayList<Parcelable>(FILTER_PLATFORM)?.size ?: 0) > 1) {
            filterName = getString(R.string.platforms)
            addParcelableFilter(filterName, FILTER_PLATFORM)
        }

        // Insight areas
        if ((mFilterArrays?.getParcelableArrayList<Parcelable>(FILTER_INSIGHT_AREA)?.size ?: 0) > 1) {
            filterName = getString(R.string.category_insight_areas)
            addParcelableFilter(filterName, FILTER_INSIGHT_AREA)
        }

        // Type
        if ((mFilterArrays?.getStringArrayList(FILTER_TYPE)?.size ?: 0) > 1) {
            filterName = getString(R.string.format_label)
            addFilter(filterName, FILTER_TYPE)
        }

        // Press
        filterName = getString(R.string.press_allowed_label)
        addFilter(filterName, FILTER_PRESS)

        // Spouse
        filterName = getString(R.string.spouse_allowed_label)
        addFilter(filterName, FILTER_SPOUSE)

        // Webcast
        filterName = getString(R.string.webcast_available)
        addFilter(filterName, FILTER_WEBCAST)

        // Track
        filterName = getString(R.string.track)
        addParcelableFilter(filterName, FILTER_TRACK)

        // Followed participants, only for users allowed to read relationships
        User.getCurrent()?.let { user ->
            if (user.getPermission("relationships:read")) {
                filterName = getString(R.string.followed_participants)
                addFilter(filterName, FILTER_CONTRIBUTOR_FOLLOWED)
            }
        }

        // Has note
        filterName = getString(R.string.with_notes)
        addFilter(filterName, FILTER_NOTE)

        // Signup required
        filterName = getString(R.string.sign_up_required)
        addFilter(filterName, FILTER_SIGNUP_REQUIRED)
    }

    /**
     * For example, a list ["All", "Yes"] of size 2 gets a row, while a list of size 1 or a missing
     * list gets none. In that case mFilters keeps its earlier value for the key.
     */
    private fun addFilter(filterName: String, filterKey: String) {
        val array = mFilterArrays?.getStringArrayList(filterKey)
        if ((array?.size ?: 0) > 1) {
            newSpinner(filterName, array, mFilters?.getString(filterKey), object : CustomSpinner.OnItemSelectedListener() {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The adapter is built from this same list, so the spinner position indexes it
                    // directly.
                    val value = array?.get(position)
                    mFilters?.putString(filterKey, value)
                }
            })
        }
    }

    private fun addParcelableFilter(filterName: String, filterKey: String) {
        val array = mFilterArrays?.getParcelableArrayList<Parcelable>(filterKey)
        if ((array?.size ?: 0) > 1) {
            // The stored selection is matched against the list items by equals in
            // ArrayAdapter.getPosition, which returns -1 if no item matches.
            newParcellableSpinner(filterName, array, mFilters?.getParcelable(filterKey), object : CustomSpinner.OnItemSelectedListener() {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val field = array?.get(position)
                    mFilters?.putParcelable(filterKey, field)
                }
            })
        }
    }

    private fun newParcellableSpinner(filterName: String, items: ArrayList<Parcelable>?, selectedField: Parcelable?, listener: CustomSpinner.OnItemSelectedListener) {
        activity?.let { fragmentActivity ->
            items?.let {
                // The !! throws if the dialog or its container view does not exist yet.
                val container = dialog?.findViewById<LinearLayout>(R.id.container)!!

                // The container is passed so the row gets the right layout params, but it is not
                // attached here; addView below appends it after any rows already added.
                val row = LayoutInflater.from(context).inflate(R.layout.filter_row_layout, container, false)

                val tv = row.findViewById<TextView>(R.id.filter_name)
                tv.text = filterName

                val spinner = row.findViewById<CustomSpinner>(R.id.filter_spinner)

                val adapter = ArrayAdapter(fragmentActivity, R.layout.filter_spinner_item, items)
                spinner.adapter = adapter
                // Both row builders share this pattern: apply the stored value as the initial
                // selection, then attach the listener that records later changes.
                spinner.setSelection(adapter.getPosition(selectedField))
                spinner.onItemSelectedListener = listener

                container.addView(row)
            }
        }
    }

    private fun newSpinner(filterName: String, items: ArrayList<String>?, selectedField: String?, listener: CustomSpinner.OnItemSelectedListener) {
        activity?.let { fragmentActivity ->
            items?.let {
                val container = dialog?.findViewById<LinearLayout>(R.id.container)!!

                val row = LayoutInflater.from(context).inflate(R.layout.filter_row_layout, container, false)

                val tv = row.findViewById<TextView>(R.id.filter_name)
                tv.text = filterName

                val spinner = row.findViewById<CustomSpinner>(R.id.filter_spinner)

                val adapter = ArrayAdapter(fragmentActivity, R.layout.filter_spinner_item, items)
                spinner.adapter = adapter
                spinner.setSelection(adapter.getPosition(selectedField))
                spinner.onItemSelectedListener = listener

                container.addView(row)
            }
        }
    }

    /**
     * Every entry of mFilters is copied into the intent extras, so receivers read each filter by
     * its key. If mFilters is null, nothing is sent even after OK.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (mApplyChanges) {
            mFilters?.let {
                val broadcastManager = LocalBroadcastManager.getInstance(App.instance)
                val intent = Intent(ACTION_FILTER)
                // FILTER_RESET is always false here; receivers can check it to tell apart intents
                // on the same action that set it differently.
                intent.putExtras(it).putExtra(FILTER_RESET, false)
                broadcastManager.sendBroadcast(intent)
            }
        }
        super.onDismiss(dialog)
    }

    companion object {
        /**
         * Every key gets the class name as a prefix, so these keys cannot clash with other extras
         * in shared intents and Bundles.
         */
        private val CLASS_NAME = ProgrammeFilterDialogFragment::class.java.name

        val FILTER_ARRAYS_KEY = "$CLASS_NAME.filterArrays"
        val ACTION_FILTER = "$CLASS_NAME.actionFilter"
        val FILTER_RESET = "$CLASS_NAME.filterReset"
        val ITEM_DATE_KEY = "$CLASS_NAME.itemDate"
        val TODAY = "$CLASS_NAME.today"
        val ARG_ITEM_ID = "$CLASS_NAME.itemId"

        val FILTER_ORGANIZER = "$CLASS_NAME.filterOrganizer"
        val FILTER_DATE = "$CLASS_NAME.filterDate"
        val FILTER_TIME_INTERVAL = "$CLASS_NAME.filterTimeInterval"
        val FILTER_LOCATION = "$CLASS_NAME.filterLocation"
        val FILTER_PLATFORM = "$CLASS_NAME.filterPlatform"
        val FILTER_INSIGHT_AREA = "$CLASS_NAME.filterInsightArea"
        val FILTER_TYPE = "$CLASS_NAME.filterType"
        val FILTER_PRESS = "$CLASS_NAME.filterPress"
        val FILTER_SPOUSE = "$CLASS_NAME.filterSpouse"
        val FILTER_WEBCAST = "$CLASS_NAME.webcast"
        val FILTER_TRACK = "$CLASS_NAME.track"
        val FILTER_CONTRIBUTOR_FOLLOWED = "$CLASS_NAME.filterContributorFollowed"
        val FILTER_NOTE = "$CLASS_NAME.filterNote"
        val FILTER_SIGNUP_REQUIRED = "$CLASS_NAME.filterSignupRequired"

        private val FILTERS_KEY = "$CLASS_NAME.filters"

        /**
         * @param filterArrays: Only sent when creating the Fragment. The "filterArrays" Bundle is
         * useful only together with "filters" Bundle
         */
        fun newInstance(filters: Bundle?, filterArrays: Bundle): ProgrammeFilterDialogFragment {
            val args = Bundle()
            // The filters are copied so that spinner edits change only the dialog's own Bundle,
            // never the caller's. A null argument becomes an empty Bundle.
            args.putBundle(FILTERS_KEY, filters?.let { Bundle(it) } ?: Bundle())
            // The Bundle is stored as given; it is only read, so the dialog does not change it.
            args.putBundle(FILTER_ARRAYS_KEY, filterArrays)
            return ProgrammeFilterDialogFragment().apply {
                arguments = args
            }
        }
    }
}
