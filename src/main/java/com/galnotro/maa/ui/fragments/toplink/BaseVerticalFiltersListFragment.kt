/*
 * Shows a list of search filters, lets the user change their values, and sends the chosen set back
 * to the fragment that opened it. The filter list and search term passed to newInstance are copied
 * into a fragment-scoped view model, which holds the state the screen edits. A RecyclerView
 * adapter shows plain rows and on/off switch rows, and reports taps and switch changes back to the
 * fragment. Plain rows open a values screen whose result returns through onActivityResult. Apply
 * and Clear each build a key-to-value map, deliver it to the target fragment's onActivityResult,
 * and pop the back stack.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

class BaseVerticalFiltersListFragment : Fragment(), ChangeSwitchValueFilter {
    /**
     * Set only by newInstance and read once by initViewModel, and only when the view model has no
     * filters yet.
     */
    private var filtersForInit: java.util.ArrayList<Toplink.FilterModelWithEverything>? = null
    private var searchTermForInit: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_vertical_filters_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar: Toolbar? = view.findViewById(R.id.main_toolbar)
        if (shouldDisplayToolbar()) {
            toolbar?.visibility = View.VISIBLE
            (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
            toolbar?.setTitle(R.string.filters)
        } else {
            toolbar?.visibility = View.GONE
        }

        // initViewModel must run before updateRecylerviewData, because building the adapter reads
        // the view model's filter list.
        mList = view.findViewById(R.id.empty_list)
        mList?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        initViewModel()

        // The adapter is still null here, so this call only builds the adapter; the null key and
        // value are ignored.
        updateRecylerviewData(null, null)

        setHasOptionsMenu(true)

        val applyButton: View? = view.findViewById(R.id.apply_button)
        applyButton?.setOnClickListener({
            applyButtonClicked()
        })
    }

    /**
     * Every filter with a key goes into the map, and a null value becomes "Any"; filters without a
     * key are left out, and a repeated key keeps the last value. The result is delivered by
     * calling the target fragment's onActivityResult directly, then this screen is popped.
     */
    fun applyButtonClicked() {
        val filtersHashMap = HashMap<String, String>()

        mViewModel?.filtersParsedArray?.forEach {
            it.keyWhichIsFilterCriteria?.let {key ->
                val value = it.valueToBeSentToTheServer ?: "Any"
                filtersHashMap[key] = value
            }
        }


        val b = Bundle().apply {
            this.putSerializable(ARG_ALL_SELECTED_FILTERS, filtersHashMap)
        }
        val intent = Intent()
        intent.putExtras(b)

        // 2007: filter values update, result 0: apply pressed
        this.targetFragment?.onActivityResult(RequestCode.FILTER_SELECT_NEW_MULTIPLE_VALUES, RequestCode.RESULT_CODE_APPLY_NEW_FILTERS, intent)

        activity?.supportFragmentManager?.popBackStack()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_change_filter_values, menu)

        // Clear sends "Any" for every keyed filter but leaves the view model's values untouched;
        // returning true consumes the menu click.
        menu.findItem(R.id.menu_clear).setOnMenuItemClickListener {
            val filtersHashMap = HashMap<String, String>()

            mViewModel?.filtersParsedArray?.forEach {
                it.keyWhichIsFilterCriteria?.let {key ->
                    val value = "Any"
                    filtersHashMap[key] = value
                }
            }


            val b = Bundle().apply {
                this.putSerializable(ARG_ALL_SELECTED_FILTERS, filtersHashMap)
            }
            val intent = Intent()
            intent.putExtras(b)

            // 2007: filter values update, result 1: clear pressed
            this.targetFragment?.onActivityResult(RequestCode.FILTER_SELECT_NEW_MULTIPLE_VALUES, RequestCode.RESULT_CODE_RESET_FILTERS, intent)

            activity?.supportFragmentManager?.popBackStack()

            true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 2006: a single filter value was changed in the values screen
        if (requestCode == RequestCode.FILTER_SELECT_NEW_VALUE) {
            refreshSearchFromIntent(data)
        }
    }

    /**
     * Switch on stores "true" and switch off stores null, so a switched-off filter is sent as
     * "Any" by applyButtonClicked.
     */
    override fun didChangeSwitchToValue(activated: Boolean, filterKey: String?) {
        mViewModel?.filtersParsedArray?.forEach {
            if (filterKey == it.keyWhichIsFilterCriteria) {
                val valueToAssign = if (activated) "true" else null
                it.valueToBeSentToTheServer = valueToAssign
                updateRecylerviewData(filterKey, valueToAssign)
            }
        }
    }


    /**
     * A selected value of "Any" is stored as null, which marks the filter as unset. A missing key
     * in the intent is read as null, and null also matches filters whose key is null. If the
     * direct-apply flag is true, the whole set is sent and this screen closes at once; otherwise
     * the list is refreshed.
     */
    fun refreshSearchFromIntent(data: Intent?) {
        val args: Bundle? = data?.extras
        val keyToIdentifyFilter = args?.getString(ValuesVerticalFiltersListFragment.ARG_CURRENT_FILTER_KEY)
        val newSelectedValue = args?.getString(ValuesVerticalFiltersListFragment.ARG_CURRENT_FILTER_SELECTED_VALUE)
        val shouldDirectlyApplyTheFilter = args?.getBoolean(ValuesVerticalFiltersListFragment.ARG_SHOULD_DIRECTLY_APPLY_THE_FILTER, false)

        mViewModel?.filtersParsedArray?.forEach {
            if (keyToIdentifyFilter == it.keyWhichIsFilterCriteria) {
                val valueToAssign = if (newSelectedValue != "Any") newSelectedValue else null
                it.valueToBeSentToTheServer = valueToAssign

                if (shouldDirectlyApplyTheFilter == true) {
                    applyButtonClicked()
                } else {
                    updateRecylerviewData(keyToIdentifyFilter, newSelectedValue)
                }
            }
        }
    }

    /**
     * First-level filters open the values screen only when the view model has nothing but
     * first-level filters; otherwise the tap does nothing, which matches the hidden arrow on those
     * rows.
     */
    protected fun onFilterClick(filterModelWithEverything: Toplink.FilterModelWithEverything) {
        if (!filterModelWithEverything.isFirstLevelFilter || (mViewModel?.hasOnlyFirstLevelFilters() == true)){

            val filtersList = mViewModel?.filtersParsedArray
            val frag = ValuesVerticalFiltersListFragment.newInstance(filtersList, filterModelWithEverything, false, mViewModel?.currentSearchTerm, null, null)
            // The request code set here is the one onActivityResult checks before calling
            // refreshSearchFromIntent.
            frag.setTargetFragment(this, RequestCode.FILTER_SELECT_NEW_VALUE)

            (activity as MainActivity?)?.showDetail(frag, false)
        }
    }

    fun onFilterValueClick(filterValue: String) {
    }

    /**
     * On the first call this builds the adapter; later calls update the first row if its key
     * matches and then refresh the list.
     */
    private fun updateRecylerviewData(keyToIdentifyFilter: String?, newSelectedValue: String?) {
        val adapter = mList?.adapter as RecyclerViewArrayListAdapter<Toplink.FilterModelWithEverything, RecyclerView.ViewHolder>?

        if (adapter == null) {
            val filtersArray = mViewModel?.filtersParsedArray
            val adapter = object : SimpleFilterAdapter(filtersArray, mViewModel?.hasOnlyFirstLevelFilters(), this@BaseVerticalFiltersListFragment) {
                override fun onFilterClick(filterModelWithEverything: Toplink.FilterModelWithEverything) {
                    this@BaseVerticalFiltersListFragment.onFilterClick(filterModelWithEverything)
                }
            }
            //filtersArray has to be sorted before assigning it as the data to the adapter
            val sortedData = mViewModel?.filtersParsedArray?.let { ArrayList(it) }
            sortedData?.let { Collections.sort(it, BaseSearchFeedViewModel.filterComparator) }
            adapter.data = sortedData

            mList?.adapter = adapter
        } else {

            // Only the first row of the sorted data is checked. For example, with key "color" and
            // value "Any", a first row keyed "color" gets null. Rows further down already share
            // the value written through the view model.
            adapter.data?.let {
                val iterator = it.iterator()
                if (iterator.hasNext()) {
                    val firstFilter = iterator.next()
                    val firstFilterKey = firstFilter?.keyWhichIsFilterCriteria
                    if (TextUtils.equals(firstFilterKey, keyToIdentifyFilter)) {
                        if (newSelectedValue == "Any") {
                            firstFilter?.valueToBeSentToTheServer = null
                        } else {
                            firstFilter?.valueToBeSentToTheServer = newSelectedValue
                        }
                    }
                }
            }


            // Passes the list back through the adapter's data setter so the adapter takes in the
            // changed values.
            adapter.data = adapter.data
        }
    }

    protected var mList: androidx.recyclerview.widget.RecyclerView? = null
    protected var mViewModel: BaseVerticalFiltersViewModel? = null


    protected fun initViewModel() {
        // ViewModelProvider(this) scopes the view model to this fragment, so it outlives a view
        // rebuild.
        this.mViewModel = ViewModelProvider(this).get(BaseVerticalFiltersViewModel::class.java)

        @Suppress("SENSELESS_COMPARISON", "FoldInitializerAndIfToElvis")
        if (this.mViewModel?.filtersParsedArray == null) {
            this.mViewModel?.currentSearchTerm = searchTermForInit
            this.mViewModel?.filtersParsedArray = filtersForInit
        }
    }

    fun shouldDisplayToolbar(): Boolean {
        return true
    }



    /**
     * Chooses a row layout per filter: switch filters get a toggle row and all other filters get a
     * key/value row with an arrow. Taps on plain rows go to the abstract onFilterClick, and switch
     * changes go to the passed ChangeSwitchValueFilter.
     */
    abstract class SimpleFilterAdapter(list: ArrayList<Toplink.FilterModelWithEverything>?, val hasOnlyFirstLevelFilters: Boolean?, val fragment: ChangeSwitchValueFilter) : RecyclerViewArrayListAdapter<Toplink.FilterModelWithEverything, RecyclerView.ViewHolder>(list) {
        protected abstract fun onFilterClick(filterModelWithEverything: Toplink.FilterModelWithEverything)

        override fun getItemViewType(position: Int): Int {
            val filter = this.data?.get(position)
            return if (filter?.isASwitchFilter == true) TYPE_SWITCH_FILTER else TYPE_NORMAL_FILTER
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == TYPE_SWITCH_FILTER) {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.tl_filter_key_toggle_list_item, parent, false)
                return SwitchFilterViewHolder(itemView)
            } else {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.tl_filter_key_value_list_item, parent, false)
                return SimpleFilterViewHolder(itemView)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val filter: Toplink.FilterModelWithEverything? = this.data?.get(position)


            if (filter != null) {
                if (getItemViewType(position) == TYPE_SWITCH_FILTER) {
                    val newHolder = holder as SwitchFilterViewHolder
                    newHolder.leftTextView.text = filter.displayKeyForVerticalFilters
                    // Removes the listener of a reused holder first, so setting isChecked below
                    // does not report a change for this row or an earlier one.
                    newHolder.switch?.setOnCheckedChangeListener(null)
                    // A switch shows as on for any stored value other than null or "Any".
                    if (filter.valueToBeSentToTheServer != null && filter.valueToBeSentToTheServer != "Any") {
                        newHolder.switch?.isChecked = true
                    } else {
                        newHolder.switch?.isChecked = false
                    }
                    // Tells the fragment first, then writes the same value ("true" or null) onto
                    // the bound filter object.
                    newHolder.switch?.setOnCheckedChangeListener { buttonView, isChecked ->
                        this.fragment.didChangeSwitchToValue(isChecked, filter.keyWhichIsFilterCriteria)
                        if (isChecked) {
                            filter.valueToBeSentToTheServer = "true"
                        } else {
                            filter.valueToBeSentToTheServer = null
                        }
                    }
                } else {
                    val newHolder = holder as SimpleFilterViewHolder

                    // The arrow is hidden on first-level rows unless the list holds only
                    // first-level filters, the same rule onFilterClick uses to decide whether a
                    // tap opens anything.
                    if (filter.isFirstLevelFilter && hasOnlyFirstLevelFilters != true){
                        newHolder.arrowImageView.visibility = View.GONE
                    } else {
                        newHolder.arrowImageView.visibility = View.VISIBLE
                    }

                    newHolder.leftTextView.text = filter.displayKeyForVerticalFilters

                    // Blue marks a filter that has a value set, and gray marks one left unset.
                    if (filter.valueToBeSentToTheServer != null) {
                        newHolder.rightTextView.setTextColor(App.instance.getColor(R.color.toplink_blue))
                    } else {
                        newHolder.rightTextView.setTextColor(App.instance.getColor(R.color.gray))
                    }

                    newHolder.rightTextView.text = filter.displayValueForVerticalFilters

                    newHolder.itemView.setOnClickListener {
                        onFilterClick(filter)
                    }
                }
            }
        }

        class SimpleFilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var arrowImageView: ImageView = itemView.findViewById(R.id.arrow_right)
            var leftTextView: TextView = itemView.findViewById(R.id.keyTextView)
            var rightTextView: TextView = itemView.findViewById(R.id.valueTextView)
        }

        class SwitchFilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var leftTextView: TextView = itemView.findViewById(R.id.keyTextView)
            var switch: Switch? = itemView.findViewById(R.id.simpleSwitch)
        }


        companion object {
            private const val TYPE_NORMAL_FILTER = 0
            private const val TYPE_SWITCH_FILTER = 1
        }
    }

    companion object {
        private val CLASS = BaseVerticalFiltersListFragment::class.java.name
        /**
         * Built from the class name so the bundle key used for the map of chosen filters does not
         * collide with other extras.
         */
        val ARG_ALL_SELECTED_FILTERS = "${CLASS}.allSelectedFilters"

        /**
         * Stores the list and term in plain fields rather than fragment arguments; initViewModel
         * then moves them into the view model.
         */
        fun newInstance(filtersParsedArray: ArrayList<Toplink.FilterModelWithEverything>?, searchTerm: String?): BaseVerticalFiltersListFragment {
            val fragment = BaseVerticalFiltersListFragment()

            fragment.filtersForInit = filtersParsedArray
            fragment.searchTermForInit = searchTerm
            return fragment
        }
    }
}
