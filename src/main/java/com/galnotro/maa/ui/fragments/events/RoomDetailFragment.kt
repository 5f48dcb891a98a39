/*
 * Shows one room: a view model queries the room with its venue, and each cursor it delivers fills
 * in the room and venue names, adds the room's session list once as a child fragment, and sets up
 * a location preview. If the row has a map URL, the preview is that image loaded with Coil.
 * Otherwise it is a fixed map centred on the venue with a marker. Tapping either preview opens a
 * fuller detail screen through MainActivity.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import coil.Coil
import coil.request.ImageRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.galnotro.maa.R
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.DetailFragment

class RoomDetailFragment : BaseMapDetailFragment() {

    override fun getMapView(): MapView? = view?.findViewById(R.id.detail_lite_map_view)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.room_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)
        val vmRoom = ViewModelProvider(this).get(RoomDetailsViewModel::class.java)

        // The observer is tied to the view lifecycle and runs once for each cursor the view model
        // posts, so every step below must be safe to repeat; the !! throws if detailId is null.
        vmRoom.getAndObserveRoom(viewLifecycleOwner, detailId!!) { cursor ->
            if (cursor.isClosed || !cursor.moveToFirst()) return@getAndObserveRoom

            val roomName = cursor.getString(cursor.getColumnIndex("room_name"))
            view.findViewById<TextView?>(R.id.room_name)?.text = roomName

            val venueName = cursor.getString(cursor.getColumnIndex("venue_name"))
            view.findViewById<TextView?>(R.id.venue_name)?.text = venueName

            // The tag lookup keeps repeated deliveries, or a child fragment restored after
            // recreation, from adding a second session list.
            if (childFragmentManager.findFragmentByTag(RoomSessionsListFragment.TAG) == null) {
                // The argument is "roomName, venueName", or just the room name when the left join
                // found no venue.
                val roomSessionsFragment = RoomSessionsListFragment.newInstance(if (venueName != null) "$roomName, $venueName" else "$roomName")
                childFragmentManager.beginTransaction()
                        .add(R.id.room_sessions, roomSessionsFragment, RoomSessionsListFragment.TAG)
                        .commit()
            }

            setupMap(cursor)
        }
    }

    /**
     * Chooses between a floor-plan image and a live map from the room_mapUrl column, toggling the
     * two containers so only one of them is visible.
     */
    private fun setupMap(cursor: Cursor) {
        val mapUrl = cursor.getString(cursor.getColumnIndex("room_mapUrl"))
        val mapContainer = view?.findViewById<View?>(R.id.detail_lite_map_image_view_container)
        if (mapUrl != null) {
            mapContainer?.visibility = View.VISIBLE
            getMapView()?.visibility = View.GONE
            // The progress view is hidden on this path because the Coil placeholder covers the
            // loading state.
            view?.findViewById<View?>(R.id.detail_lite_map_progress)?.visibility = View.GONE
            val imageView = view?.findViewById<ImageView?>(R.id.detail_lite_map_image_view)
            imageView?.let {
                context?.apply {
                    val imageLoader = Coil.imageLoader(it.context)
                    // The placeholder shows while the image loads, and it also stays as the error
                    // image if the URL fails to load.
                    val request = ImageRequest.Builder(it.context).data(mapUrl).target(it).apply {
                        placeholder(R.drawable.placeholder_location)
                        error(R.drawable.placeholder_location)
                    }.build()
                    imageLoader.enqueue(request)
                }

                // Tapping the image opens the floor level view for the same URL.
                it.setOnClickListener {
                    val detailsFragment = FloorLevelDetailFragment.newInstance(mapUrl)
                    (activity as MainActivity?)?.showDetail(detailsFragment, false)
                }
            }
        } else {
            mapContainer?.visibility = View.GONE
            getMapView()?.visibility = View.VISIBLE
            // These are read when setupMap runs: the view model closes this cursor once a newer
            // one is posted, which can happen before the map is ready.
            val locationLongitude = cursor.getDouble(cursor.getColumnIndex("venue_longitude"))
            val locationLatitude = cursor.getDouble(cursor.getColumnIndex("venue_latitude"))
            val venueName = cursor.getString(cursor.getColumnIndex("venue_name"))
            getMapView()?.apply {
                getMapAsync { googleMap ->
                    googleMap.uiSettings.setAllGesturesEnabled(false)
                    val venueLocation = LatLng(locationLatitude, locationLongitude)
                    with(MarkerOptions()) {
                        position(venueLocation)
                        title(venueName)
                    }.apply(googleMap::addMarker)
                    // Zoom 16 with zero tilt and bearing, looking straight down at the venue.
                    val camera = CameraPosition(venueLocation, 16f, 0f, 0f)
                    val update = CameraUpdateFactory.newCameraPosition(camera)
                    googleMap.moveCamera(update)
                    googleMap.setOnMarkerClickListener {
                        val detailsFragment = MapDetailFragment.newInstance(venueName, locationLatitude, locationLongitude)
                        (activity as MainActivity?)?.showDetail(detailsFragment, false)
                        // Returning true consumes the marker tap, so the map's default marker
                        // handling does not run alongside opening the detail.
                        true
                    }
                    googleMap.setOnMapClickListener {
                        val detailsFragment = MapDetailFragment.newInstance(venueName, locationLatitude, locationLongitude)
                        (activity as MainActivity?)?.showDetail(detailsFragment, false)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Stores the room id under DetailFragment.ARG_ID as the fragment's only argument.
         */
        fun newInstance(roomId: String): RoomDetailFragment {
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, roomId)
            val fragment = RoomDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
