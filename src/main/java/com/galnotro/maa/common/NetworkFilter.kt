/*
 * Carries a network name and an optional list of community names between Android components as a
 * Parcelable. writeToParcel writes the two fields, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order.
 */
package com.galnotro.maa.common

import android.os.Parcel
import android.os.Parcelable

class NetworkFilter : Parcelable {

    var network: String?
    var communities: ArrayList<String>?

    constructor(network: String, communities: ArrayList<String>?) {
        this.network = network
        this.communities = communities
    }

    /**
     * Reads must follow the write order in writeToParcel, network first, or the values shift;
     * either field can come back null.
     */
    constructor(parcel: Parcel) {
        this.network = parcel.readString()
        this.communities = parcel.createStringArrayList()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(network)
        out.writeStringList(communities)
    }

    companion object CREATOR : Parcelable.Creator<NetworkFilter> {
        override fun createFromParcel(parcel: Parcel): NetworkFilter {
            return NetworkFilter(parcel)
        }

        override fun newArray(size: Int): Array<NetworkFilter?> {
            return arrayOfNulls(size)
        }
    }

}
