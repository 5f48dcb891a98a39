package com.galnotro.maa.ui.fragments.toplink.networkmaps

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.toplink.networkmaps.model.NetworkMapsViewModel
import com.galnotro.maa.ui.fragments.toplink.networkmaps.model.Person

import java.net.URL
import java.net.URLConnection

class NetworkMapsSettingsFragment : Fragment(), OnMapReadyCallback {
    private var mMapView: MapView? = null
    protected var map: GoogleMap? = null
        private set
    protected var mViewModel: NetworkMapsViewModel? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.network_maps_settings_fragment, container, false)
        // The cast throws if R.id.mapview is not a MapView in the layout.
        mMapView = view.findViewById<View>(R.id.mapview) as MapView
        // A MapView needs every fragment lifecycle call forwarded to it. This onCreate and the
        // overrides below (resume, pause, destroy, save state, low memory) do that.
        mMapView?.onCreate(savedInstanceState)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDefaultSelectedSegmentedControlIndex()
        // The default selection above is set while no radio listener is attached, so restoring the
        // saved choice does not call sendUpdatedLocationToServerWithVisibilityString. Only taps
        // made after the listeners are attached send an update.
        runIfStarted(this, 1000) { setSegmentedControlClickListeners() }
        val grantAccessLayout: LinearLayout? = view.findViewById(R.id.container_grant_access)
        // When device location is on and a permission is already held, a tap does nothing.
        grantAccessLayout?.setOnClickListener { v ->
            if (NetworkMapsLocationManager.Companion.instance.isLocationFlagGenerallyEnabledOnTheDevice()) {
                // LOCATION PERMISSIONS NOT GIVEN
                // must open settings and force them to give it
                if (ActivityCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // This opens this app's own details page, where the user can grant the
                    // location permission by hand.
                    val uri: Uri = Uri.fromParts("package", App.instance.getPackageName(), null)
                    intent.data = uri
                    startActivity(intent)
                }
            } else {
                // device settings, not app specific:
                // must turn on location services globally on the device
                showAlertLocationServicesAreNotEnabledOnAndroidDevice()
            }
        }

        initViewModel()
        // call checkPermissions - it will ask for them or start the locationManager if they are given
        checkPermissionsAndStartLocationManager()
        // below, only load the map; onMapReady is called once it is ready
        mMapView?.getMapAsync(this)
    }

    fun checkPermissionsAndStartLocationManager() {
        // LOCATION PERMISSIONS MANAGEMENT
        val checkmarkGrantAccess: ImageView? = getView()?.findViewById(R.id.checkmark_grant_access)
        val headerArrow: ImageView? = getView()?.findViewById(R.id.header_arrow)
        if (NetworkMapsLocationManager.Companion.instance.isLocationFlagGenerallyEnabledOnTheDevice()) {
            // Either fine or coarse location counts as granted.
            if (ActivityCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // LOCATION PERMISSIONS NOT GIVEN - SO WE ASK THEM
                if (checkmarkGrantAccess != null) checkmarkGrantAccess.visibility = View.GONE
                if (headerArrow != null) headerArrow.visibility = View.VISIBLE
                // 1033 is matched in onRequestPermissionsResult, so both places must change
                // together.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION), RequestCode.PERMISSION_ALLOW_LOCATION) // this code can be anything
            } else {
                // LOCATION PERMISSIONS GIVEN
                // location permissions have been given by the user
                // start the locationManager
                if (checkmarkGrantAccess != null) checkmarkGrantAccess.visibility = View.VISIBLE
                if (headerArrow != null) headerArrow.visibility = View.GONE
                NetworkMapsLocationManager.Companion.instance.startLocationManagerIfVisibilityNotHidden()
            }
        } else {
            if (checkmarkGrantAccess != null) checkmarkGrantAccess.visibility = View.GONE
            if (headerArrow != null) headerArrow.visibility = View.VISIBLE
            // LOCATION HARDWARE FOR THE DEVICE IS OFF
            // we show the alert to open device settings and to activate geolocation
            showAlertLocationServicesAreNotEnabledOnAndroidDevice()
        }
    }

    fun showAlertLocationServicesAreNotEnabledOnAndroidDevice() {
        // No dialog is shown once the fragment has no context.
        val context: Context = getContext() ?: return
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        // Setting Dialog Message
        builder.setMessage("Please enable location services on this device")
                .setPositiveButton("Go to location settings", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // Open device settings to enable location services
                        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                })
                .setNegativeButton("Cancel", null).show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val checkmarkGrantAccess: ImageView? = getView()?.findViewById(R.id.checkmark_grant_access)
        val headerArrow: ImageView? = getView()?.findViewById(R.id.header_arrow)
        // Either fine or coarse location counts as granted. The request
        // code must match the one passed to requestPermissions.
        if (requestCode == RequestCode.PERMISSION_ALLOW_LOCATION && grantResults.size > 0
                && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            // user granted permissions
            NetworkMapsLocationManager.Companion.instance.startLocationManagerIfVisibilityNotHidden()
            if (checkmarkGrantAccess != null) checkmarkGrantAccess.visibility = View.VISIBLE
            if (headerArrow != null) headerArrow.visibility = View.GONE

            // GIVE THE PERMISSIONS TO THE MAP TOO
            if (ActivityCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map?.isMyLocationEnabled = true
            }
        } else {
            if (checkmarkGrantAccess != null) checkmarkGrantAccess.visibility = View.GONE
            if (headerArrow != null) headerArrow.visibility = View.VISIBLE
            // user didn't give permissions
            // alert that without these permissions, no location updates can be read
            showAlertPermissionNotGranted(resources.getString(R.string.network_maps_permissions_needed))
        }
    }

    /**
     * The message is used as the dialog title, and the only button just dismisses it.
     */
    fun showAlertPermissionNotGranted(message: String) {
        val context: Context = getContext() ?: return
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.setTitle(message)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                    }
                })
        alertDialog.show()
    }

    private fun setSegmentedControlClickListeners() {
        // SEGMENTED CONTROL MANAGEMENT
        val hiddenButton: RadioButton? = getView()?.findViewById(R.id.button_hidden)
        val streetButton: RadioButton? = getView()?.findViewById(R.id.button_street)
        val cityButton: RadioButton? = getView()?.findViewById(R.id.button_city)
        val countryButton: RadioButton? = getView()?.findViewById(R.id.button_country)
        if (cityButton != null) cityButton.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) sendUpdatedLocationToServerWithVisibilityString(NetworkMapsLocationManager.Companion.VISIBILITY_CITY)
        }
        if (hiddenButton != null) hiddenButton.setOnCheckedChangeListener { buttonView, isChecked -> if (isChecked) sendUpdatedLocationToServerWithVisibilityString(NetworkMapsLocationManager.Companion.VISIBILITY_HIDDEN) }
        if (countryButton != null) countryButton.setOnCheckedChangeListener { buttonView, isChecked -> if (isChecked) sendUpdatedLocationToServerWithVisibilityString(NetworkMapsLocationManager.Companion.VISIBILITY_COUNTRY) }
        if (streetButton != null) streetButton.setOnCheckedChangeListener { buttonView, isChecked -> if (isChecked) sendUpdatedLocationToServerWithVisibilityString(NetworkMapsLocationManager.Companion.VISIBILITY_STREET) }
    }

    private fun setDefaultSelectedSegmentedControlIndex() {
        // SEGMENTED CONTROL MANAGEMENT
        val hiddenButton: RadioButton? = getView()?.findViewById(R.id.button_hidden)
        val streetButton: RadioButton? = getView()?.findViewById(R.id.button_street)
        val cityButton: RadioButton? = getView()?.findViewById(R.id.button_city)
        val countryButton: RadioButton? = getView()?.findViewById(R.id.button_country)
        val arrayOfButtons: Array<RadioButton?> = arrayOf(
                cityButton,
                countryButton,
                streetButton,
                hiddenButton
        )
        // Every button is unchecked first, so at most one ends up checked. If the stored
        // visibility is null or unknown, none is checked.
        for (i in 0..3) {
            val oneButton: RadioButton? = arrayOfButtons[i]
            oneButton?.setChecked(false)
        }
        // The initial choice comes from the location manager's local copy, not from the server.
        val locallyUserVisibility: String? = NetworkMapsLocationManager.Companion.instance.locallyUserVisibility
        if (TextUtils.equals(locallyUserVisibility, NetworkMapsLocationManager.Companion.VISIBILITY_HIDDEN)) {
            hiddenButton?.setChecked(true)
        } else if (TextUtils.equals(locallyUserVisibility, NetworkMapsLocationManager.Companion.VISIBILITY_COUNTRY)) {
            countryButton?.setChecked(true)
        } else if (TextUtils.equals(locallyUserVisibility, NetworkMapsLocationManager.Companion.VISIBILITY_CITY)) {
            cityButton?.setChecked(true)
        } else if (TextUtils.equals(locallyUserVisibility, NetworkMapsLocationManager.Companion.VISIBILITY_STREET)) {
            streetButton?.setChecked(true)
        }
    }

    /**
     * The update is sent even when the chosen visibility equals the current one. When no location
     * is known yet, the button changes but nothing is sent or tracked.
     */
    protected fun sendUpdatedLocationToServerWithVisibilityString(newVisibilitySetByUser: String) {
        // not checking if the visibility is equal here
        // we are sending the update all the time, with what the user explicitly chose
        val latestLocation: Location? = NetworkMapsLocationManager.Companion.instance.getLatestLocation()

        // we only send the update if we have a position already
        if (latestLocation != null) {
            // The coordinates are sent as decimal strings, together with the chosen visibility.
            mViewModel?.updateMyPositionOnMap(latestLocation.latitude.toString(),
                    latestLocation.longitude.toString(), newVisibilitySetByUser)

            // Track Segmented control: Update user network maps visibility level
            Tracker.peopleSet("Network maps visibility level", Utils.capitalize(newVisibilitySetByUser))
        }
    }

    protected fun initViewModel() {
        mViewModel = ViewModelProvider(this).get(NetworkMapsViewModel::class.java)
        if (mViewModel != null) {
            mViewModel!!.observeMyUpdatedLocation(this, { coordinate ->
                if (coordinate != null) {
                    val visibility: String? = coordinate.visibility
                    // everytime we get a new coordinate, set the visibility
                    // of course it can be the same
                    NetworkMapsLocationManager.Companion.instance.locallyUserVisibility = visibility
                    // The reply from the server is the source of truth. The local visibility and
                    // the distance filter follow it, not the button that was tapped.
                    NetworkMapsLocationManager.Companion.instance.updateLocationDistanceFilterBasedOnUserLocationSettings()
                    if (!TextUtils.equals(visibility, NetworkMapsLocationManager.Companion.VISIBILITY_HIDDEN)
                            && visibility != null) downloadAsyncTheBitmapAndAddMarker(coordinate) else {
                        // Hidden or null visibility removes the user's marker. A null coordinate
                        // does the same in the branch below.
                        if (map != null) map!!.clear()
                    }

                    // Track Update Settings - Network maps visibility level
                    trackUpdateSettings(visibility)
                } else {
                    if (map != null) map!!.clear()
                }
            })
        }
    }

    // Track Update Settings - Network maps visibility level
    internal fun trackUpdateSettings(newVisibiliy: String?) {
        var newVisibiliy: String? = newVisibiliy
        // Only null is turned into "Hidden". VISIBILITY_HIDDEN and any value that is not street,
        // city or country are tracked exactly as they arrive.
        if (newVisibiliy == null) newVisibiliy = "Hidden" else if (newVisibiliy == NetworkMapsLocationManager.Companion.VISIBILITY_STREET) newVisibiliy = "Street" else if (newVisibiliy == NetworkMapsLocationManager.Companion.VISIBILITY_CITY) newVisibiliy = "City" else if (newVisibiliy == NetworkMapsLocationManager.Companion.VISIBILITY_COUNTRY) newVisibiliy = "Country"
        Tracker.track(getContext(), "Update settings", "type", "network maps visibility level", "value", newVisibiliy)
    }

    override fun onMapReady(map: GoogleMap) {
        // A repeated callback for the same map is ignored so the settings and the initial
        // position request run once per map; a new map (recreated view) is set up again.
        if (this.map === map) return
        this.map = map

        // More maps settings
        map.getUiSettings().setZoomControlsEnabled(true)
        this.map?.setIndoorEnabled(false)
        val latestLocation: Location? = NetworkMapsLocationManager.Companion.instance.getLatestLocation()

        // this updates the marker with the latest known position
        if (latestLocation != null) {
            val visibility: String? = NetworkMapsLocationManager.Companion.instance.locallyUserVisibility
            if (visibility != null) {
                // This only asks the server. The marker is drawn later by the observer in
                // initViewModel when the reply arrives.
                mViewModel?.updateMyPositionOnMap(latestLocation.latitude.toString(),
                        latestLocation.longitude.toString(), visibility)

                // downloadAsyncTheBitmapAndAddMarker in the observeMyUpdatedLocation
                // adds the marker when the call to the server comes back
            }
        }

        // we need permissions to enable setMyLocationEnabled(true)
        val context: Context = getContext() ?: return
        // The my-location layer is enabled only when at least one location permission is held.
        // Without a context, it is left off.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else {
            this.map?.isMyLocationEnabled = true
        }
    }

    private fun setTheIconOnMarkerOptions(person: Person, bitmapFromUrlOrResource: Bitmap?,
                                          visibility: String?) {
        // Any exception here is swallowed, including a null person.latLng, and the map keeps
        // whatever state it reached.
        try {
            // send the resource of that bitmap to the marker
            val finalBitmap: Bitmap = ImageUtils.getResizedBitmapForNetworkMaps(bitmapFromUrlOrResource!!
                    , resources.getDimension(R.dimen.network_maps_user_size).toInt())

            // clear the map before adding a new marker (the old must be discarded)
            if (map != null) map!!.clear()
            val newMarker: Marker? = if (map == null) null else map!!.addMarker(MarkerOptions()
                    .position(person.latLng!!)
                    .title("This is where others see you")
                    .icon(BitmapDescriptorFactory.fromBitmap(finalBitmap)))
            if (newMarker != null) newMarker.showInfoWindow()

            // center the map on the marker at a specific zoom level
            val position: LatLng = person.latLng ?: return
            if (map != null) map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(position, getZoomLevelForVisibilityString(visibility).toFloat()))
        } catch (ex: Exception) {
            // failures while placing the marker are ignored
        }
    }

    /**
     * Street gives 15, city 12 and country 9. Hidden, null and any unknown string all give 1, so a
     * visibility of VISIBILITY_CITY centres at zoom 12.0f.
     */
    private fun getZoomLevelForVisibilityString(visibility: String?): Int {
        var zoomLevelNumber: Int?
        if (visibility != null) {
            when (visibility) {
                NetworkMapsLocationManager.Companion.VISIBILITY_HIDDEN -> {
                    zoomLevelNumber = 1
                    return zoomLevelNumber
                }
                NetworkMapsLocationManager.Companion.VISIBILITY_COUNTRY -> {
                    zoomLevelNumber = 9
                    return zoomLevelNumber
                }
                NetworkMapsLocationManager.Companion.VISIBILITY_CITY -> {
                    zoomLevelNumber = 12
                    return zoomLevelNumber
                }
                NetworkMapsLocationManager.Companion.VISIBILITY_STREET -> {
                    zoomLevelNumber = 15
                    return zoomLevelNumber
                }
                else -> {
                    zoomLevelNumber = 1
                    return zoomLevelNumber
                }
            }
        }
        zoomLevelNumber = 1
        return zoomLevelNumber
    }

    fun downloadAsyncTheBitmapAndAddMarker(coordinate: Toplink.Coordinate?) {
        // The photo is fetched on a plain background thread because network access is not allowed
        // on the UI thread. Every map change is posted back with runOnUiThread.
        val thread: Thread = object : Thread() {
            override fun run() {
                val current: User? = User.current
                // Every path that reaches setTheIconOnMarkerOptions assigns this first, either
                // from the download or from the default drawable.
                lateinit var bitmapFetchedFromTheUrlOrDefaultIcon: Bitmap
                val latitudeDouble: Double? = coordinate?.latitude?.let { it.toDouble() }
                val longitudeDouble: Double? = coordinate?.longitude?.let { it.toDouble() }

                // we must be able to have both latitude and longitude (of type double)
                if (latitudeDouble == null || longitudeDouble == null) return
                val visibility: String? = coordinate?.visibility
                // The name is null when there is no current user. The default drawable is given as
                // the resource fallback.
                val userPosition: Person = Person(LatLng(latitudeDouble, longitudeDouble),
                        if (current == null) null else current.full_name,
                        R.drawable.john_doe)
                // for downloading the bitmap from the URL
                userPosition.photo_url = if (current == null) null else current.photoUrl
                // With a null visibility, nothing is downloaded and no marker is drawn.
                if (visibility != null) {
                    try {
                        // A null photo_url makes the URL constructor throw MalformedURLException.
                        // The outer catch then draws the default icon instead.
                        val url: URL = URL(userPosition.photo_url)
                        try {
                            // Any failure while opening or reading the stream falls back to the
                            // bundled default drawable, so a marker is still placed.
                            bitmapFetchedFromTheUrlOrDefaultIcon = (FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection).getInputStream().use {
                                    BitmapFactory.decodeStream(it) }
                        } catch (ex: Exception) {
                            bitmapFetchedFromTheUrlOrDefaultIcon = BitmapFactory.decodeResource(App.Companion.instance.getResources(), R.drawable.john_doe) // the John Doe icon
                            ex.printStackTrace()
                        }
                        // If the fragment is no longer attached to an activity, the marker update
                        // is dropped without notice.
                        getActivity()?.runOnUiThread(object : Runnable {
                            override fun run() {
                                // Stuff that updates the UI
                                // send the resource of that bitmap to the marker
                                setTheIconOnMarkerOptions(userPosition, bitmapFetchedFromTheUrlOrDefaultIcon, visibility)
                            }
                        })
                    } catch (ex: Exception) {
                        bitmapFetchedFromTheUrlOrDefaultIcon = BitmapFactory.decodeResource(App.Companion.instance.getResources(), R.drawable.john_doe) // the John Doe icon
                        getActivity()?.runOnUiThread(java.lang.Runnable {
                            // Stuff that updates the UI
                            // send the resource of that bitmap to the marker
                            setTheIconOnMarkerOptions(userPosition, bitmapFetchedFromTheUrlOrDefaultIcon, visibility)
                        })
                    }
                }
            }
        }
        thread.start()
    }

    override fun onResume() {
        super.onResume()
        if (mMapView != null) mMapView!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        if (mMapView != null) mMapView!!.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mMapView != null) mMapView!!.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mMapView != null) mMapView!!.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (mMapView != null) mMapView!!.onLowMemory()
    }

    companion object {
        fun newInstance(): NetworkMapsSettingsFragment {
            // Each call records a page view before the fragment is created, so tracking happens
            // even if the fragment is never shown.
            Tracker.track(true, "Browse page", "page", "Network maps", "subpage", "Settings")
            return NetworkMapsSettingsFragment()
        }
    }
}
