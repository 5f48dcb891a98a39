/*
 * Shows platforms in a two-column grid so one can be picked, highlighting the position passed
 * through newInstance. Platforms come from DiscoverViewModel. The first emission builds the
 * adapter, and later emissions replace its data. A tap pops this screen off the back stack and
 * hands the chosen platform to the target fragment, treated as a DiscoverFragment.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.R
import com.galnotro.maa.data.toplink.Toplink

class DiscoverPlatformsFragment : Fragment() {
    companion object {
        private const val ARG_SELECTION_POSITION = "selectionPosition"
        /**
         * The position is kept in the arguments and given to the adapter as its selection when the
         * adapter is built.
         */
        fun newInstance(selectionPosition: Int): DiscoverPlatformsFragment {
            return DiscoverPlatformsFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SELECTION_POSITION, selectionPosition)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.discover_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        val recyclerView = view.findViewById<RecyclerView>(R.id.discover_list)
        // Two columns, so platforms 0 and 1 share the first row.
        recyclerView?.layoutManager = GridLayoutManager(context, 2)

        val viewModel = ViewModelProvider(this)[DiscoverViewModel::class.java]
        viewModel.observePlatforms(this) {
            // A null array becomes an empty list, and otherwise the array's items are spread into
            // a new ArrayList.
            val list = if(it != null) arrayListOf(*it) else arrayListOf()
            if (recyclerView.adapter == null) {
                // Missing arguments or a missing key both fall back to position 0.
                recyclerView.adapter = object: DiscoverFragment.PlatformsAdapter(list, arguments?.getInt(ARG_SELECTION_POSITION, 0) ?: 0) {
                    override fun getItemViewType(position: Int): Int {
                        // Every cell uses the list style, whatever its position.
                        return DiscoverFragment.PlatformsAdapter.TYPE_PLATFORMS_LIST_STYLE
                    }

                    override fun onPlatformClicked(
                        platform: Toplink.Platform,
                        position: Int
                    ) {
                        // The back stack is popped before the selection is handed over. If no
                        // target fragment is set, the safe cast yields null and the choice is
                        // dropped.
                        activity?.supportFragmentManager?.popBackStack()
                        (targetFragment as DiscoverFragment?)?.setSelectedPlatformInViewModel(platform)
                    }

                    // Selection changes within the grid need no action here; only a click ends the
                    // screen.
                    override fun onPlatformSelected(
                        platform: Toplink.Platform,
                        position: Int
                    ) {
                    }
                }
            } else {
                (recyclerView.adapter as DiscoverFragment.PlatformsAdapter).setData(list)
            }
        }
        // Loading starts after the observer is in place, as in the experts screen.
        viewModel.loadPlatforms()

    }
}
