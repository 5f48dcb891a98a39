/*
 * Holds one delegator's profile fields, filled either from a database row with loginDelegator_
 * prefixed columns or from a Parcel. It writes them to a Parcel in the same six-field order, and
 * the CREATOR companion rebuilds instances through the Parcel constructor.
 */
package com.galnotro.maa.data

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

class Delegator constructor() : Parcelable {
    var id: String? = null
    var fullName: String? = null
    var type: String? = null
    var username: String? = null

    /**
     * Reading falls back to thumbnailUrl when no photo URL is stored.
     */
    var photoUrl: String? = null
        get() = field ?: thumbnailUrl
        set(value) {
            field = value
        }
    var thumbnailUrl: String? = null

    /**
     * Reads fields in the exact order writeToParcel writes them. Since photoUrl is written through
     * its getter, a missing photo arrives here as the thumbnail URL.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        fullName = parcel.readString()
        type = parcel.readString()
        username = parcel.readString()
        photoUrl = parcel.readString()
        thumbnailUrl = parcel.readString()
    }

    /**
     * Fills this instance from the cursor's current row and returns it for chaining.
     */
    fun loadFromCursor(cursor: Cursor): Delegator {
        id = cursor.getString(cursor.getColumnIndex("loginDelegator_id"))
        fullName = cursor.getString(cursor.getColumnIndex("loginDelegator_fullName"))
        type = cursor.getString(cursor.getColumnIndex("loginDelegator_type"))
        username = cursor.getString(cursor.getColumnIndex("loginDelegator_username"))
        photoUrl = cursor.getString(cursor.getColumnIndex("loginDelegator_photoUrl"))
        thumbnailUrl = cursor.getString(cursor.getColumnIndex("loginDelegator_thumbnailUrl"))

        return this
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(fullName)
        dest.writeString(type)
        dest.writeString(username)
        dest.writeString(photoUrl)
        dest.writeString(thumbnailUrl)
    }

    override fun toString(): String {
        // A null name shows as an empty string.
        return fullName ?: ""
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Delegator> {
        override fun createFromParcel(parcel: Parcel): Delegator {
            return Delegator(parcel)
        }

        override fun newArray(size: Int): Array<Delegator?> {
            return arrayOfNulls(size)
        }
    }
}
