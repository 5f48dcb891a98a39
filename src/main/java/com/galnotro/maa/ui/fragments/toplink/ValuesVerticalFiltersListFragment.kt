/*
 * Shows one filter's possible values as a searchable, single-choice list with a checkmark on the
 * chosen value, and returns the choice to the fragment that opened it. newInstance stores the
 * starting state in plain fields, and initViewModel copies it into a retained view model the first
 * time only. onViewCreated builds the toolbar, search field and list, then routes both the stored
 * filter and every filter the view model later reports into updateRecylerviewData. The adapter
 * keeps the full value list in its base class and a separately filtered copy for display. A row
 * tap writes the value onto the filter model, and the navigate methods read it back from the
 * adapter to build the result.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink
import java.util.Locale

class ValuesVerticalFiltersListFragment : Fragment() {

    /**
     * The ...ForInit fields are only read when the view model is first seeded, and for the toolbar
     * and search-field fallbacks while it has no filter.
     */
    private var allFiltersForInit: ArrayList<Toplink.FilterModelWithEverything>? = null
    private var filterForInit: Toplink.FilterModelWithEverything? = null
    private var searchTermForInit: String? = null
    private var objectTypeForInit: String? = null
    private var objectIdForInit: String? = null
    /**
     * When true, onViewCreated asks the view model to refetch this filter's values once the
     * observer is in place.
     */
    private var shouldGetAllValuesFromServerCurFurrentFilter = false

    private var mList: RecyclerView? = null

    private var mViewModel: BaseVerticalFiltersViewModel? = null

    val adapter: SimpleFilterAdapter?
        get() = mList?.adapter as SimpleFilterAdapter?

    protected fun initViewModel() {
        // The view model is scoped to this fragment, so it outlives view recreation. Seeding
        // happens only while it has no current filter; a view model that already holds one keeps
        // its own state and the ...ForInit fields are ignored.
        mViewModel = ViewModelProvider(this).get(BaseVerticalFiltersViewModel::class.java)
        if (mViewModel!!.currentFilterUserForVerticalValuesFragment == null) {
            mViewModel!!.currentFilterUserForVerticalValuesFragment = filterForInit
            mViewModel!!.filtersParsedArray = allFiltersForInit
            mViewModel!!.currentSearchTerm = searchTermForInit
            mViewModel!!.currentObjectId = objectIdForInit
            mViewModel!!.currentObjectType = objectTypeForInit
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViewModel()

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        // shouldDisplayToolbar always returns true, so the toolbar is currently always shown and
        // made the activity's support action bar.
        if (shouldDisplayToolbar()) {
            toolbar?.visibility = View.VISIBLE
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            toolbar?.title = toolbarTitle
        } else {
            toolbar?.visibility = View.GONE
        }


        val searchView = view.findViewById<SearchView>(R.id.search_view)
        // The search field is hidden for first-level filters and shown for all others, judged by
        // the view model's filter or, failing that, filterForInit.
        if (isFirstLevelFilter) {
            searchView?.visibility = View.GONE
        } else {
            searchView?.visibility = View.VISIBLE
        }
        // When the search field gains focus it explicitly asks for the soft keyboard for the
        // activity's focused view.
        searchView?.setOnQueryTextFocusChangeListener { _, isFocused ->
            if (isFocused) {
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.showSoftInput(activity?.currentFocus, 0)
            }
        }
        searchView?.isFocusable = true
        // Focus the search field shortly after the view has started
        runIfStarted(this, 500L) {
            searchView?.requestFocus()
        }

        // Both submit and every keystroke run the same local search. Returning false leaves the
        // SearchView's own default handling in place.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                search(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                search(newText)
                return false
            }
        })

        mList = view.findViewById<RecyclerView>(R.id.empty_list)
        mList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Touching the list only hides the keyboard. Returning false lets the RecyclerView still
        // scroll and deliver row clicks.
        mList?.setOnTouchListener { _, _ ->
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(searchView?.windowToken ?: null, 0)
            false
        }

        // The first call builds the adapter from the view model's filter. It does nothing if that
        // filter is null.
        updateRecylerviewData(mViewModel?.currentFilterUserForVerticalValuesFragment ?: null)

        // The observer is registered before the reload below is requested, so the refetched filter
        // reaches updateRecylerviewData.
        mViewModel?.observeCurrentAppliedFilteredUpdatedFromServer(this) {
            filterModel ->
            updateRecylerviewData(filterModel)
        }

        if (shouldGetAllValuesFromServerCurFurrentFilter) {
            mViewModel?.reloadValuesForCurrentSelectedFilterFromTheServer()
        }

        view.findViewById<View>(R.id.apply_button)?.setOnClickListener {
            navigateBackWithSelectedValueAndApplyItDirectly()
        }
    }

    /**
     * The search goes through Android's Filter, which filters off the main thread and publishes on
     * it, so the list updates after this returns.
     */
    private fun search(query: CharSequence) {
        adapter?.filter?.filter(query)
    }


    /**
     * The chosen value is written onto the model object itself, so the selection lives on that
     * object. Passing the same filter back to the adapter rebinds the rows so the checkmark moves
     * to the new value.
     */
    protected fun onValueClick(filterModelWithEverything: Toplink.FilterModelWithEverything, value: String) {
        filterModelWithEverything.valueToBeSentToTheServer = value
        (mList?.adapter as SimpleFilterAdapter?)?.setCurrentFilter(filterModelWithEverything)
    }

    /**
     * The base adapter holds the complete value list as data, and mLocallySearchedData holds the
     * subset actually shown. Row count and binding use only the subset.
     */
    abstract inner class SimpleFilterAdapter(currentFilter: Toplink.FilterModelWithEverything?) : RecyclerViewArrayListAdapter<String, RecyclerView.ViewHolder>(currentFilter?.possibleValuesAsStringsOnly()), Filterable {

        private var mLocallySearchTerm: CharSequence? = null
        private var mLocallySearchedData: ArrayList<String>? = currentFilter?.possibleValuesAsStringsOnly()
        private var currentFilter: Toplink.FilterModelWithEverything? = currentFilter

        val currentFilterKey: String?
            get() = currentFilter?.keyWhichIsFilterCriteria

        val currentFilterValueToBeSetToServer: String?
            get() = currentFilter?.valueToBeSentToTheServer

        override fun getFilter(): Filter {
            return object : Filter() {
                override fun performFiltering(charSequence: CharSequence?): FilterResults {
                    // An empty or null query shows the full list. Otherwise the match is a
                    // case-insensitive substring test after lowercasing with Locale.ROOT. Example:
                    // query "Ne" becomes "ne"; of ["Any","New","Done"] it keeps ["New","Done"] in
                    // their original order.
                    val newList: ArrayList<String>? = if (TextUtils.isEmpty(charSequence)) {
                        data
                    } else {
                        val filterPattern = charSequence.toString().lowercase(Locale.ROOT)
                        ArrayList<String>().apply {
                            data?.forEach{ possibleValue ->
                                val processedValue = possibleValue.lowercase(Locale.ROOT)
                                if (processedValue.contains(filterPattern)) {
                                    this.add(possibleValue)
                                }
                            }
                        }
                    }
                    return FilterResults().also {
                        it.values = newList
                    }
                }

                override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                    // The search term is remembered so setCurrentFilter can reapply it when the
                    // value list is replaced.
                    mLocallySearchedData = filterResults?.values as ArrayList<String>?
                    mLocallySearchTerm = charSequence
                    notifyDataSetChanged()
                }
            }
        }

        private fun isValueSelected(theValue: String): Boolean {
            // With no filter or no chosen value, no row is marked as selected.
            return if (currentFilter != null && currentFilter!!.valueToBeSentToTheServer != null) {
                TextUtils.equals(currentFilter!!.valueToBeSentToTheServer, theValue)
            } else false
        }

        override fun getItemCount(): Int {
            return mLocallySearchedData?.size ?: 0
        }

        /**
         * Replacing the data clears nothing visible by itself. Rerunning the filter with the last
         * term refreshes mLocallySearchedData, so the search in the field keeps applying to the
         * new values.
         */
        fun setCurrentFilter(filter: Toplink.FilterModelWithEverything?) {
            currentFilter = filter
            setData(filter?.possibleValuesAsStringsOnly())
            getFilter().filter(mLocallySearchTerm)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.simple_checkmark_list_item, parent, false)
            return SimpleFilterViewHolder(view)
        }

        override fun onBindViewHolder(holderPlain: RecyclerView.ViewHolder, position: Int) {
            val theValue = mLocallySearchedData?.get(position)
            theValue?.let {
                // Rows show the dictionary's display text when there is one and the raw value
                // otherwise, but the click passes the raw value, which is what ends up sent to the
                // server.
                val theDisplayValue = Toplink.FilterModelWithEverything.FILTERS_DISPLAY_DICTIONARY[theValue] ?: theValue
                val holder = holderPlain as SimpleFilterViewHolder
                holder.textView.text = theDisplayValue

                if (isValueSelected(theValue)) {
                    holder.checkmark.visibility = View.VISIBLE
                } else {
                    holder.checkmark.visibility = View.GONE
                }
                holder.itemView.setOnClickListener {
                    onValueClick(currentFilter, theValue)
                }
            }
        }

        /**
         * The adapter itself does not decide what a click does. updateRecylerviewData supplies a
         * subclass that forwards non-null filters to the fragment's onValueClick.
         */
        protected abstract fun onValueClick(filterModelWithEverything: Toplink.FilterModelWithEverything?, value: String)

        inner class SimpleFilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            lateinit var checkmark: ImageView
            lateinit var textView: TextView
            init {
                checkmark = itemView.findViewById(R.id.checkmark)
                textView = itemView.findViewById(R.id.textview)
            }
        }
    }

    /**
     * The result is only sent when a value has been chosen, with the apply flag false, and the
     * filter key may be null. Without a choice it just pops the back stack.
     */
    fun navigateBackWithSelectedValueOrNot() {
        val adapter = (mList?.adapter as SimpleFilterAdapter?)
        val selectedValuePayload = adapter?.currentFilterKey
        val selectedValue = adapter?.currentFilterValueToBeSetToServer
        if (selectedValue != null) {
            val intent  = Intent()
            intent.putExtra(ARG_CURRENT_FILTER_KEY, selectedValuePayload)
            intent.putExtra(ARG_CURRENT_FILTER_SELECTED_VALUE, selectedValue)
            intent.putExtra(ARG_SHOULD_DIRECTLY_APPLY_THE_FILTER, false)
            activity?.supportFragmentManager?.popBackStack()
            // The result goes to the target fragment with request code FILTER_SELECT_NEW_VALUE and
            // result code 0, after the back stack pop has been requested.
            targetFragment?.onActivityResult(RequestCode.FILTER_SELECT_NEW_VALUE, 0, intent)
        } else {
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    /**
     * Same payload as navigateBackWithSelectedValueOrNot, but the apply flag is true. Without a
     * chosen value the screen stays open and a toast asks for a selection.
     */
    fun navigateBackWithSelectedValueAndApplyItDirectly() {
        val adapter = (mList?.adapter as SimpleFilterAdapter?)
        val selectedValuePayload = adapter?.currentFilterKey
        val selectedValue = adapter?.currentFilterValueToBeSetToServer
        if (selectedValue != null) {
            val intent  = Intent()
            intent.putExtra(ARG_CURRENT_FILTER_KEY, selectedValuePayload)
            intent.putExtra(ARG_CURRENT_FILTER_SELECTED_VALUE, selectedValue)
            intent.putExtra(ARG_SHOULD_DIRECTLY_APPLY_THE_FILTER, true)
            activity?.supportFragmentManager?.popBackStack()
            targetFragment?.onActivityResult(RequestCode.FILTER_SELECT_NEW_VALUE, 0, intent)
        } else {
            Toast.makeText(App.instance, "Please select a filter value to apply", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Null models are ignored. The adapter is created lazily on the first non-null model and is
     * then reused: later calls only swap its filter and data.
     */
    fun updateRecylerviewData(filterModel: Toplink.FilterModelWithEverything?) {
        if (filterModel != null) {
            var adapter = (mList?.adapter as SimpleFilterAdapter?)
            if (adapter == null) {
                adapter = object : SimpleFilterAdapter(mViewModel?.currentFilterUserForVerticalValuesFragment ?: null) {
                    override fun onValueClick(filterModelWithEverything: Toplink.FilterModelWithEverything?, value: String) {
                        if (filterModelWithEverything != null) {
                            this@ValuesVerticalFiltersListFragment.onValueClick(
                                filterModelWithEverything, value
                            )
                        }
                    }
                }
                // On creation the adapter is fed the view model's filter rather than filterModel.
                // On the first call from onViewCreated these are the same object.
                adapter.setCurrentFilter(mViewModel?.currentFilterUserForVerticalValuesFragment ?: null)
                mList?.adapter = adapter
            } else {
                adapter.setCurrentFilter(filterModel)
            }
        }
    }


    private val isFirstLevelFilter: Boolean
        get() = if (mViewModel?.currentFilterUserForVerticalValuesFragment != null) {
            mViewModel?.currentFilterUserForVerticalValuesFragment?.isFirstLevelFilter == true
        } else {
            filterForInit?.isFirstLevelFilter  == true
        }

    fun shouldDisplayToolbar(): Boolean {
        return true
    }

    private val toolbarTitle: String?
        get() = if (mViewModel?.currentFilterUserForVerticalValuesFragment != null) {
            mViewModel?.currentFilterUserForVerticalValuesFragment?.displayKeyForVerticalFilters
        } else filterForInit?.displayKeyForVerticalFilters

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.values_vertical_filters_list, container, false)
    }

    companion object {
        /**
         * The extra keys are prefixed with the fully qualified class name, so they do not clash
         * with other extras in the same Intent.
         */
        private val CLASS: String = ValuesVerticalFiltersListFragment::class.java.name
        val ARG_CURRENT_FILTER_SELECTED_VALUE = "$CLASS.CurrentFilterSelectedValue"
        val ARG_CURRENT_FILTER_KEY = "$CLASS.currentFilterKey"
        val ARG_SHOULD_DIRECTLY_APPLY_THE_FILTER = "$CLASS.should_directly_apply_the_filter"

        fun newInstance(
            allFilters: ArrayList<Toplink.FilterModelWithEverything>?,
            filterCloned: Toplink.FilterModelWithEverything?,
            shouldGetAllValuesFromServerCurFurrentFilter: Boolean,
            searchTerm: String?,
            objectTypeToBeSearchedIn: String?,
            objectIdToBeSearchedIn: String?
        ): ValuesVerticalFiltersListFragment {
            val fragment = ValuesVerticalFiltersListFragment()
            // The caller's filter is copied into a new model via copyFromFilter, so the caller's
            // filter object itself gets no "Any" entry. A null filterCloned leaves the model in
            // its default state.
            val filterUpdated = Toplink.FilterModelWithEverything().apply {
                if (filterCloned != null) {
                    copyFromFilter(filterCloned)
                }
            }
            // "Any" is offered as the first selectable value
            val anyAsAFilterValue = Toplink.PossibleValueFilterObject().apply {
                docCount = "1"
                value = "Any"
            }
            // "Any" goes in at index 0, so it appears first in the list. If possibleValues is
            // null, nothing is added.
            filterUpdated.possibleValues?.add(0, anyAsAFilterValue)

            // These values are set on fields, not in the fragment's arguments Bundle, and are
            // consumed by initViewModel when the view is created.
            fragment.filterForInit = filterUpdated
            fragment.allFiltersForInit = allFilters
            fragment.shouldGetAllValuesFromServerCurFurrentFilter = shouldGetAllValuesFromServerCurFurrentFilter
            fragment.searchTermForInit = searchTerm
            fragment.objectIdForInit = objectIdToBeSearchedIn
            fragment.objectTypeForInit = objectTypeToBeSearchedIn
            return fragment
        }
    }

}
