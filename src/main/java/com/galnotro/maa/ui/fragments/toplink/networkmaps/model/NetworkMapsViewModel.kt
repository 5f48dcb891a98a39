/*
 * Loads and holds what a network map screen shows: the users that have a usable map position, and
 * the coordinate the server returns after this device reports its own location. Each API call runs
 * through executeAsync, posts its result to its own LiveData, and catches and prints any
 * exception, so a failed call posts nothing. Screens subscribe through the two observe methods,
 * which tie delivery to a lifecycle owner.
 */
package com.galnotro.maa.ui.fragments.toplink.networkmaps.model

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.gms.maps.model.LatLng
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class NetworkMapsViewModel : BaseLiveViewModel() {

    /**
     * Only receives lists built by loadUsersOnNetworkMaps, so every Person in it has a non-null
     * latLng.
     */
    private val ldUsersOnNetworkMaps: MutableLiveData<ArrayList<Person>> = MutableLiveData()

    val usersOnNetworkMaps: ArrayList<Person>?
        get() = ldUsersOnNetworkMaps.value

    val ldMyPositionOnMap: MutableLiveData<Toplink.Coordinate> = MutableLiveData()
    var shouldZoomFirstTimeToFitAllUsers = true


    /**
     * API - UPDATE MY POSITION ON MAP
     *
     */
    fun updateMyPositionOnMap(latitude: String, longitude: String, visibility: String) {
        executeAsync({
            try {

                val mLastLocationUpdatedMap = EventsServiceManager.instance.postUpdatedLocationToTheServerWithLatitudeLongitudeVisibility(
                        latitude, longitude, visibility)

                // postValue rather than setValue lets this run off the main thread; observers
                // receive the coordinate on the main thread.
                ldMyPositionOnMap.postValue(mLastLocationUpdatedMap)

            } catch (ex: Exception) {
                Utils.printStackTrace(ex)
            }
        })


    }

    /**
     * API - REQUEST USERS OVERVIEW ON NETWORK MAP SCREEN
     */
    fun loadUsersOnNetworkMaps() {
        executeAsync({
            try {
                val users = EventsServiceManager.instance.getUsersOnNetworkMaps()

                // A null response still posts this empty list, so observers learn that the map has
                // no users.
                val list = ArrayList<Person>()
                if (users != null) {
                    for (item in users) {
                        val location = item.location
                        // Users without a location, or whose location lacks a latitude or
                        // longitude, are dropped: a map item needs a position.
                        if (location != null) {
                            var position: LatLng? = null
                            val latitude = location.latitude
                            if (latitude != null) {
                                // If this conversion throws, the catch below ends the whole load
                                // and no list is posted.
                                val lat = latitude.toDouble()
                                val longitude = location.longitude
                                if (longitude != null) {
                                    position = LatLng(lat, longitude.toDouble())
                                }
                            }
                            // Example: a latitude with a null longitude leaves position null, so
                            // latLng is written as null and the item is skipped. This keeps
                            // getPosition's latLng!! from failing on listed items.
                            item.latLng = position
                            item.profilePhoto = R.drawable.arrow_left_gray
                            if (position != null) list.add(item)
                        }
                    }
                }

                ldUsersOnNetworkMaps.postValue(list)
            } catch (ex: Exception) {
                Utils.printStackTrace(ex)
            }
        })
    }

    fun observeNetworkMapsUsers(owner: LifecycleOwner, observer: Observer<ArrayList<Person>>) {
        ldUsersOnNetworkMaps.observe(owner, observer)
    }

    fun observeMyUpdatedLocation(owner: LifecycleOwner, observer: Observer<Toplink.Coordinate>) {
        ldMyPositionOnMap.observe(owner, observer)
    }

}
