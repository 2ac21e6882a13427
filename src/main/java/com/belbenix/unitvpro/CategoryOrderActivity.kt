package com.belbenix.unitvpro

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Order and visibility of the live, movie and series categories, kept by
 * CategoryPreferencesManager. The view is built in code; R has no layout for it.
 */
class CategoryOrderActivity : AppCompatActivity() {

    private val types = listOf("Canais" to CategoryPreferencesManager.TYPE_LIVE, "Filmes" to CategoryPreferencesManager.TYPE_MOVIES, "Séries" to CategoryPreferencesManager.TYPE_SERIES)
    private var type = CategoryPreferencesManager.TYPE_LIVE
    private lateinit var tabs: LinearLayout
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!RuntimeLicenseGuard.check(this)) return
        setupScreen()
    }

    /** Everything after the license check; onCreate returns before it when the check fails. */
    private fun setupScreen() {
        ImmersiveUiHelper.apply(this)
        tabs = LinearLayout(this)
        types.forEach { (label, t) -> tabs.addView(button(label) { type = t; render() }) }
        tabs.addView(button("Restaurar") { CategoryPreferencesManager.reset(this, type); render() })
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 32, 64, 32)
            setBackgroundColor(getColor(R.color.bg_dark))
            addView(tabs)
            addView(ScrollView(this@CategoryOrderActivity).apply { addView(list) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
        render()
    }

    /** Every category of the type, hidden ones included: saved order first, the rest after. */
    private fun categories(): List<Category> {
        val all = when (type) {
            CategoryPreferencesManager.TYPE_MOVIES -> DataHolder.vodCategories
            CategoryPreferencesManager.TYPE_SERIES -> DataHolder.seriesCategories
            else -> DataHolder.liveCategories
        }
        val order = CategoryPreferencesManager.getOrderIds(this, type)
        return all.sortedBy { order.indexOf(it.categoryId).let { i -> if (i < 0) Int.MAX_VALUE else i } }
    }

    /** Rebuilds the rows; focus goes back to button [focusColumn] of row [focusRow]. */
    private fun render(focusRow: Int = -1, focusColumn: Int = 0) {
        // The tab of the type shown is the only one at full opacity.
        types.forEachIndexed { i, (_, t) -> tabs.getChildAt(i).alpha = if (t == type) 1f else 0.5f }
        list.removeAllViews()
        val categories = categories()
        categories.forEachIndexed { index, category ->
            val hidden = CategoryPreferencesManager.isHidden(this, type, category.categoryId)
            val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setBackgroundResource(R.drawable.bg_category_order_row) }
            row.addView(TextView(this).apply {
                text = CategoryNameUtils.displayCategoryLabel(category.categoryName)
                textSize = 22f
                setPadding(24, 0, 24, 0)
                setTextColor(getColor(if (hidden) R.color.text_secondary else R.color.white))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(button("▲") { move(categories, index, -1) })
            row.addView(button("▼") { move(categories, index, 1) })
            row.addView(button(if (hidden) "Mostrar" else "Ocultar") {
                CategoryPreferencesManager.setHidden(this, type, category.categoryId, !hidden)
                render(index, 3)
            })
            list.addView(row)
        }
        (list.getChildAt(focusRow) as? ViewGroup)?.getChildAt(focusColumn)?.requestFocus()
    }

    private fun move(categories: List<Category>, index: Int, step: Int) {
        val target = index + step
        if (target !in categories.indices) return
        CategoryPreferencesManager.saveOrder(this, type, categories.toMutableList().apply { add(target, removeAt(index)) })
        render(target, if (step < 0) 1 else 2)
    }

    private fun button(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label
        textSize = 20f
        setTextColor(getColor(R.color.white))
        setPadding(32, 16, 32, 16)
        setBackgroundResource(R.drawable.bg_category_order_button)
        isFocusable = true
        isClickable = true
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(8, 8, 8, 8) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }
}
