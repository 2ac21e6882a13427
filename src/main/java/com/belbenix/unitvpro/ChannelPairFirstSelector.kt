package com.belbenix.unitvpro

/**
 * Drops the paired search string after sorting, leaving the stream.
 */
object ChannelPairFirstSelector : (Pair<LiveStream, String>) -> LiveStream {
    override fun invoke(it: Pair<LiveStream, String>): LiveStream = it.first
}
