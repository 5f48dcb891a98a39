/*
 * Exception type with an optional message and a fixed serialization version number.
 */
package com.galnotro.maa.common

class InvalidUserTypeException : Exception {

    constructor() : super() {}
    constructor(message: String) : super(message) {}

    companion object {
        private const val serialVersionUID: Long = 2
    }
}
