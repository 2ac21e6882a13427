/*
 * Unwraps a stream-and-text pair, returning only the live stream.
 */
package com.belbenix.unitvpro

object ChannelPairFirstSelector : (Pair<LiveStream, String>) -> LiveStream {
    override fun invoke(pair: Pair<LiveStream, String>): LiveStream = pair.first
}
