/*
 * Shows one venue: its name, either a floor plan image or a non-interactive map with a marker, and
 * navigation rows for floor plans and rooms. In onViewCreated the fragment registers two observers
 * with VenueDetailsViewModel. The venue cursor drives the name and setupMap, and the counts cursor
 * drives setupSubDetails. The view model owns these cursors and closes each one once a newer one
 * replaces it, so every handler checks isClosed and reads all columns it needs right away rather
 * than keeping the cursor.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import coil.request.ImageRequest
import coil.request.ImageResult

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.widgets.textview.ScaledDrawableTextView

class VenueDetailFragment : BaseMapDetailFragment() {

    companion object {
        /**
         * The venue id goes into the arguments bundle under DetailFragment.ARG_ID, so it is kept
         * when the fragment is recreated.
         */
        fun newInstance(venueId: String): VenueDetailFragment {
            val bundle = Bundle()
            bundle.putString(DetailFragment.ARG_ID, venueId)
            val fragment = VenueDetailFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.venue_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewModel = ViewModelProvider(this).get(VenueDetailsViewModel::class.java)
        // detailId must be set by this point, because the !! throws if it is null.
        viewModel.getAndObserveVenueDetailsAndVenueRooms(this, detailId!!, Observer { cursor ->
            if (!cursor.isClosed && cursor.moveToFirst()) {
                // moveToFirst places the cursor on its single row, which both setText and setupMap
                // read, so setupMap relies on being called from inside this check.
                view.findViewById<TextView>(R.id.venue_detail_name).setText(
                    cursor.getString(
                        cursor.getColumnIndex(
                            "venue_name"
                        )
                    )
                )
                setupMap(cursor)
            }
        }, Observer { cursor ->
            if (!cursor.isClosed && cursor.moveToFirst()) {
                setupSubDetails(cursor)
            }
        })
    }

    override fun getMapView(): MapView? {
        return view?.findViewById(R.id.detail_lite_map_view)
    }

    // Shows the floor plan image when the venue has one, otherwise a lite map with the venue marker.
    private fun setupMap(cursor: Cursor) {
        // This is null when the left join found no default floor level for the venue, and that
        // null is what picks the map branch below.
        val floorLevelImageUrl = cursor.getString(cursor.getColumnIndex("floorLevel_imageUrl"))

        if (floorLevelImageUrl != null) {
            view?.findViewById<View>(R.id.detail_lite_map_image_view_container)?.visibility = View.VISIBLE
            getMapView()?.visibility = View.GONE

            view?.findViewById<ImageView>(R.id.detail_lite_map_image_view)?.let { imageView ->
                ImageUtils.loadImage(
                    imageView,
                    floorLevelImageUrl,
                    null,
                    R.drawable.placeholder_location,
                    null,
                    0f,
                    object : ImageRequest.Listener {
                        // Only a successfully loaded image hides the progress view and becomes
                        // clickable, opening the floor plan full screen with the same URL.
                        override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
                            view?.findViewById<View>(R.id.detail_lite_map_progress)?.visibility = View.GONE
                            imageView.setOnClickListener {
                                val fragment = FloorLevelDetailFragment.newInstance(floorLevelImageUrl)
                                (activity as MainActivity?)?.showDetail(fragment, false)
                            }
                        }

                        // On failure the progress view and the image are hidden, but the container
                        // stays visible and the map stays gone.
                        override fun onError(request: ImageRequest, throwable: Throwable) {
                            view?.findViewById<View>(R.id.detail_lite_map_progress)?.visibility = View.GONE
                            imageView.visibility = View.GONE
                        }
                    }
                )
            }
        } else {
            view?.findViewById<View>(R.id.detail_lite_map_image_view_container)?.visibility = View.GONE
            getMapView()?.visibility = View.VISIBLE

            // The callback runs once the map is ready, after this method returns, so the values
            // are read now: the view model closes this cursor once a newer one is posted.
            val longitude = cursor.getDouble(cursor.getColumnIndex("venue_longitude"))
            val latitude = cursor.getDouble(cursor.getColumnIndex("venue_latitude"))
            val venueName = cursor.getString(cursor.getColumnIndex("venue_name"))
            // The marker, camera and click handlers are set up only in this callback, because the
            // GoogleMap instance exists only once the map is ready.
            getMapView()?.getMapAsync { googleMap ->
                googleMap.uiSettings.setAllGesturesEnabled(false)

                val latLng = LatLng(latitude, longitude)

                val markerOptions = MarkerOptions()
                markerOptions.position(latLng)
                markerOptions.title(venueName)
                googleMap.addMarker(markerOptions)

                // The arguments are the target, zoom 16, tilt 0 and bearing 0, which gives a flat,
                // north-up street-level view centred on the venue.
                val cameraPosition = CameraPosition(latLng, 16f, 0f, 0f)
                val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)
                googleMap.moveCamera(cameraUpdate)

                googleMap.setOnMarkerClickListener {
                    val fragment = MapDetailFragment.newInstance(venueName, latitude, longitude)
                    (activity as MainActivity?)?.showDetail(fragment, false)
                    // Returning true consumes the marker click, so the map's default marker
                    // handling does not run alongside the navigation.
                    true
                }
                // A tap anywhere on the map opens the same detail as the marker, since gestures
                // are disabled and the map cannot be panned.
                googleMap.setOnMapClickListener {
                    val fragment = MapDetailFragment.newInstance(venueName, latitude, longitude)
                    (activity as MainActivity?)?.showDetail(fragment, false)
                }
            }
        }
    }

    // Adds navigation entries for floor plans and rooms, separated by a divider when both are present.
    private fun setupSubDetails(cursor: Cursor) {
        activity?.let { activity ->
            val container = view!!.findViewById<ViewGroup>(R.id.venue_sub_details_container)
            // The observer can fire again with a fresh cursor, and clearing first keeps the rows
            // from being added twice.
            container.removeAllViews()

            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

            val gray = resources.getColor(R.color.gray)
            // One dip is converted to whole pixels for the divider height, so a display density of
            // 2.0 gives a 2 px line.
            val divHeight =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, displayMetrics).toInt()
            val divLayoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                divHeight
            )

            val floorLevelCount = cursor.getInt(cursor.getColumnIndex(VenueDetailsViewModel.FLOOR_LEVEL_COUNT))
            val roomCount = cursor.getInt(cursor.getColumnIndex(VenueDetailsViewModel.ROOM_COUNT))
            // The rows go in a fixed order: floor plans, then the divider, then rooms. A count of
            // zero leaves that row out.
            if (floorLevelCount > 0) {
                val floorLevelTextView = getNavigationTextView("Floor plans", null)
                container.addView(floorLevelTextView)
                floorLevelTextView.setOnClickListener {
                    val fragment = FloorLevelListFragment.newInstance(detailId)
                    (activity as MainActivity).showDetail(fragment, false)
                }
            }
            if (roomCount > 0) {
                // The divider is added only when a floor-plan row is already above the rooms row,
                // so a single row never gets a stray line.
                if (floorLevelCount > 0) {
                    val divider = FrameLayout(activity)
                    divider.layoutParams = divLayoutParams
                    divider.setBackgroundColor(gray)
                    container.addView(divider)
                }

                val roomsTextView = getNavigationTextView("Rooms", null)
                container.addView(roomsTextView)
                roomsTextView.setOnClickListener {
                    val fragment = VenueRoomsListFragment.newInstance(detailId)
                    (activity as MainActivity).showDetail(fragment, false)
                }
            }
        }
    }

    /**
     * Each row has the navigation item height from resources and the same padding on all four
     * sides, and leftDrawable is handed straight to the ScaledDrawableTextView constructor.
     */
    override fun getNavigationTextView(text: CharSequence, leftDrawable: Drawable?): ScaledDrawableTextView {
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimension(R.dimen.height_details_navigation_item).toInt()
        )
        val textView = ScaledDrawableTextView(context, layoutParams, leftDrawable)
        textView.layoutParams = layoutParams
        val pad = textView.resources.getDimension(R.dimen.standard_details_padding).toInt()
        textView.setPadding(pad, pad, pad, pad)
        textView.text = text
        return textView
    }
}
