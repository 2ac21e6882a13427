/*
 * Lists category names in a RecyclerView built for key-driven focus. It reports clicks and,
 * optionally, each focus gain together with the row's position. Item ids are stable and come from
 * categoryId's hash.
 */
package com.belbenix.unitvpro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(
    private val categories: List<Category>,
    private val onCategoryClick: (Category) -> Unit,
    private val onCategoryFocus: ((Category, Int) -> Unit)? = null
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    init {
        setHasStableIds(true)
    }

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tv_category_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val cat = categories[position]
        holder.tvName.text = cat.categoryName

        // Rows are focusable but not in touch mode, so a D-pad can focus a row while a tap clicks
        // it directly.
        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = false

        holder.itemView.setOnClickListener {
            onCategoryClick(cat)
        }

        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // position is the one captured at bind time. The list is never changed inside this
                // adapter, so it matches the row.
                onCategoryFocus?.invoke(cat, position)
            }
        }
    }

    override fun getItemCount() = categories.size

    override fun getItemId(position: Int): Long {
        // The Int hash is widened to Long, so a category keeps the same id across rebinds.
        return categories[position].categoryId.hashCode().toLong()
    }
}
