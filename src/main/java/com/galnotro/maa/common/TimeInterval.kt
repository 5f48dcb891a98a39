package com.galnotro.maa.common

import android.os.Parcel
import android.os.Parcelable

import com.galnotro.maa.App
import com.galnotro.maa.R

/**
 * A programme filter choice: a named part of the day from start to end ("HH:mm"). A null name
 * stands for any time.
 */
class TimeInterval(var name: String?, var start: String?, var end: String?) : Parcelable {
  private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString())

  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeString(name)
    out.writeString(start)
    out.writeString(end)
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun toString(): String {
    return name ?: App.instance.getString(R.string.any)
  }

  companion object CREATOR : Parcelable.Creator<TimeInterval> {
    override fun createFromParcel(parcel: Parcel): TimeInterval {
      return TimeInterval(parcel)
    }

    override fun newArray(size: Int): Array<TimeInterval?> {
      return arrayOfNulls(size)
    }
  }
}
