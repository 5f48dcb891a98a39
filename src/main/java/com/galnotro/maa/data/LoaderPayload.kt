/*
 * Carries a loader result: a STATUS_ code plus optional data and an argument Bundle, set through
 * the longer constructors.
 */
package com.galnotro.maa.data

import android.os.Bundle

class LoaderPayload(var status: Int) {
    var data: Any? = null
    var args: Bundle? = null

    constructor(status: Int, data: Any?) : this(status) {
        this.data = data
    }

    constructor(status: Int, data: Any?, args: Bundle?) : this(status, data) {
        this.args = args
    }

    companion object {
        const val STATUS_OK = 0
        const val STATUS_ERROR = 1
        const val STATUS_FAILED = 2
        const val STATUS_CONFLICTED = 3
    }
}
