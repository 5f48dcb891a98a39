/*
 * Pages through organization detail screens, using parallel id and name lists stored in the
 * fragment arguments. newInstance builds the argument Bundle and runs track on it before attaching
 * it. Each page is created on demand from the same lists, so ids and names must have equal length
 * and order.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import androidx.fragment.app.Fragment

class OrganizationPagerDetailFragment : ViewPagerDetailFragment() {

    /**
     * Resolves the page position. When an id is given, its index in ids is used, so ids [a, b, c]
     * with id "b" give 1, and an id that is not in the list gives -1, which fails the range check
     * below.
     */
    override fun track(args: Bundle?, position: Int, id: String?, isToplink: Boolean) {
        val ids = args?.getStringArrayList(ViewPagerDetailFragment.ARG_IDS)

        var detailPosition = position
        if (id != null) {
            detailPosition = ids?.indexOf(id) ?: position
        } else {
            ids?.get(position)
        }

        if (detailPosition in 0 until (ids?.size ?: 0)) {
            val names = args?.getStringArrayList(ARG_NAMES)
            val name = names?.get(detailPosition)
        }
    }

    override fun getAdapter(ids: ArrayList<String>?, types: ArrayList<String>?, recordTypes: ArrayList<String>?): DetailPagerAdapter {
        return object : DetailPagerAdapter(childFragmentManager, ids) {

            /**
             * Reads the names from the fragment arguments each time a page is built. The position
             * indexes both lists, so a names list shorter than ids would throw here.
             */
            override fun getItem(position: Int): Fragment {
                val args = arguments
                val names = args?.getStringArrayList(ARG_NAMES)

                return OrganizationDetailFragment.newInstance(context, ids?.get(position), names?.get(position))
            }
        }
    }

    companion object {

        private val CLASS = OrganizationPagerDetailFragment::class.java.name
        /**
         * The key is prefixed with the class name so it cannot collide with the
         * ViewPagerDetailFragment keys in the same Bundle.
         */
        val ARG_NAMES = "$CLASS.names"

        fun newInstance(organizationId: String?, ids: ArrayList<String?>?, names: ArrayList<String?>?): OrganizationPagerDetailFragment {
            val fragment = OrganizationPagerDetailFragment()

            val args = Bundle()
            args.putString(ViewPagerDetailFragment.ARG_ID, organizationId)
            args.putStringArrayList(ViewPagerDetailFragment.ARG_IDS, ids)
            args.putStringArrayList(ARG_NAMES, names)
            // The Bundle is passed to track directly because the fragment's arguments are not set
            // until the next line.
            fragment.track(args, 0, organizationId, false)
            fragment.arguments = args
            return fragment
        }
    }
}
