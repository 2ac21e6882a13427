package com.belbenix.unitvpro

import androidx.recyclerview.widget.DiffUtil

/** Live, VOD and series ids overlap, so an item is keyed by its type and id. */
object SearchItemDiff : DiffUtil.ItemCallback<SearchActivity.SearchItem>() {
    override fun areItemsTheSame(o: SearchActivity.SearchItem, n: SearchActivity.SearchItem) = o.type == n.type && o.id == n.id
    /**
     * Uses SearchItem's equals. A row whose content changed is rebound in place rather than
     * replaced.
     */
    override fun areContentsTheSame(o: SearchActivity.SearchItem, n: SearchActivity.SearchItem) = o == n
}
