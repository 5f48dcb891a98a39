/*
 * A predicate that returns true only for strings equal to the given topicId.
 */
package com.galnotro.maa.connection

internal class TopicIdMatcher(private val topicId: String) : (String) -> Boolean {
    override fun invoke(it: String) = it == topicId
}
