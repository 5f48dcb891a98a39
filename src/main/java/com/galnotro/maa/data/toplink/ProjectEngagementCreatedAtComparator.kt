/*
 * Sorts project engagements by createdAt, oldest first and null dates first; null engagements
 * throw.
 */
package com.galnotro.maa.data.toplink

class ProjectEngagementCreatedAtComparator(): Comparator<Toplink.ProjectEngagement>
{
    override fun compare(o1: Toplink.ProjectEngagement?, o2: Toplink.ProjectEngagement?): Int
    {
        return compareValues(o1!!.createdAt, o2!!.createdAt)
    }
}
