/*
 * Shows a two-pane browser of series: a sidebar of categories whose names look like novelas and a
 * five-column poster grid. onCreate reads stored connection values, builds the sidebar, then picks
 * a starting category and fills the grid through loadContent. The current choice lives in
 * selectedCategoryId, which both the sidebar (for highlighting) and loadContent rely on. All
 * filtering runs synchronously over the in-memory lists in DataHolder. Tapping a poster opens
 * SeriesDetailsActivity with the series id, name and cover.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class NovelasCategoryActivity : AppCompatActivity() {

    private val repository = UnitVApp.instance.repository
    private var dns = ""; private var user = ""; private var pass = ""
    
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvSeries: RecyclerView
    lateinit var tvPath: TextView
    private lateinit var progressBar: ProgressBar

    var selectedCategoryId = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the license check fails, onCreate returns before any layout or view is set up.
        if (!RuntimeLicenseGuard.check(this)) return
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series_category)
        BrandingHelper.applyWallpaper(this, findViewById(R.id.iv_wallpaper_bg))

        val sharedPref = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        dns = sharedPref.getString("DNS", "") ?: ""
        user = sharedPref.getString("USER", "") ?: ""
        pass = sharedPref.getString("PASS", "") ?: ""

        rvCategories = findViewById(R.id.rv_series_categories_list)
        rvSeries = findViewById(R.id.rv_series_list)
        tvPath = findViewById(R.id.tv_series_category_path)
        // The progress bar is built in code, added beside the grid inside the grid's parent, and
        // starts hidden.
        progressBar = ProgressBar(this).also { 
            (rvSeries.parent as ViewGroup).addView(it); it.visibility = View.GONE 
        }

        tvPath.text = "Novelas"

        // When no category name passes the novela test, every series category is offered instead,
        // so the sidebar is empty only if DataHolder has no series categories.
        val novelaCategories = DataHolder.seriesCategories.filter {
            CategoryNameUtils.categoryNameLooksLikeNovela(it.categoryName)
        }.ifEmpty { DataHolder.seriesCategories }

        setupSidebar(novelaCategories)
        // The sidebar must exist first; its rows read selectedCategoryId when they bind during
        // layout, after this call has set it, so the starting category shows highlighted.
        selectInitialCategory(novelaCategories)

        rvSeries.layoutManager = GridLayoutManager(this, 5)

        findViewById<View>(R.id.btn_back_series).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_series_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
    }

    private fun selectInitialCategory(categories: List<Category>) {
        // The category the caller sent is selected when it is listed, otherwise the first one.
        // With no categories at all the id becomes "0", which loadContent treats as all novela
        // series rather than one category.
        val selected = categories.find { it.categoryId == intent.getStringExtra("CATEGORY_ID") } ?: categories.firstOrNull()
        selectedCategoryId = selected?.categoryId ?: "0"
        tvPath.text = "Novelas > " + CategoryNameUtils.displayCategoryLabel(selected?.categoryName ?: "Todas")
        loadContent(selectedCategoryId)
    }

    private fun setupSidebar(categories: List<Category>) {
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(p: ViewGroup, v: Int) = object : RecyclerView.ViewHolder(LayoutInflater.from(p.context).inflate(R.layout.item_category, p, false)) {}
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
                val cat = categories[pos]
                h.itemView.findViewById<TextView>(R.id.tv_category_name).text = CategoryNameUtils.displayCategoryLabel(cat.categoryName)
                // Highlighting follows selectedCategoryId rather than the row position, so a
                // rebind after a click moves the highlight to the new row.
                h.itemView.isSelected = cat.categoryId == selectedCategoryId
                h.itemView.setOnClickListener {
                    selectedCategoryId = cat.categoryId
                    tvPath.text = "Novelas > " + CategoryNameUtils.displayCategoryLabel(cat.categoryName)
                    // Rebinding every row clears the highlight on the previously chosen category.
                    notifyDataSetChanged()
                    loadContent(cat.categoryId)
                }
            }
            override fun getItemCount() = categories.size
        }
    }

    /**
     * Id "0" gathers every series in a novela category, or all series when no novela categories
     * exist; any other id matches series whose trimmed categoryId equals it, so a series with " 12
     * " lands under "12". Each call builds a new grid adapter, which replaces the previous list.
     */
    fun loadContent(categoryId: String) {
        progressBar.visibility = View.VISIBLE
        val list = if (categoryId == "0") {
            val novelaIds = CategoryNameUtils.novelaSeriesCategoryIds(DataHolder.seriesCategories)
            if (novelaIds.isEmpty()) DataHolder.allSeries
            else DataHolder.allSeries.filter { it.categoryId?.trim() in novelaIds }
        } else {
            DataHolder.allSeries.filter { it.categoryId?.trim() == categoryId }
        }
        progressBar.visibility = View.GONE
        
        // A poster click passes that series' id, name and cover to the details screen.
        rvSeries.adapter = NovelasAdapter(list) {
            val intent = Intent(this, SeriesDetailsActivity::class.java)
            intent.putExtra("SERIES_ID", it.seriesId); intent.putExtra("SERIES_NAME", it.name); intent.putExtra("SERIES_COVER", it.cover)
            startActivity(intent)
        }
    }

    /**
     * As an inner class, the adapter's click lambda can start activities from this activity.
     */
    inner class NovelasAdapter(private val items: List<SeriesStream>, private val onClick: (SeriesStream) -> Unit) : RecyclerView.Adapter<NovelasAdapter.VH>() {
        override fun onCreateViewHolder(p: ViewGroup, v: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_poster_grid, p, false))
        override fun onBindViewHolder(h: VH, pos: Int) {
            val s = items[pos]
            h.tv.text = s.name
            Glide.with(h.iv.context).load(s.cover).placeholder(android.R.drawable.ic_menu_gallery).centerCrop().into(h.iv)
            h.itemView.setOnClickListener { onClick(s) }
            // Ensure items are focusable
            h.itemView.isFocusable = true
        }
        override fun getItemCount() = items.size
        /**
         * Poster image and title views are looked up once per holder, not on every bind.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.poster_image); val tv: TextView = v.findViewById(R.id.tv_name)
        }
    }
}
