/*
 * Shows the movie catalogue as a category sidebar beside a five-column poster grid, plus the grid
 * adapter that MovieCategoryActivity and KidsCategoryActivity both use. After the license check,
 * setupScreen reads the Xtream credentials, builds the sidebar and selects the category named in
 * the intent. selectCategory records the id, updates the path label and rebinds the sidebar, then
 * loadMovies fills the grid. Favourites and continue watching are built at once from local stores;
 * other categories go through the repository, and a token makes the screen ignore replies to
 * earlier selections. MovieGridAdapter draws each poster with an optional progress bar and opens
 * MovieDetailsActivity when clicked.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Movie counterpart of SeriesCategoryActivity. CATEGORY_ID "0" lists every movie outside the
 * adult categories; an adult CATEGORY_ID arrives already unlocked by MainActivity's PIN.
 */
class MovieCategoryActivity : AppCompatActivity() {

    /**
     * Assigned in setupScreen, so onResume checks rvMovies.isInitialized before using the views
     * when the license check ended onCreate early.
     */
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvMovies: RecyclerView
    private lateinit var tvPath: TextView
    private lateinit var progressBar: View

    private val repository: DataRepository = UnitVApp.instance.repository
    private var dns = ""
    private var user = ""
    private var pass = ""
    private var selectedCategoryId = "0"
    private var sidebarCategories: List<Category> = emptyList()
    /**
     * Raised by each loadMovies call; a repository callback whose captured token no longer matches
     * belongs to an older selection.
     */
    private var movieLoadToken = 0
    private val adultCategoryIds by lazy {
        DataHolder.vodCategories.filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }.map { it.categoryId }.toSet()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!RuntimeLicenseGuard.check(this)) return
        setupScreen()
    }

    /** Everything after the license check; onCreate returns before it when the check fails. */
    private fun setupScreen() {
        ImmersiveUiHelper.apply(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_movie_category)
        BrandingHelper.applyWallpaper(this, findViewById<ImageView>(R.id.iv_wallpaper_bg))

        // Credentials are read once here and passed on every repository call; missing keys become
        // empty strings.
        val sp = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        dns = sp.getString("DNS", "") ?: ""
        user = sp.getString("USER", "") ?: ""
        pass = sp.getString("PASS", "") ?: ""

        rvCategories = findViewById(R.id.rv_movie_categories)
        rvMovies = findViewById(R.id.rv_movie_list)
        tvPath = findViewById(R.id.tv_movie_category_path)
        progressBar = findViewById(R.id.loading)
        findViewById<View>(R.id.btn_back_movies).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_FILTER, SearchActivity.FILTER_MOVIES))
        }

        // "Todos", the categories in the order and visibility set in CategoryOrderActivity, then
        // favourites and continue watching, as in SeriesCategoryActivity.
        sidebarCategories = listOf(Category("0", "Todos")) +
            CategoryPreferencesManager.apply(this, CategoryPreferencesManager.TYPE_MOVIES, DataHolder.vodCategories) +
            specialFavoriteCategory() + specialContinueCategory()
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.adapter = MovieCategorySidebarAdapter()
        rvMovies.layoutManager = GridLayoutManager(this, 5)
        selectCategory(intent.getStringExtra("CATEGORY_ID") ?: "0", intent.getStringExtra("CATEGORY_NAME") ?: "Todos")
    }

    override fun onResume() {
        super.onResume()
        // Favourites and continue watching are reloaded, since other screens change them; other
        // lists keep their adapter and scroll position.
        if (::rvMovies.isInitialized && (selectedCategoryId.isSpecialFavoritesCategory() || selectedCategoryId.isSpecialContinueCategory())) loadMovies()
    }

    private fun selectCategory(categoryId: String, label: String) {
        selectedCategoryId = categoryId
        tvPath.text = "Filmes > " + CategoryNameUtils.displayCategoryLabel(label)
        // Rebinds every row so the highlight moves to the new selection and each count is
        // recomputed.
        rvCategories.adapter?.notifyDataSetChanged()
        loadMovies()
    }

    private fun loadMovies() {
        val categoryId = selectedCategoryId
        // Results of an older request are dropped once a newer load has started.
        val token = ++movieLoadToken
        // Hidden first so that a spinner from a pending network load does not stay visible when a
        // local category is picked, because that load's callback will be dropped by the token
        // check.
        progressBar.visibility = View.GONE
        when {
            // Favourites are matched to catalogue entries by stream id. Ids not in
            // DataHolder.allMovies are dropped and repeats are merged; for example, VOD favourites
            // 5, 9, 5 with 9 absent from the catalogue show one poster, 5.
            categoryId.isSpecialFavoritesCategory() -> showMovies(
                HistoryManager.getFavorites(this).filter { it.type == ContentType.VOD }
                    .mapNotNull { f -> DataHolder.allMovies.firstOrNull { it.streamId == f.id } }
                    .distinctBy { it.streamId }
            )
            categoryId.isSpecialContinueCategory() -> {
                val items = ContinueWatchingStore.getMovieItems(this)
                // The lookup table gives each poster its progress; a movie missing from it gets 0,
                // which hides the bar.
                val percentById = items.associate { it.movie.streamId to it.progressPercent }
                showMovies(items.map { it.movie }) { percentById[it.streamId] ?: 0 }
            }
            else -> {
                progressBar.visibility = View.VISIBLE
                // Filters the catalogue in memory; the server is asked only when it is empty.
                repository.loadVodStreams(dns, user, pass, categoryId) { result ->
                    runOnUiThread {
                        if (token != movieLoadToken) return@runOnUiThread
                        progressBar.visibility = View.GONE
                        showMovies(if (categoryId == "0") result.filter { it.categoryId !in adultCategoryIds } else result)
                    }
                }
            }
        }
    }

    /**
     * A new adapter is set on every call, so the grid is rebuilt and its scroll position is lost.
     */
    private fun showMovies(list: List<VodStream>, percentOf: (VodStream) -> Int = { 0 }) {
        rvMovies.adapter = MovieGridAdapter(list, percentOf)
    }

    private fun categoryTotal(categoryId: String): Int = when {
        categoryId == "0" -> DataHolder.allMovies.count { it.categoryId !in adultCategoryIds }
        categoryId.isSpecialFavoritesCategory() -> HistoryManager.getFavorites(this).count { it.type == ContentType.VOD }
        categoryId.isSpecialContinueCategory() -> ContinueWatchingStore.getMovieItems(this).size
        else -> DataHolder.allMovies.count { it.categoryId == categoryId }
    }

    private fun showPasswordDialog(onSuccess: () -> Unit) {
        // A numeric password field, so the typed digits are masked.
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        AlertDialog.Builder(this)
            .setTitle("Área Restrita")
            .setMessage("Digite a senha:")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                if (input.text.toString() == getSharedPreferences("APP_PREFS", MODE_PRIVATE).getString("ADULT_PASS", "0000")) onSuccess()
                else Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    inner class MovieCategorySidebarAdapter : RecyclerView.Adapter<MovieCategorySidebarAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tv: TextView = v.findViewById(R.id.tv_sidebar_category)
            val count: TextView = v.findViewById(R.id.tv_sidebar_category_count)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_sidebar_category, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            // Rows index into sidebarCategories, which is fixed in setupScreen, so getItemCount
            // stays in step with it.
            val category = sidebarCategories[position]
            val label = CategoryNameUtils.displayCategoryLabel(category.categoryName)
            holder.tv.text = label
            holder.count.text = categoryTotal(category.categoryId).toString()
            // The selected state drives both the row background and the white text colour on the
            // next line.
            holder.itemView.isSelected = category.categoryId == selectedCategoryId
            holder.tv.setTextColor(getColor(if (holder.itemView.isSelected) R.color.white else R.color.text_secondary))
            holder.itemView.setOnClickListener {
                // Adult categories picked here ask for the PIN, as in SeriesCategoryActivity.
                if (CategoryNameUtils.isAdultCategoryName(category.categoryName)) showPasswordDialog { selectCategory(category.categoryId, label) }
                else selectCategory(category.categoryId, label)
            }
        }

        override fun getItemCount() = sidebarCategories.size
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }
}

