package com.galnotro.maa.common

/**
 * A request that failed. responseCode is the HTTP status, or 0 when no response came; error is
 * what the parser read from the error body, or a short description of the failure.
 */
class ConnectionException(
    val method: String?,
    val url: String?,
    @JvmField val responseCode: Int,
    message: String?,
    @JvmField var error: Any?,
) : Exception(message) {

    constructor(responseCode: Int, message: String?, error: Any?) : this(null, null, responseCode, message, error)

    constructor(message: String?) : this(null, null, 0, message, null)
}
