/*
 * Orders banner items by ascending sort_order through compareValues, which ranks null before any
 * value.
 */
package com.belbenix.unitvpro

private class BannerSortOrderComparator : Comparator<BannerItem> {
    override fun compare(a: BannerItem, b: BannerItem) = compareValues(a.sort_order, b.sort_order)
}
