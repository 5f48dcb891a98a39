/*
 * Sorts strings alphabetically, but "Any" always comes before every other value.
 */
package com.galnotro.maa.data.toplink

internal class FilterComparator: Comparator<String>
{
    override fun compare(o1: String, o2: String): Int {
        if (o1 == "Any") {
            return -1
        } else if (o2 == "Any") {
            return 1
        } else
            return o1.compareTo(o2)
    }

}
