/*
 * Hosts a map fragment under its own toolbar and routes toolbar menu actions to it. Once the view
 * exists, it shows the layout's toolbar, makes it the activity's support action bar, and asks for
 * an options menu. The location and globe items look up the child NetworkMapsFragment on each
 * click and do nothing if none is attached. The settings item opens a NetworkMapsSettingsFragment
 * through MainActivity.showDetail.
 */
package com.galnotro.maa.ui.fragments.toplink.networkmaps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.galnotro.maa.R
import com.galnotro.maa.ui.MainActivity

class NetworkMapsContainerFragment : Fragment() {
    companion object {
        fun newInstance(): NetworkMapsContainerFragment = NetworkMapsContainerFragment()
    }

    /**
     * Returns the first NetworkMapsFragment among the child fragments, or null when none is
     * attached.
     */
    fun getNetworkMapsFragment(): NetworkMapsFragment? {
        for (fragment in childFragmentManager.fragments) {
            if (fragment is NetworkMapsFragment) {
                return fragment
            }
        }
        return null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.network_maps_container_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTopToolbar()
        setHasOptionsMenu(true)
    }

    /**
     * Reads view, so it works only after onCreateView has returned; before that the toolbar is
     * null and a null action bar is set.
     */
    fun setTopToolbar() {
        val toolbar = view?.findViewById<Toolbar>(R.id.main_toolbar)
        toolbar?.visibility = View.VISIBLE
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_network_maps, menu)

        menu.findItem(R.id.menu_my_location).setOnMenuItemClickListener {
            getNetworkMapsFragment()?.zoomToMyLocation()
            // Returning true marks the click as handled; the settings and globe items do the same.
            true
        }

        menu.findItem(R.id.menu_globe).setOnMenuItemClickListener {
            getNetworkMapsFragment()?.zoomToFitAllMarkers(false, true)
            true
        }

        menu.findItem(R.id.menu_settings).setOnMenuItemClickListener {
            val fragment = NetworkMapsSettingsFragment.newInstance()
            (activity as MainActivity?)?.showDetail(fragment, false)
            true
        }
    }
}
