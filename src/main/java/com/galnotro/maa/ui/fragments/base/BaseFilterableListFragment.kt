package com.galnotro.maa.ui.fragments.base

import android.os.Bundle
import com.galnotro.maa.common.Filterable

/**
 * A cursor list whose query gets the filters applied so far; each filter call reloads it.
 */
abstract class BaseFilterableListFragment : BaseListFragment(), Filterable {

    private var mFilters = Bundle()

    override val filters: Bundle?
        get() = mFilters

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(Filterable.ARG_FILTERS, mFilters)
    }

    override fun filter(filter: Bundle?, reset: Boolean) {
        if (reset) {
            mFilters.clear()
        }
        filter?.let { mFilters.putAll(it) }
        reload(mFilters)
    }
}
