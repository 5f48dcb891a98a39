/*
 * Describes a feature switched on from a given app version; isActive compares that version,
 * segment by segment, with the installed app's version name.
 */
package com.galnotro.maa.common

import com.galnotro.maa.App

class FeatureInfo(val feature: String, private val active: Boolean, val androidVersion: String) : Comparable<String> {
  override operator fun compareTo(other: String): Int {
    val version1Array = androidVersion.split('.')
    val version2Array = other.split('.')
    val length = Math.max(version1Array.size, version2Array.size)
    // Missing segments count as 0, so 1.2 equals 1.2.0, and segments compare as numbers, so 1.2
    // sorts before 1.10.
    for (i in 0..length) {
      val v1 = if (i < version1Array.size) version1Array[i].toInt() else 0
      val v2 = if (i < version2Array.size) version2Array[i].toInt() else 0
      val compare = v1.compareTo(v2)
      if (compare != 0) {
        return compare
      }
    }
    return 0
  }

  val isActive: Boolean
    get() {
      try {
        val packageInfo = App.instance.packageManager.getPackageInfo(App.instance.packageName, 0)
        val compareVersion = packageInfo.versionName
        // True only when the flag is set and the installed version is at or above androidVersion;
        // a non-numeric segment throws into the catch, giving false.
        if (active && compareTo(compareVersion!!) <= 0) {
          return true
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
      return false
    }

  companion object {
    const val FEATURE_LIVE_AGENT = "live-agent"
  }
}
