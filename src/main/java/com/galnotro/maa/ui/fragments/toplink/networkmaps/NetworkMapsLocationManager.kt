package com.galnotro.maa.ui.fragments.toplink.networkmaps

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.galnotro.maa.App
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import java.util.concurrent.Executors

/**
 * Follows the device position for the network maps and keeps the server up to date with it, at
 * the precision the user chose (street, city or country). Nothing is tracked or sent while the
 * user is hidden. The chosen visibility is kept in the app preferences.
 */
class NetworkMapsLocationManager private constructor() : LocationListener {

    companion object {
        const val VISIBILITY_HIDDEN = "hidden"
        const val VISIBILITY_STREET = "street"
        const val VISIBILITY_CITY = "city"
        const val VISIBILITY_COUNTRY = "country"

        private const val PREF_VISIBILITY = "networkMapsVisibility"
        private const val MIN_TIME_BETWEEN_UPDATES_MS = 60_000L

        val instance: NetworkMapsLocationManager by lazy { NetworkMapsLocationManager() }
    }

    private val mExecutor = Executors.newSingleThreadExecutor()
    private var mLatestLocation: Location? = null
    private var mIsListening = false

    private val locationManager: LocationManager
        get() = App.instance.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * The visibility the server last confirmed, or null while the user has never chosen one.
     */
    var locallyUserVisibility: String?
        get() = App.instance.sharedPrefs.getString(PREF_VISIBILITY, null)
        set(value) {
            App.instance.sharedPrefs.edit().putString(PREF_VISIBILITY, value).apply()
        }

    fun isLocationFlagGenerallyEnabledOnTheDevice(): Boolean = LocationManagerCompat.isLocationEnabled(locationManager)

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Location counts as on when the device flag is on, the app may read the position and the
     * user is not hidden.
     */
    fun isLocationEnabledUsedForTracking(): Boolean =
        isLocationFlagGenerallyEnabledOnTheDevice() && hasLocationPermission() && locallyUserVisibility != VISIBILITY_HIDDEN

    /**
     * The last position received, or else the last one the device knows.
     */
    @SuppressLint("MissingPermission")
    fun getLatestLocation(): Location? {
        if (mLatestLocation == null && hasLocationPermission()) {
            try {
                mLatestLocation = locationManager.getProviders(true)
                    .mapNotNull { locationManager.getLastKnownLocation(it) }
                    .maxByOrNull { it.time }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
        return mLatestLocation
    }

    fun startLocationManagerIfVisibilityNotHidden() {
        if (locallyUserVisibility == VISIBILITY_HIDDEN) {
            stopLocationUpdates()
        } else {
            requestLocationUpdates()
        }
    }

    /**
     * Applies the current visibility: the coarser the precision, the farther the device must move
     * before a new position is taken. A hidden user stops the updates.
     */
    fun updateLocationDistanceFilterBasedOnUserLocationSettings() {
        if (mIsListening) {
            stopLocationUpdates()
        }
        startLocationManagerIfVisibilityNotHidden()
    }

    private fun distanceFilterInMeters(): Float = when (locallyUserVisibility) {
        VISIBILITY_STREET -> 100f
        VISIBILITY_CITY -> 5_000f
        VISIBILITY_COUNTRY -> 50_000f
        else -> 1_000f
    }

    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        if (mIsListening || !hasLocationPermission() || !isLocationFlagGenerallyEnabledOnTheDevice()) {
            return
        }
        try {
            val providers = locationManager.getProviders(true)
            val provider = when {
                providers.contains(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                providers.contains(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                else -> providers.firstOrNull() ?: return
            }
            locationManager.requestLocationUpdates(provider, MIN_TIME_BETWEEN_UPDATES_MS, distanceFilterInMeters(), this, Looper.getMainLooper())
            mIsListening = true
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    private fun stopLocationUpdates() {
        locationManager.removeUpdates(this)
        mIsListening = false
    }

    /**
     * Keeps the new position and sends it to the server with the user's visibility; the server's
     * answer sets the visibility kept here.
     */
    override fun onLocationChanged(location: Location) {
        mLatestLocation = location
        val visibility = locallyUserVisibility
        if (visibility == null || visibility == VISIBILITY_HIDDEN) {
            return
        }
        mExecutor.execute {
            try {
                EventsServiceManager.instance.postUpdatedLocationToTheServerWithLatitudeLongitudeVisibility(
                    location.latitude.toString(), location.longitude.toString(), visibility
                )?.visibility?.let { locallyUserVisibility = it }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }
}
