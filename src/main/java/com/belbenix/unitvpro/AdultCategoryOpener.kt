/*
 * Launches MovieCategoryActivity for the first VOD category that the activity's isAdultCategory
 * check accepts.
 */
package com.belbenix.unitvpro

import android.content.Intent

private class AdultCategoryOpener(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val cat = DataHolder.vodCategories.find { activity.isAdultCategory(it.categoryName) }
        activity.startActivity(
            Intent(activity, MovieCategoryActivity::class.java)
                .putExtra("CATEGORY_ID", cat?.categoryId ?: "0")
                .putExtra("CATEGORY_NAME", cat?.categoryName ?: "Adultos")
        )
    }
}
