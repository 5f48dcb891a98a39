/*
 * Shows a Google map with one marker, in one of two modes chosen by the factory that made the
 * fragment. With a venue id, onViewCreated starts a cursor load, getCursor looks the venue up in
 * the database, and onCursorFinishedLoaded passes its name and coordinates to getMap. With a name
 * and coordinates, getMap is called directly. getMap waits for the map asynchronously, then adds
 * the marker and centres the camera on it.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel

class MapDetailFragment : SupportMapFragment(), CursorFragmentInterface {

    override var cursorViewModel: CursorViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initCursorViewModel()
        val arguments = arguments
        // The presence of the venue-id key decides the mode, and a fragment with no arguments at
        // all draws nothing.
        if (arguments != null && arguments.containsKey(ARG_VENUE_ID)) {
            loadCursorData(cursorViewModel, null)
        } else if (arguments != null) {
            // getDouble gives 0.0 for a missing coordinate.
            getMap(arguments.getString(ARG_NAME), arguments.getDouble(ARG_LATITUDE), arguments.getDouble(ARG_LONGITUDE))
        }
    }

    override fun getCursor(id: Int, args: Bundle?): Cursor? {
        val arguments = arguments
        return DbProvider.getInstance().query(
            false,
            "venue",
            arrayOf(
                "venue_id",
                "venue_name",
                "venue_latitude",
                "venue_longitude"
            ),
            "venue_id = ?",
            arrayOf(arguments?.getString(ARG_VENUE_ID)),
            null,
            null,
            null,
            null
        )
    }

    override fun onCursorFinishedLoaded(id: Int, cursor: Cursor) {
        // On a fresh cursor moveToNext lands on the first row. Only that row is used, and an id
        // that matches no row leaves the map without a marker.
        if (!cursor.isClosed && cursor.moveToNext()) {
            this.getMap(
                cursor.getString(cursor.getColumnIndex("venue_name")),
                cursor.getDouble(cursor.getColumnIndex("venue_latitude")),
                cursor.getDouble(cursor.getColumnIndex("venue_longitude"))
            )
        }
    }

    override fun onCursorError(id: Int, exception: Exception) {}

    override val fragment: Fragment get() = this

    private fun getMap(name: String?, latitude: Double, longitude: Double) {
        getMapAsync { googleMap ->
            val latLng = LatLng(latitude, longitude)
            val markerOptions = MarkerOptions()
            markerOptions.position(latLng)
            markerOptions.title(name)
            googleMap.addMarker(markerOptions)
            // Zoom 16 with zero tilt and zero bearing gives a flat, north-up view centred on the
            // marker.
            val cameraPosition = CameraPosition(latLng, 16f, 0f, 0f)
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
    }

    companion object {

        /**
         * Keys are prefixed with the fully qualified class name, so the venue key ends in
         * ".venueId". The latitude and longitude keys are public, unlike the others.
         */
        private val CLASS = MapDetailFragment::class.java.name

        private val ARG_VENUE_ID = "${CLASS}.venueId"
        private val ARG_NAME = "${CLASS}.name"
        val ARG_LATITUDE = "${CLASS}.latitude"
        val ARG_LONGITUDE = "${CLASS}.longitude"

        fun newInstance(venueId: String): MapDetailFragment {
            val args = Bundle()
            args.putString(ARG_VENUE_ID, venueId)

            val fragment = MapDetailFragment()
            fragment.arguments = args
            return fragment
        }

        fun newInstance(name: String?, latitude: Double, longitude: Double): MapDetailFragment {
            val args = Bundle()
            args.putString(ARG_NAME, name)
            args.putDouble(ARG_LATITUDE, latitude)
            args.putDouble(ARG_LONGITUDE, longitude)

            val fragment = MapDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
