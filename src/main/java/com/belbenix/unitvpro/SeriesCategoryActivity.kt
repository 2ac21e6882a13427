/*
 * Shows a sidebar of series categories next to a four-column grid of series for the chosen
 * category, filling the grid sixty items at a time as the user scrolls down. The sidebar starts
 * with an "all" entry, then the categories from DataHolder.seriesCategories as returned by
 * CategoryPreferencesManager, then the favorites and continue-watching entries. Picking an entry
 * goes through loadSeriesForCategory, which checks favorites, then the continue-watching store,
 * then in-memory series, and asks the repository only when nothing local matches. The selected id
 * and sidebar position are shared by both adapters and the load path. Categories whose names
 * contain adult keywords need a numeric password first.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class SeriesCategoryActivity : AppCompatActivity() {

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvSeries: RecyclerView
    private lateinit var tvPath: TextView
    private lateinit var categoriesAdapter: SeriesCategorySidebarAdapter
    private lateinit var seriesAdapter: SeriesListAdapter
    private lateinit var progressBar: ProgressBar

    /**
     * Taken from the application singleton when the activity object is constructed, before
     * onCreate runs.
     */
    private val repository: DataRepository = UnitVApp.instance.repository
    /**
     * The dns, user and pass values are read in onCreate and used only for the repository request
     * made when no local series match the category.
     */
    private var dns = ""
    private var user = ""
    private var pass = ""
    /**
     * "0" is the all-series entry. Favorites and continue-watching are recognised only through
     * isSpecialFavoritesCategory and isSpecialContinueCategory.
     */
    private var selectedCategoryId = "0"
    private var selectedSidebarPosition = 0
    private var sidebarCategories: List<Category> = emptyList()
    /**
     * This list instance is handed to SeriesListAdapter, so it is changed in place and never
     * reassigned; the adapter always reads the currently shown prefix of fullSeries.
     */
    private val displaySeries = ArrayList<SeriesStream>()
    private val fullSeries = ArrayList<SeriesStream>()
    /**
     * Filled only for the continue-watching category and cleared at the start of every load, so no
     * other category shows progress bars.
     */
    private val continuePercentBySeriesId = HashMap<Int, Int>()
    /**
     * Number of fullSeries items currently copied into displaySeries; it never exceeds
     * fullSeries.size.
     */
    private var seriesShownCount = 0
    private val seriesPageSize = 60
    private var seriesLoadToken = 0
    /**
     * Keeps the most recent password dialog so onResume can tell whether one is still open.
     */
    private var passwordDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the check fails the lateinit views and adapters stay unset, which is why onResume
        // tests seriesAdapter first.
        if (!RuntimeLicenseGuard.check(this)) {
            return
        }
        ImmersiveUiHelper.apply(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series_category)
        BrandingHelper.applyWallpaper(this, findViewById<ImageView>(R.id.iv_wallpaper_bg))

        val sp = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        dns = sp.getString("DNS", "") ?: ""
        user = sp.getString("USER", "") ?: ""
        pass = sp.getString("PASS", "") ?: ""

        rvCategories = findViewById(R.id.rv_series_categories_list)
        rvSeries = findViewById(R.id.rv_series_list)
        tvPath = findViewById(R.id.tv_series_category_path)
        // Created in code and added to the grid's parent, it stays hidden except while a
        // repository request is pending.
        progressBar = ProgressBar(this).apply {
            visibility = View.GONE
            (rvSeries.parent as ViewGroup).addView(this)
        }

        findViewById<View>(R.id.btn_back_series).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_series_search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_FILTER, SearchActivity.FILTER_SERIES))
        }
        findViewById<View>(R.id.btn_messages).setOnClickListener { showGlobalMessage() }
        findViewById<View>(R.id.iv_profile).setOnClickListener { showProfileDialog() }
        findViewById<View>(R.id.iv_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        checkNotifications()

        // buildSidebarCategories may replace this id when it is blank or not in the list, so it
        // must run before updatePathForCategory and the first load.
        selectedCategoryId = intent.getStringExtra("CATEGORY_ID") ?: "0"
        // The grid is set up before the sidebar so that seriesAdapter exists before any click or
        // load can reach submitSeriesPaged.
        setupSeriesGrid()
        setupCategories(buildSidebarCategories())
        updatePathForCategory(selectedCategoryId)

        val selectedCategory = sidebarCategories.firstOrNull { it.categoryId == selectedCategoryId }
        // Opening straight onto an adult category asks for the password; cancelling or a wrong
        // entry closes the activity.
        if (selectedCategory != null && isAdultCategory(selectedCategory)) {
            showPasswordDialog(
                onSuccess = { loadSeriesForCategory(selectedCategoryId, requestGridFocus = false) },
                onCancel = { finish() }
            )
        } else {
            loadSeriesForCategory(selectedCategoryId, requestGridFocus = false)
        }

        // Posted so the focus request runs after the first layout pass.
        findViewById<View>(R.id.btn_series_search).post {
            findViewById<View>(R.id.btn_series_search).requestFocus()
        }
    }

    override fun onResume() {
        super.onResume()
        // The adapter is unset when onCreate returned early after a failed license check. Without
        // this guard, onResume would touch uninitialized views. While the password dialog is up,
        // nothing loads: the restricted list waits for the right password.
        if (::seriesAdapter.isInitialized && passwordDialog?.isShowing != true) {
            // On first start this follows the load already made in onCreate. The newer token makes
            // any earlier repository result be dropped.
            loadSeriesForCategory(selectedCategoryId, requestGridFocus = false)
        }
    }

    private fun setupSeriesGrid() {
        seriesAdapter = SeriesListAdapter(displaySeries)
        rvSeries.layoutManager = GridLayoutManager(this, resolveSpanCount())
        rvSeries.setHasFixedSize(true)
        rvSeries.setItemViewCacheSize(18)
        rvSeries.adapter = seriesAdapter
        // Upward scrolls are ignored. A page is added once the last visible item is within 12 of
        // the end. With 60 shown, reaching position 48 meets 48 >= 60 - 12 and grows the grid to
        // 120.
        rvSeries.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lm = recyclerView.layoutManager as? GridLayoutManager ?: return
                if (dy < 0) return
                val lastVisible = lm.findLastVisibleItemPosition()
                if (lastVisible >= seriesAdapter.itemCount - 12) {
                    appendNextSeriesPage()
                }
            }
        })
    }

    private fun resolveSpanCount(): Int {
        // The column count is fixed at four.
        return 4
    }

    private fun buildSidebarCategories(): List<Category> {
        val categories = CategoryPreferencesManager.apply(this, CategoryPreferencesManager.TYPE_SERIES, DataHolder.seriesCategories)
        val ordered = mutableListOf<Category>()
        ordered.add(Category("0", "Todos"))
        ordered.addAll(categories.filterNot { it.categoryId == "0" })
        ordered.add(specialFavoriteCategory())
        ordered.add(specialContinueCategory())
        // The list always begins with "0", so both fallbacks below pick the all-series entry.
        if (selectedCategoryId.isBlank()) {
            selectedCategoryId = ordered.firstOrNull()?.categoryId ?: "0"
        }
        if (ordered.none { it.categoryId == selectedCategoryId }) {
            selectedCategoryId = ordered.firstOrNull()?.categoryId ?: "0"
        }
        sidebarCategories = ordered
        return ordered
    }

    private fun setupCategories(categories: List<Category>) {
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.setHasFixedSize(true)
        // indexOfFirst gives -1 for an unknown id, which is raised to 0.
        selectedSidebarPosition = categories.indexOfFirst { it.categoryId == selectedCategoryId }.coerceAtLeast(0)
        // For adult categories applySelection runs only after a correct password. No onCancel is
        // passed, so Cancel or back just closes the dialog, while a wrong password finishes the
        // activity.
        categoriesAdapter = SeriesCategorySidebarAdapter(categories) { category, position ->
            val applySelection = {
                selectedCategoryId = category.categoryId
                selectedSidebarPosition = position
                categoriesAdapter.setSelectedPosition(position)
                updatePathForCategory(selectedCategoryId)
                rvCategories.smoothScrollToPosition(position)
                loadSeriesForCategory(selectedCategoryId, requestGridFocus = true)
            }
            if (isAdultCategory(category)) {
                showPasswordDialog(applySelection)
            } else {
                applySelection()
            }
        }
        rvCategories.adapter = categoriesAdapter
        // Posted so the scroll happens after the list has been laid out.
        rvCategories.post { rvCategories.scrollToPosition(selectedSidebarPosition) }
    }

    private fun updatePathForCategory(categoryId: String) {
        val categoryName = when {
            categoryId.isSpecialFavoritesCategory() -> "Favoritos"
            categoryId.isSpecialContinueCategory() -> "Continuar assistindo"
            else -> CategoryNameUtils.displayCategoryLabel(
                sidebarCategories.firstOrNull { it.categoryId == categoryId }?.categoryName ?: "Todos"
            )
        }
        tvPath.text = "Séries > $categoryName"
    }

    private fun loadSeriesForCategory(categoryId: String, requestGridFocus: Boolean) {
        // Every load advances the token, so a network result of an older request is dropped once
        // any newer load has started.
        val token = ++seriesLoadToken
        // Cleared before any branch so progress values never carry over from an earlier
        // continue-watching load.
        continuePercentBySeriesId.clear()
        if (categoryId.isSpecialFavoritesCategory()) {
            progressBar.visibility = View.GONE
            val favorites = HistoryManager.getFavorites(this)
            // Each series favorite is matched by id against DataHolder.allSeries. Favorites with
            // no match are dropped and repeated ids keep the first occurrence. The favorites order
            // is kept.
            val favoriteSeries = favorites
                .asSequence()
                .filter { it.type == ContentType.SERIES }
                .mapNotNull { f -> DataHolder.allSeries.firstOrNull { it.seriesId == f.id } }
                .distinctBy { it.seriesId }
                .toList()
            submitSeriesPaged(favoriteSeries, requestGridFocus)
            return
        }
        if (categoryId.isSpecialContinueCategory()) {
            progressBar.visibility = View.GONE
            val items = ContinueWatchingStore.getSeriesItems(this)
            // Percentages are keyed by series id, so a later item with the same id overwrites an
            // earlier one.
            items.forEach { continuePercentBySeriesId[it.series.seriesId] = it.progressPercent }
            submitSeriesPaged(items.map { it.series }, requestGridFocus)
            return
        }

        // A null categoryId on a series is compared as an empty string, so such series appear only
        // under "0".
        val local = if (categoryId == "0") {
            DataHolder.allSeries
        } else {
            DataHolder.allSeries.filter { (it.categoryId ?: "") == categoryId }
        }
        // The network is used only when no in-memory series match.
        if (local.isNotEmpty()) {
            progressBar.visibility = View.GONE
            submitSeriesPaged(local, requestGridFocus)
            return
        }

        progressBar.visibility = View.VISIBLE
        repository.loadSeries(dns, user, pass, categoryId) { result ->
            runOnUiThread {
                // A newer load has started since this request, so its result is ignored and the
                // progress bar is left to that load.
                if (token != seriesLoadToken) return@runOnUiThread
                progressBar.visibility = View.GONE
                submitSeriesPaged(result, requestGridFocus)
            }
        }
    }

    /**
     * Replaces the whole result and shows its first page. With requestGridFocus, focus moves to
     * the grid only if something is shown.
     */
    private fun submitSeriesPaged(list: List<SeriesStream>, requestGridFocus: Boolean) {
        fullSeries.clear()
        fullSeries.addAll(list)
        displaySeries.clear()
        seriesShownCount = 0
        // reset forces the page step and its notifyDataSetChanged even for an empty list, where 0
        // >= 0 would otherwise return early and the adapter would keep showing old rows.
        appendNextSeriesPage(reset = true)
        if (requestGridFocus && displaySeries.isNotEmpty()) {
            rvSeries.post { rvSeries.requestFocus() }
        }
    }

    /**
     * Example: with 130 series and 60 shown, start is 60, the count becomes 120 and 60 rows are
     * inserted at 60. The next call shows 130 and inserts 10, and later calls return at once.
     */
    private fun appendNextSeriesPage(reset: Boolean = false) {
        if (!reset && seriesShownCount >= fullSeries.size) return
        val start = displaySeries.size
        seriesShownCount = (seriesShownCount + seriesPageSize).coerceAtMost(fullSeries.size)
        // displaySeries is rebuilt from the full prefix. The first start items stay the same, so
        // only the tail is reported as inserted.
        val shownSeries = fullSeries.take(seriesShownCount)
        displaySeries.clear()
        displaySeries.addAll(shownSeries)
        // A full refresh is used after a reset or when nothing was shown before.
        if (reset || start == 0) {
            seriesAdapter.notifyDataSetChanged()
        } else {
            val added = displaySeries.size - start
            seriesAdapter.notifyItemRangeInserted(start, added)
        }
    }

    private fun isAdultCategory(category: Category): Boolean {
        // Favorites and continue-watching are never gated, whatever their names.
        if (category.categoryId.isSpecialFavoritesCategory()) return false
        if (category.categoryId.isSpecialContinueCategory()) return false
        return CategoryNameUtils.categoryContainsAnyKeyword(
            category.categoryName,
            listOf("XXX", "Adultos")
        )
    }

    private fun showPasswordDialog(onSuccess: () -> Unit, onCancel: (() -> Unit)? = null) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Área Restrita")
        builder.setMessage("Digite a senha:")
        // Numeric keypad with hidden characters.
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        builder.setView(input)
        builder.setPositiveButton("OK") { _, _ ->
            val savedPass = getSharedPreferences("APP_PREFS", MODE_PRIVATE).getString("ADULT_PASS", "0000")
            if (input.text.toString() == savedPass) {
                onSuccess()
            } else {
                Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
                // A wrong password runs onCancel when given and otherwise closes the activity.
                if (onCancel != null) onCancel() else finish()
            }
        }
        // Both the Cancel button and cancelling by back or outside touch call onCancel, so the
        // onCreate caller finishes the activity either way.
        builder.setNegativeButton("Cancelar") { _, _ ->
            onCancel?.invoke()
        }
        builder.setOnCancelListener {
            onCancel?.invoke()
        }
        // Stored so onResume skips reloading while the dialog is open.
        passwordDialog = builder.show()
    }

    inner class SeriesCategorySidebarAdapter(
        private val list: List<Category>,
        private val onClick: (Category, Int) -> Unit
    ) : RecyclerView.Adapter<SeriesCategorySidebarAdapter.VH>() {
        /**
         * Copied from the activity when the adapter is built and changed afterwards only through
         * setSelectedPosition.
         */
        private var selectedPosition = selectedSidebarPosition

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tv: TextView = v.findViewById(R.id.tv_sidebar_category)
            val count: TextView = v.findViewById(R.id.tv_sidebar_category_count)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_sidebar_category, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = if (item.categoryId == "0") {
                "Todos"
            } else {
                CategoryNameUtils.displayCategoryLabel(item.categoryName)
            }
            holder.count.text = resolveCategoryTotalText(item)
            // The label is highlighted when the row has focus or is the selected one; the row
            // itself is marked selected only for the selected position.
            holder.tv.isSelected = holder.itemView.hasFocus() || position == selectedPosition
            holder.itemView.isSelected = position == selectedPosition
            holder.tv.setTextColor(getColor(if (position == selectedPosition) R.color.white else R.color.text_secondary))
            // The bound position stays valid because the category list never changes after
            // construction.
            holder.itemView.setOnClickListener { onClick(item, position) }
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                holder.tv.isSelected = hasFocus || position == selectedPosition
                holder.tv.setTextColor(getColor(if (hasFocus || position == selectedPosition) R.color.white else R.color.text_secondary))
            }
        }

        /**
         * Rebinds both the old and the new row so the highlight moves without a full refresh.
         */
        fun setSelectedPosition(position: Int) {
            val old = selectedPosition
            selectedPosition = position
            if (old >= 0) notifyItemChanged(old)
            notifyItemChanged(position)
        }

        override fun getItemCount() = list.size
    }

    inner class SeriesListAdapter(private val list: List<SeriesStream>) : RecyclerView.Adapter<SeriesListAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
            val progress: View = v.findViewById(R.id.view_progress_bottom)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_kids_movie, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name
            holder.tv.isSelected = holder.itemView.hasFocus()
            // Glide caches both source and resized images on disk and first shows a quarter-size
            // thumbnail, with a gallery icon until the image loads.
            Glide.with(holder.itemView.context)
                .load(item.cover)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(0.25f)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .dontAnimate()
                .centerCrop()
                .into(holder.iv)
            val pct = continuePercentBySeriesId[item.seriesId] ?: 0
            // The bar shows only in the continue-watching category and only for a progress above
            // zero.
            holder.progress.visibility = if (pct > 0 && selectedCategoryId.isSpecialContinueCategory()) View.VISIBLE else View.GONE
            // Posted so the parent has its measured width. Example: a 200 px parent and 45 percent
            // give a 90 px bar. Values outside 0..100 are clamped first.
            holder.progress.post {
                val lp = holder.progress.layoutParams
                lp.width = ((holder.progress.parent as View).width * (pct.coerceIn(0, 100) / 100f)).toInt().coerceAtLeast(0)
                holder.progress.layoutParams = lp
            }
            // A focused card grows by 4 percent over 120 ms and returns to normal size when focus
            // leaves.
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                holder.tv.isSelected = hasFocus
                holder.itemView.animate()
                    .scaleX(if (hasFocus) 1.04f else 1.0f)
                    .scaleY(if (hasFocus) 1.04f else 1.0f)
                    .setDuration(120)
                    .start()
            }
            holder.itemView.setOnClickListener {
                // The details screen receives the series id, name, cover and the series' own
                // category id, not the sidebar selection.
                val intent = Intent(this@SeriesCategoryActivity, SeriesDetailsActivity::class.java).apply {
                    putExtra("SERIES_ID", item.seriesId)
                    putExtra("SERIES_NAME", item.name)
                    putExtra("SERIES_COVER", item.cover)
                    putExtra("CATEGORY_ID", item.categoryId)
                }
                startActivity(intent)
            }
        }
        override fun getItemCount() = list.size
    }

    /**
     * Counts are worked out on each bind from DataHolder and the stores. The favorites count
     * includes every favorite of series type, whether or not it matches a loaded series.
     */
    private fun resolveCategoryTotalText(category: Category): String {
        val count = when {
            category.categoryId == "0" -> DataHolder.allSeries.size
            category.categoryId.isSpecialFavoritesCategory() -> HistoryManager.getFavorites(this).count { it.type == ContentType.SERIES }
            category.categoryId.isSpecialContinueCategory() -> ContinueWatchingStore.getSeriesItems(this).size
            else -> DataHolder.allSeries.count { (it.categoryId ?: "") == category.categoryId }
        }
        return count.coerceAtLeast(0).toString()
    }

    private fun checkNotifications() {
        // The badge shows when a global notice is active or a non-blank message exists.
        val hasNotice = DataHolder.globalNotice?.isActive == true ||
            !DataHolder.globalMessage.isNullOrBlank()
        val badge = findViewById<View>(R.id.notification_badge)
        badge.visibility = if (hasNotice) View.VISIBLE else View.GONE
    }

    /**
     * An active notice takes priority over the plain message. Each path hides the badge
     * afterwards.
     */
    private fun showGlobalMessage() {
        val liveNotice = DataHolder.globalNotice
        if (liveNotice?.isActive == true) {
            GlobalNoticeHelper.showIfActive(this, true)
            findViewById<View>(R.id.notification_badge).visibility = View.GONE
            return
        }
        val msg = DataHolder.globalMessage
        if (msg.isNullOrBlank()) {
            Toast.makeText(this, "Nenhuma mensagem nova", Toast.LENGTH_SHORT).show()
            findViewById<View>(R.id.notification_badge).visibility = View.GONE
            return
        }
        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null)
        // Uses a translucent full-screen theme so the inflated layout sets the whole look.
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).setView(dialogView).create()
        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text = msg.trim()
        dialogView.findViewById<Button>(R.id.btn_dialog_close).setOnClickListener { dialog.dismiss() }
        dialog.show()
        findViewById<View>(R.id.notification_badge).visibility = View.GONE
    }

    private fun showProfileDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_profile_dialog, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).setView(dialogView).create()
        val sp = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        dialogView.findViewById<TextView>(R.id.tv_profile_user).text = sp.getString("USER", "") ?: ""
        dialogView.findViewById<TextView>(R.id.tv_profile_mac).text = MainActivity.getMacAddress(this)
        dialogView.findViewById<Button>(R.id.btn_logout).setOnClickListener {
            dialog.dismiss()
            // Logging out clears the task so back cannot return here, then starts the login
            // screen.
            startActivity(Intent(this, LoginActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK })
            finish()
        }
        dialogView.findViewById<Button>(R.id.btn_close_profile).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Immersive mode is applied again whenever the window regains focus, such as after a dialog
     * closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            ImmersiveUiHelper.reapply(this)
        }
    }
}
