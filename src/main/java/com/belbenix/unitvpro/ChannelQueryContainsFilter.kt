/*
 * Keeps pairs whose text contains the query; matching is case-sensitive.
 */
package com.belbenix.unitvpro

class ChannelQueryContainsFilter(private val query: String) : (Pair<LiveStream, String>) -> Boolean {
    override fun invoke(pair: Pair<LiveStream, String>): Boolean = pair.second.contains(query)
}
