package com.galnotro.maa.ui.fragments.toplink.networkmaps.model

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.galnotro.maa.data.toplink.Toplink

/**
 * A class implementing the ClusterItem interface. The ClusterItem
 * represents a marker on the map.
 */
open class Person(override var position: LatLng?, override var name: String?, var profilePhoto: Int) :
        Toplink.Member(), ClusterItem {

    /**
     * Both are always null, so cluster markers carry no title or snippet text.
     */
    override val snippet: Void? = null
    override val title: Void? = null

    var location: Toplink.Coordinate? = null

}
