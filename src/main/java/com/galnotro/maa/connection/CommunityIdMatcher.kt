/*
 * Predicate that accepts a string only when it equals the stored community id exactly, compared by
 * value.
 */
package com.galnotro.maa.connection

class CommunityIdMatcher(private val communityId: String) : (String) -> Boolean {

        override fun invoke(it: String): Boolean {
            return it == communityId
        }
}
