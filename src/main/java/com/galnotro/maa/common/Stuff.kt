/*
 * Static helpers for joining, splitting and null-safe equality, exposed to Java through JvmStatic.
 */
package com.galnotro.maa.common

import java.util.regex.Pattern

class Stuff {
    companion object {
        @JvmStatic
        fun joinToString(a: List<String>, separator: String): String {
            return a.joinToString(separator)
        }

        @JvmStatic
        fun joinToString(a: Array<out String?>, separator: String): String {
            // Null elements are dropped before joining.
            return a.filterNotNull().joinToString(separator)
        }

        @JvmStatic
        fun split(s: String, pattern: Pattern): List<String> {
            return s.split(pattern)
        }

        @JvmStatic
        fun equal(a: Any?, b: Any?): Boolean {
            // Two nulls are equal, and one null is not.
            return a?.equals(b) ?: (b == null)
        }
    }
}
