/*
 * Pages sideways through partner details. newInstance stores the tapped partner id, the list of
 * ids and the list of names in the arguments. getAdapter returns a pager adapter that builds one
 * PartnerDetailFragment for each position in that id list.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import androidx.fragment.app.Fragment

class PartnerPagerDetailFragment : ViewPagerDetailFragment() {
    override fun getAdapter(ids: ArrayList<String>?, types: ArrayList<String>?, recordTypes: ArrayList<String>?): ViewPagerDetailFragment.DetailPagerAdapter {
        return object : ViewPagerDetailFragment.DetailPagerAdapter(childFragmentManager!!, ids) {
            override fun getItem(position: Int): Fragment {
                // getOrNull yields null for a position outside ids or when ids is null, and
                // PartnerDetailFragment.newInstance accepts that null.
                return PartnerDetailFragment.newInstance(ids?.getOrNull(position))
            }
        }
    }

    /**
     * Page changes are not tracked for partners.
     */
    override fun track(args: Bundle?, position: Int, id: String?, isToplink: Boolean) {}

    companion object {
        private val CLASS = PartnerPagerDetailFragment::class.java.name
        /**
         * The names key is prefixed with the class name so it stays apart from the base fragment's
         * argument keys.
         */
        private val ARG_NAMES = CLASS + ".names"

        fun newInstance(partnerId: String, ids: ArrayList<String>, names: ArrayList<String>): PartnerPagerDetailFragment {
            val fragment = PartnerPagerDetailFragment()
            val args = Bundle()
            args.putString(ViewPagerDetailFragment.ARG_ID, partnerId)
            args.putStringArrayList(ViewPagerDetailFragment.ARG_IDS, ids)
            args.putStringArrayList(ARG_NAMES, names)
            fragment.arguments = args
            return fragment
        }
    }
}
