/*
 * Wraps another comparator and breaks its ties by putting the shorter search text first.
 */
package com.belbenix.unitvpro

class ChannelSearchThenByLengthComparator(
    private val comparator: Comparator<Pair<LiveStream, String>>,
) : Comparator<Pair<LiveStream, String>> {
    override fun compare(a: Pair<LiveStream, String>, b: Pair<LiveStream, String>): Int {
        val c = comparator.compare(a, b)
        if (c != 0) return c
        // For example, tied texts of lengths 4 and 7 give -1, so the four-letter text sorts first.
        return compareValues(a.second.length, b.second.length)
    }
}
