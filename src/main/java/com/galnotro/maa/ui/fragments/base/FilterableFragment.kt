package com.galnotro.maa.ui.fragments.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galnotro.maa.common.Filterable

/**
 * A fragment that keeps the filters applied to it and hands the merged set to [refresh].
 */
abstract class FilterableFragment : Fragment(), Filterable {

    private var mFilters = Bundle()

    override val filters: Bundle?
        get() = mFilters

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getBundle(Filterable.ARG_FILTERS)?.let { mFilters = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(Filterable.ARG_FILTERS, mFilters)
    }

    /**
     * With reset the earlier filters are dropped first; the given ones are added to what is kept.
     */
    override fun filter(filter: Bundle?, reset: Boolean) {
        if (reset) {
            mFilters.clear()
        }
        filter?.let { mFilters.putAll(it) }
        refresh(mFilters)
    }

    abstract fun refresh(filters: Bundle)
}
