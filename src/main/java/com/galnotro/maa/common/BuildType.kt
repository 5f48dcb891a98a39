/*
 * Compile-time flags marking this build as release, not debug.
 */
package com.galnotro.maa.common

class BuildType {
  companion object {
    const val isDebug = false
    const val isRelease = true
  }
}
