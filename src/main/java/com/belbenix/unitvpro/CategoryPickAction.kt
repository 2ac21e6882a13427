/*
 * Handles a category pick by closing channel search, showing the category name, closing the picker
 * and reloading channels for that category id.
 */
package com.belbenix.unitvpro

class CategoryPickAction(
    private val activity: MainActivity,
    private val category: Category,
) : () -> Unit {
    override fun invoke() {
        activity.closeChannelSearch(false)
        activity.tvSelectedCategory.text = category.categoryName
        activity.setCategoryPickerOpen(false)
        activity.updateChannelList(category.categoryId)
    }
}
