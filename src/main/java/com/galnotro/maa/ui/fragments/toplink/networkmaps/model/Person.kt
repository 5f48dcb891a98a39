package com.galnotro.maa.ui.fragments.toplink.networkmaps.model

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.galnotro.maa.data.toplink.Toplink

/**
 * A class implementing the ClusterItem interface. The ClusterItem
 * represents a marker on the map.
 */
open class Person(var latLng: LatLng?, name: String?, var profilePhoto: Int) :
        Toplink.Member(), ClusterItem {

    // Member's name reads full_name. A name field of its own here would clash with Member's when
    // Gson reads the users on the map.
    init {
        full_name = name
    }

    // Member already has a String position, so the map position is held in latLng.
    override fun getPosition(): LatLng = latLng!!

    /**
     * Both are always null, so cluster markers carry no title or snippet text.
     */
    override fun getSnippet(): String? = null
    override fun getTitle(): String? = null

    var location: Toplink.Coordinate? = null

}
