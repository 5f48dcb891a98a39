/*
 * Lists the sessions of one date. newInstance stores the date, an optional filter map and the
 * timezone-header flag in the arguments, and search reads them back to ask Programme for the page
 * of sessions given by from and size.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle

import com.galnotro.maa.connection.Programme

class DateSessionListFragment : SessionsListFragment() {
    companion object {
        private val CLASS = DateSessionListFragment::class.java.name
        private val ARG_DATE = "$CLASS.date"
        private val ARG_FILTERS = "$CLASS.filters"

        fun newInstance(date: String, filters: HashMap<String, String>?): DateSessionListFragment {
            val f = DateSessionListFragment()
            val args = Bundle()
            args.putString(ARG_DATE, date)
            args.putSerializable(ARG_FILTERS, filters)
            args.putBoolean(ARG_ENABLE_TIMEZONE_HEADER, true)
            f.arguments = args
            return f
        }
    }

    override fun search(from: Int, size: Int): Programme.Result? {
        // Without a date argument no query is made and null is returned.
        val date = arguments?.getString(ARG_DATE)
        date?.let {
            return Programme.getSessionsForDate(it, from, size, arguments?.getSerializable(ARG_FILTERS) as HashMap<String, String>?)
        }
        return null
    }
}
