/*
 * Starts MovieCategoryActivity for the category given at construction; a null category sends id
 * "0" and name "Adultos" instead.
 */
package com.belbenix.unitvpro

import android.content.Intent

private class OpenAdultMoviesAction(
    private val activity: MainActivity,
    private val catAdult: Category?
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, MovieCategoryActivity::class.java).apply {
            putExtra("CATEGORY_ID", catAdult?.categoryId ?: "0")
            putExtra("CATEGORY_NAME", catAdult?.categoryName ?: "Adultos")
        })
    }
}
