/*
 * Two outcome codes: 0 means success and 1 means error.
 */
package com.galnotro.maa.data

object ResultCode {
    const val SUCCESS = 0
    const val ERROR = 1
}
