package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.View
import com.google.android.gms.maps.MapView
import com.galnotro.maa.R
import com.galnotro.maa.ui.fragments.base.DetailFragment

/**
 * A detail screen with a lite map: the map view returned by [getMapView] gets the fragment's
 * lifecycle, and its progress view is hidden once the map is ready.
 */
abstract class BaseMapDetailFragment : DetailFragment() {

    abstract fun getMapView(): MapView?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getMapView()?.apply {
            onCreate(savedInstanceState?.getBundle(ARG_MAP_VIEW_STATE))
            getMapAsync {
                this@BaseMapDetailFragment.view?.findViewById<View>(R.id.detail_lite_map_progress)?.visibility = View.GONE
            }
        }
    }

    override fun onStart() {
        super.onStart()
        getMapView()?.onStart()
    }

    override fun onResume() {
        super.onResume()
        getMapView()?.onResume()
    }

    override fun onPause() {
        getMapView()?.onPause()
        super.onPause()
    }

    override fun onStop() {
        getMapView()?.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        getMapView()?.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        getMapView()?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        getMapView()?.let { mapView ->
            val mapState = Bundle()
            mapView.onSaveInstanceState(mapState)
            outState.putBundle(ARG_MAP_VIEW_STATE, mapState)
        }
    }

    companion object {
        private val ARG_MAP_VIEW_STATE = BaseMapDetailFragment::class.java.name + ".mapViewState"
    }
}
