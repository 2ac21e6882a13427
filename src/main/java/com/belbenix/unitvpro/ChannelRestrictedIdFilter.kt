/*
 * Keeps streams whose category id is not in the restricted set.
 */
package com.belbenix.unitvpro

class ChannelRestrictedIdFilter(private val restrictedIds: Set<String>) : (LiveStream) -> Boolean {
    override fun invoke(stream: LiveStream): Boolean = !restrictedIds.contains(stream.categoryId)
}
