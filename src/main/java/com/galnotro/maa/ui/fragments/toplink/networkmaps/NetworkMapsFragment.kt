/*
 * Shows people as clustered map markers with photo icons, centres the first view on the user's
 * last known location (or a fixed point), and later fits the camera around all loaded people.
 * onViewCreated creates the view model and its observer, checks location services and permissions,
 * then asks for the map. onMapReady builds the cluster manager, renderer and listeners before
 * triggering the user load, so the observer's list reaches an existing cluster manager. The
 * renderer first gives each marker a placeholder icon, then downloads the real photo on a
 * background thread and swaps the icon on the UI thread, with a companion counter limiting
 * parallel downloads.
 */
package com.galnotro.maa.ui.fragments.toplink.networkmaps

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment
import com.galnotro.maa.ui.fragments.toplink.networkmaps.model.NetworkMapsViewModel
import com.galnotro.maa.ui.fragments.toplink.networkmaps.model.Person

import java.net.URL
import java.net.URLConnection

/**
 * The fragment is both the map host and the receiver of the map-ready and cluster callbacks;
 * setupDatasourceAndUI registers it with the cluster manager.
 */
class NetworkMapsFragment : SupportMapFragment(), OnMapReadyCallback,
    ClusterManager.OnClusterClickListener<Person>,
    ClusterManager.OnClusterInfoWindowClickListener<Person>,
    ClusterManager.OnClusterItemClickListener<Person>,
    ClusterManager.OnClusterItemInfoWindowClickListener<Person> {
    /**
     * Holds the loaded people and the one-time flag that decides whether the camera should fit all
     * users on the next load.
     */
    private var mViewModel: NetworkMapsViewModel? = null

    /**
     * Assigned on the first onMapReady; comparing against it lets later getMapAsync calls from
     * onResume skip the whole setup.
     */
    private var map: GoogleMap? = null

    /**
     * Checks the device-wide location switch first, then the runtime permission. Either fine or
     * coarse access is enough to start the location manager; with neither, both are requested and
     * the answer arrives in onRequestPermissionsResult. If location services are off, only the
     * settings alert is shown and no permission is requested.
     */
    private fun checkPermissionsAndStartLocationManager() {
        if (NetworkMapsLocationManager.instance?.isLocationFlagGenerallyEnabledOnTheDevice() == true) {
            if ((ActivityCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED).not()
            ) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    RequestCode.PERMISSION_ALLOW_LOCATION
                )
            } else {
                NetworkMapsLocationManager.instance?.startLocationManagerIfVisibilityNotHidden()
            }
        } else {
            showAlertLocationServicesAreNotEnabledOnAndroidDevice()
        }
    }

    /**
     * Records a page view each time onCreate runs, so recreating the fragment records it again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tracker.track(
            context, "Browse page",
            "page", "Network maps"
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Either result, fine or coarse location, is enough. An empty result from a cancelled
        // request, or any other request code, shows the alert.
        if (requestCode == RequestCode.PERMISSION_ALLOW_LOCATION && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            NetworkMapsLocationManager.instance?.startLocationManagerIfVisibilityNotHidden()
            // map is still null if onMapReady has not run yet, so this call is skipped; onMapReady
            // then checks the permission and enables the layer itself.
            map?.isMyLocationEnabled = true
        } else {
            val message = resources.getString(R.string.network_maps_permissions_needed)
            showAlertPermissionNotGranted(message)
        }
    }

    /**
     * The positive button opens the system location settings; Cancel just dismisses. Nothing is
     * shown if the fragment has no context.
     */
    private fun showAlertLocationServicesAreNotEnabledOnAndroidDevice() {
        context?.let {
            AlertDialog.Builder(it).setMessage(
                "Please enable location services on this device")
                .setPositiveButton("Go to location settings") { _, _ ->
                    it.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }.setNegativeButton("Cancel", null).show()
        }
    }

    /**
     * The message goes into the dialog title, and the OK button has no listener, so it only
     * dismisses. Nothing is shown when the fragment is not attached to an activity.
     */
    private fun showAlertPermissionNotGranted(message: String) {
        this.activity?.let { activity ->
            val alertDialog = AlertDialog.Builder(activity).create()
            alertDialog.setTitle(message)
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", null as DialogInterface.OnClickListener?)
            alertDialog.show()
        }
    }

    /**
     * The view model and its observer must exist before onMapReady calls loadUsersOnNetworkMaps,
     * or the first user list could arrive with no observer attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViewModel()
        checkPermissionsAndStartLocationManager()
        setUpMap()
    }

    /**
     * Each resume asks for the map again; onMapReady returns early when it receives the same map
     * instance.
     */
    override fun onResume() {
        super.onResume()
        setUpMap()
    }

    /**
     * Stays null until the first onMapReady; user lists that arrive before then are ignored by the
     * observer.
     */
    private var mClusterManager: ClusterManager<Person>? = null

    private fun setUpMap() {
        getMapAsync(this)
    }

    /**
     * Example: the flag is true and no location is known yet, so the camera jumps to
     * GENEVA_LAT_LNG at zoom 6 with no animation. Later zoom-to-fit happens in the observer once
     * the people arrive.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        if (map === googleMap) {
            return
        }

        map = googleMap

        map?.isIndoorEnabled = false

        if (mViewModel?.shouldZoomFirstTimeToFitAllUsers == true) {
            val lastLocation = NetworkMapsLocationManager.instance?.getLatestLocation()
            val latsLng = if (lastLocation != null)  LatLng(lastLocation.latitude, lastLocation.longitude) else GENEVA_LAT_LNG
            map?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    latsLng, ZOOM_LEVEL_START
                )
            )
        }

        // The cluster manager must exist before the load starts, because the observer drops any
        // list that arrives while mClusterManager is null.
        setupDatasourceAndUI()
        mViewModel?.loadUsersOnNetworkMaps()

        context?.let {
            if (ActivityCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // The my-location layer is enabled here if permission is already held; otherwise
                // it is enabled once the permission is granted.
                map?.isMyLocationEnabled = true
            }
        }
    }

    /**
     * The ClusterManager acts as the map's camera-idle, marker-click and info-window-click
     * listener, re-clustering when the camera stops and passing clicks back to this fragment's
     * cluster callbacks.
     */
    private fun setupDatasourceAndUI() {
        mClusterManager = ClusterManager(context, map)
        map?.setOnCameraIdleListener(mClusterManager)

        // PersonRenderer reads map and mClusterManager in its constructor, so it has to be created
        // after the manager assigned above.
        mClusterManager?.setRenderer(PersonRenderer())

        map?.setOnCameraIdleListener(mClusterManager)
        map?.setOnMarkerClickListener(mClusterManager)
        map?.setOnInfoWindowClickListener(mClusterManager)
        mClusterManager?.setOnClusterClickListener(this)
        mClusterManager?.setOnClusterInfoWindowClickListener(this)
        mClusterManager?.setOnClusterItemClickListener(this)
        mClusterManager?.setOnClusterItemInfoWindowClickListener(this)
    }

    /**
     * Each emission replaces every cluster item, so the list is treated as the full set of people.
     * The fit-to-all zoom runs 1000 ms later on this thread's looper. Example: on the first
     * emission the flag is true, so the camera fits all people plus the user's position, and the
     * flag is then cleared. On later emissions the flag is false, so zoomToFitAllMarkers returns
     * immediately.
     */
    private fun initViewModel() {
        mViewModel = ViewModelProvider(this).get(
            NetworkMapsViewModel::class.java
        )
        mViewModel?.observeNetworkMapsUsers(this) { networkMapsUserList ->
            if (mClusterManager != null) {
                mClusterManager?.clearItems()
                mClusterManager?.addItems(networkMapsUserList)
                Handler().postDelayed({
                    if (mViewModel != null) {
                        zoomToFitAllMarkers(
                            shouldIncludeMyPosition = true,
                            shouldZoom = mViewModel?.shouldZoomFirstTimeToFitAllUsers == true
                        )
                        mViewModel?.shouldZoomFirstTimeToFitAllUsers = false
                    }
                }, 1000)
            }
        }
    }

    /**
     * Opens a list of every person in the tapped cluster; returning true consumes the click, so
     * the cluster manager's default handling does not run.
     */
    override fun onClusterClick(cluster: Cluster<Person>): Boolean {
        val persons = cluster.items.toTypedArray()
        val fragment = NetworkMapsPersonsListFragment.newInstance(persons)
        val mainActivity = activity as MainActivity?
        mainActivity?.showDetail(fragment, false)
        return true
    }

    override fun onClusterInfoWindowClick(cluster: Cluster<Person>) {
    }

    /**
     * Opening the detail requires the "people:access" check to pass. The item is cast to
     * Toplink.Member, so every item added to the cluster manager has to be of that type. Returning
     * false keeps the default marker behaviour, such as showing the title info window.
     */
    override fun onClusterItemClick(item: Person): Boolean {
        activity.checkUserPermissionAndAccessFeature("people:access", "User") {
            val fragment = MemberDetailFragment.newInstance(item as Toplink.Member)
            val mainActivity = activity as MainActivity?
            mainActivity?.showDetail(fragment, false)
        }
        return false
    }

    override fun onClusterItemInfoWindowClick(item: Person) {
    }

    /**
     * Builds bounds around the single last-known point. The padding depends on the map's maximum
     * zoom: a max zoom of 21 gives 19 px. If no location is known, nothing happens. A null map
     * (from the !!) or a bounds update made before the map has a size throws, and the catch
     * absorbs it.
     */
    fun zoomToMyLocation() {
        val cameraBoundsBuilder = LatLngBounds.builder()
        val lastLocation = NetworkMapsLocationManager.instance?.getLatestLocation()
        if (lastLocation != null) {
            cameraBoundsBuilder.include(LatLng(lastLocation.latitude, lastLocation.longitude))
            val latLngBounds = cameraBoundsBuilder.build()
            try {
                val padding = map!!.maxZoomLevel.toInt() - 2
                map?.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        latLngBounds,
                        padding
                    )
                )
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * When shouldZoom is false, nothing is computed. Otherwise the camera animates to the bounds
     * with 100 px padding, and null bounds leave the camera where it is.
     */
    fun zoomToFitAllMarkers(shouldIncludeMyPosition: Boolean, shouldZoom: Boolean) {
        if (shouldZoom.not()) {
            return
        }

        val latLngBounds = getBoundsForAllMarkers(shouldIncludeMyPosition)

        if (latLngBounds != null) {
            try {
                map?.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        latLngBounds,
                        100
                    )
                )
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Includes every clustered item that has a position, plus the last known location when
     * requested. Example: no markers and no location returns null; no markers but a location gives
     * bounds around that one point. The early return keeps build() from being called with nothing
     * included, which would throw.
     */
    private fun getBoundsForAllMarkers(getZoomToMyLocation: Boolean): LatLngBounds? {
        val cameraBoundsBuilder = LatLngBounds.builder()
        var hasAtLeastAMarker = false
        mClusterManager?.algorithm?.items?.forEach {
            it.latLng?.let {
                cameraBoundsBuilder.include(it)
                hasAtLeastAMarker = true
            }
        }

        var zoomToMyLocation: Location? = null
        if (getZoomToMyLocation) {
            NetworkMapsLocationManager.instance?.getLatestLocation()?.let {
                zoomToMyLocation = it
            }
        }

        if (zoomToMyLocation != null) {
            cameraBoundsBuilder.include(
                LatLng(
                    zoomToMyLocation!!.latitude,
                    zoomToMyLocation!!.longitude
                )
            )
        } else if (hasAtLeastAMarker.not()) {
            return null
        }

        try {
            return cameraBoundsBuilder.build()

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Used from the download thread to reach the fragment's current activity.
     */
    private fun getInstance(): NetworkMapsFragment {
        return this
    }

    /**
     * An inner class, so its constructor reads the fragment's current map and mClusterManager.
     * With minClusterSize at 2, any two or more nearby people are drawn as a cluster, and only
     * single people get photo markers.
     */
    inner class PersonRenderer :
        DefaultClusterRenderer<Person>(App.instance, map, mClusterManager) {

        init {
            minClusterSize = 2
        }

        /**
         * The marker already shows the placeholder from onBeforeClusterItemRendered. A null or
         * malformed photo_url makes URL throw, and the catch sets the placeholder again. When 200
         * downloads are already running, no download starts and the marker keeps the placeholder.
         */
        override fun onClusterItemRendered(clusterItem: Person, marker: Marker) {
            try {
                val url = URL(clusterItem?.photo_url)
                // Caps how many photo downloads run at the same time
                if (numberOfConcurrentConnections < 200) {
                    numberOfConcurrentConnections++
                    val fragment = this@NetworkMapsFragment
                    val currentRenderer = this
                    Thread(Runnable {
                        // use closes the stream after decoding. A stream that cannot be decoded
                        // yields null, which the marker variant of setTheIconOnMarkerOptions
                        // ignores, so the placeholder stays. A failed connection yields the
                        // placeholder bitmap instead.
                        val bitmapFromUrlOrResource = try {
                            (FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection).inputStream.use {
                                BitmapFactory.decodeStream(it)
                            }
                        } catch (e: Exception) {
                            Utils.printStackTrace(e)
                            BitmapFactory.decodeResource(App.instance.resources, R.drawable.john_doe)
                        }

                        // If the fragment has lost its activity by the time the download ends,
                        // this block never runs and the marker keeps the placeholder; the counter
                        // is then decremented on the main thread instead.
                        fragment.getInstance().activity?.runOnUiThread {
                            // The counter is only decremented on the main thread, and this guard
                            // keeps it from going below zero.
                            if (numberOfConcurrentConnections > 0) {
                                numberOfConcurrentConnections--
                            }
                            currentRenderer.setTheIconOnMarkerOptions(marker, bitmapFromUrlOrResource)
                        } ?: Handler(Looper.getMainLooper()).post {
                            if (numberOfConcurrentConnections > 0) {
                                numberOfConcurrentConnections--
                            }
                        }
                    }).start()
                }
            } catch (e: Exception) {
                setTheIconOnMarkerOptions(marker, BitmapFactory.decodeResource(App.instance.resources, R.drawable.john_doe))
            }
        }

        /**
         * Runs before each person marker is created, so every marker starts with the placeholder
         * icon and the person's name as its title. The !! throws if the drawable cannot be
         * decoded.
         */
        override fun onBeforeClusterItemRendered(
            clusterItem: Person,
            markerOptions: MarkerOptions
        ) {
            val bitmapFromUrlOrResource = BitmapFactory.decodeResource(
                App.instance.resources,
                R.drawable.john_doe
            )!!
            setTheIconOnMarkerOptions(clusterItem, markerOptions, bitmapFromUrlOrResource)
        }


        /**
         * Resizes the bitmap to the network_maps_user_size dimension in pixels before using it as
         * the icon. If the resize throws, neither icon nor title is set, and the error is only
         * logged.
         */
        private fun setTheIconOnMarkerOptions(
            clusterItem: Person?,
            markerOptions: MarkerOptions?,
            bitmapFromUrlOrResource: Bitmap
        ) {
            try {
                val markerRes =
                    ImageUtils.getResizedBitmapForNetworkMaps(
                        bitmapFromUrlOrResource,
                        resources.getDimension(R.dimen.network_maps_user_size).toInt()
                    )
                markerOptions
                    ?.icon(
                        BitmapDescriptorFactory
                            .fromBitmap(
                                markerRes
                            )
                    )
                    ?.title(clusterItem?.name)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }

        /**
         * Used for markers already on the map, and called from runOnUiThread after a download,
         * since marker changes have to happen on the main thread. A null bitmap leaves the current
         * icon unchanged.
         */
        private fun setTheIconOnMarkerOptions(
            marker: Marker?,
            bitmapFromUrlOrResource: Bitmap?
        ) {
            try {
                if (bitmapFromUrlOrResource != null) {
                    val markerRes =
                        ImageUtils.getResizedBitmapForNetworkMaps(
                            bitmapFromUrlOrResource,
                            resources.getDimension(R.dimen.network_maps_user_size).toInt()
                        )
                    marker?.setIcon(
                        BitmapDescriptorFactory
                            .fromBitmap(
                                markerRes
                            )
                    )
                }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    companion object {
        /**
         * Shared by every fragment and renderer instance. It is incremented when a download starts
         * and decremented when that download ends, whether or not the fragment still has an
         * activity.
         */
        private var numberOfConcurrentConnections = 0

        /**
         * Fallback centre for the first camera move when no last location is known.
         */
        private val GENEVA_LAT_LNG = LatLng(46.2044, 6.1432)

        /**
         * Zoom level used for that first camera move, whether it centres on the last location or
         * on the fallback point.
         */
        private const val ZOOM_LEVEL_START = 6.0f
    }
}
