/*
 * Sorts pairs so that those whose text starts with the query come first.
 */
package com.belbenix.unitvpro

class ChannelSearchStartsWithComparator(private val query: String) : Comparator<Pair<LiveStream, String>> {
    override fun compare(a: Pair<LiveStream, String>, b: Pair<LiveStream, String>): Int {
        val aStarts = a.second.startsWith(query)
        val bStarts = b.second.startsWith(query)
        // The arguments are swapped so true sorts before false: if a starts with the query and b
        // doesn't, the result is -1.
        return compareValues(bStarts, aStarts)
    }
}