/** Poster grid of movies, shared by MovieCategoryActivity and KidsCategoryActivity. */
class MovieGridAdapter(
    private val list: List<VodStream>,
    private val percentOf: (VodStream) -> Int = { 0 }
) : RecyclerView.Adapter<MovieGridAdapter.VH>() {
    // Holds the poster image, the title and the bottom progress bar of one grid cell.
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val iv: ImageView = v.findViewById(R.id.iv_poster)
        val tv: TextView = v.findViewById(R.id.tv_name)
        val progress: View = v.findViewById(R.id.view_progress_bottom)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_kids_movie, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = list[position]
        holder.tv.text = item.name
        Glide.with(holder.iv).load(item.streamIcon).placeholder(android.R.drawable.ic_menu_gallery).centerCrop().into(holder.iv)
        // Clamped before use, so 150 becomes 100 and -5 becomes 0, which hides the bar.
        val pct = percentOf(item).coerceIn(0, 100)
        holder.progress.visibility = if (pct > 0) View.VISIBLE else View.GONE
        // Posted so the parent has been measured before the bar's width is set.
        holder.progress.post {
            // Integer math multiplies before dividing: a 200 px parent at 37% gives 7400 / 100 =
            // 74 px.
            holder.progress.layoutParams = holder.progress.layoutParams.apply { width = (holder.progress.parent as View).width * pct / 100 }
        }
        // On D-pad focus the cell scales to 1.04 over 120 ms and the title is selected; losing
        // focus reverses both.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            holder.tv.isSelected = hasFocus
            holder.itemView.animate().scaleX(if (hasFocus) 1.04f else 1f).scaleY(if (hasFocus) 1.04f else 1f).setDuration(120).start()
        }
        holder.itemView.setOnClickListener { v ->
            // The same extras MainActivity.openMovieDetails puts.
            v.context.startActivity(Intent(v.context, MovieDetailsActivity::class.java).apply {
                putExtra("STREAM_ID", item.streamId)
                putExtra("MOVIE_NAME", item.name)
                putExtra("STREAM_ICON", item.streamIcon)
                putExtra("CONTAINER", item.containerExtension)
                putExtra("CATEGORY_ID", item.categoryId)
            })
        }
    }

    override fun getItemCount() = list.size
}
