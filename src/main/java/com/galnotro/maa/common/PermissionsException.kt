/*
 * Exception carrying a fallback string resource id plus optional response text, which becomes the
 * exception message.
 */
package com.galnotro.maa.common

class PermissionsException(val defaultMessageResId: Int, val responseMessage: String? = null) :
    Exception(responseMessage) {
}
