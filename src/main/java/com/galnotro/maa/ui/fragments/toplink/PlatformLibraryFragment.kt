package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle

import com.galnotro.maa.ui.fragments.base.BaseLibraryFragment

/**
 * Library screen for one platform, identified only by the id stored in its arguments.
 */
class PlatformLibraryFragment : BaseLibraryFragment() {
    /**
     * Load data
     *
     * @param viewModel
     */
    override fun loadData(viewModel: LibraryViewModel?) {
        // load data using platform id
        arguments?.getString(ARG_PLATFORM_ID)?.let {
            // A missing id or view model loads nothing.
            viewModel?.loadCommunityLibrary(it)
        }
    }

    companion object {
        // the fragment initialization parameters
        private val CLASS = PlatformLibraryFragment::class.java.name
        /**
         * Prefixing the class name keeps this key from clashing with other entries in the same
         * bundle.
         */
        private val ARG_PLATFORM_ID = "$CLASS.platformId"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param platformId Platform id
         * @return A new instance of fragment PlatformLibraryFragment.
         */
        fun newInstance(platformId: String?): PlatformLibraryFragment {
            val fragment = PlatformLibraryFragment()
            val args = Bundle()
            // A null id is stored as null, which later makes loadData skip loading.
            args.putString(ARG_PLATFORM_ID, platformId)
            fragment.arguments = args
            return fragment
        }
    }
}
