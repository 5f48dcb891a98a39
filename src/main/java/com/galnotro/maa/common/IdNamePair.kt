/*
 * Parcelable id and name pair, where a null id stands for the localized any choice.
 */
package com.galnotro.maa.common

import android.os.Parcel
import android.os.Parcelable

import com.galnotro.maa.App
import com.galnotro.maa.R

class IdNamePair(var id: String?, var name: String?) : Parcelable {
  /**
   * Reads id then name, the same order writeToParcel writes them.
   */
  private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeString(id)
    out.writeString(name)
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun toString(): String {
    // With no id the label is the any string whatever the name holds; a null name shows as empty.
    return if (id == null) App.instance.getString(R.string.any) else name ?: ""
  }

  override fun equals(other: Any?): Boolean {
    // Equality compares display labels, so two pairs with null ids are equal even with different
    // names.
    return toString() == other.toString()
  }

  override fun hashCode(): Int {
    var result = id?.hashCode() ?: 0
    result = 31 * result + (name?.hashCode() ?: 0)
    return result
  }

  companion object CREATOR : Parcelable.Creator<IdNamePair> {
    override fun createFromParcel(parcel: Parcel): IdNamePair {
      return IdNamePair(parcel)
    }

    override fun newArray(size: Int): Array<IdNamePair?> {
      return arrayOfNulls(size)
    }
  }
}
