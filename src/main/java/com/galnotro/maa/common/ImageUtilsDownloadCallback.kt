/*
 * Listener for an image download, told when it starts, succeeds or fails.
 */
package com.galnotro.maa.common

interface ImageUtilsDownloadCallback {
  fun onStart()
  fun onSuccess()
  fun onError()
}
