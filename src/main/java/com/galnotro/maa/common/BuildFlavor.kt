/*
 * String constants naming build flavors; nothing here selects one.
 */
package com.galnotro.maa.common

class BuildFlavor {
  companion object {
    const val PROD = "PROD"
    const val DEVELOP = "DEVELOP"
    const val QA = ""
    const val STAGING = "STAGING"
  }
}
