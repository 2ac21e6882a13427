/*
 * Shows a grid of saved history or favorite entries, leaving out live items, with two side buttons
 * to switch between the lists. onCreate wires the views and listeners. showHistory and
 * showFavorites then rebuild the grid from HistoryManager whenever a list is chosen or the
 * activity resumes, and isShowingHistory records which list is current. Tapping a poster opens a
 * detail screen chosen by the item's type, passing the item's fields as intent extras.
 */
package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class HistoryActivity : AppCompatActivity() {

    private lateinit var rvContent: RecyclerView
    private lateinit var tvTitle: TextView
    private lateinit var tvTotal: TextView
    private lateinit var btnHistory: TextView
    private lateinit var btnFavorites: TextView
    /**
     * True while the history list is shown; it decides what onResume reloads and whether the clear
     * button acts.
     */
    private var isShowingHistory = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the check fails, onCreate stops here, before any layout, view or listener is set
        // up.
        if (!com.belbenix.unitvpro.RuntimeLicenseGuard.check(this)) return

        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_history)
        BrandingHelper.applyWallpaper(this, findViewById(R.id.iv_wallpaper_bg))

        rvContent = findViewById(R.id.rv_history_content)
        tvTitle = findViewById(R.id.tv_page_title)
        tvTotal = findViewById(R.id.tv_total_count)
        btnHistory = findViewById(R.id.btn_side_history)
        btnFavorites = findViewById(R.id.btn_side_favorites)

        // 5-column poster grid
        rvContent.layoutManager = GridLayoutManager(this, 5)

        btnHistory.setOnClickListener { showHistory() }
        btnFavorites.setOnClickListener { showFavorites() }
        
        // Clearing applies only to history; while favorites are shown the button does nothing.
        // showHistory then redraws the emptied list.
        findViewById<View>(R.id.btn_clear).setOnClickListener {
            if (isShowingHistory) {
                HistoryManager.clearHistory(this)
                showHistory()
            }
        }

        rvContent.setHasFixedSize(true)
        rvContent.setItemViewCacheSize(18)

        // History is the first list shown, and its side button takes the initial focus.
        showHistory()
        btnHistory.requestFocus()
    }

    override fun onResume() {
        // The list is read again on every resume, so changes made while another screen was in
        // front appear here.
        super.onResume()
        // Reload the list currently shown
        if (isShowingHistory) showHistory() else showFavorites()
    }

    private fun showHistory() {
        isShowingHistory = true
        updateSideBar(btnHistory, btnFavorites)
        tvTitle.text = "Histórico"
        // LIVE entries are dropped before counting, so three VOD and two LIVE entries show "Total
        // 3".
        val data = HistoryManager.getHistory(this).filter { it.type != ContentType.LIVE }
        tvTotal.text = "Total ${data.size}"
        // Each call installs a new adapter rather than updating the old one in place.
        rvContent.adapter = HistoryAdapter(data)
    }

    private fun showFavorites() {
        isShowingHistory = false
        updateSideBar(btnFavorites, btnHistory)
        tvTitle.text = "Meus Favoritos"
        val data = HistoryManager.getFavorites(this).filter { it.type != ContentType.LIVE }
        tvTotal.text = "Total ${data.size}"
        rvContent.adapter = HistoryAdapter(data)
    }

    /**
     * Exactly one side button is selected after each call, marking the active list.
     */
    private fun updateSideBar(active: TextView, inactive: TextView) {
        active.isSelected = true
        inactive.isSelected = false
    }

    /**
     * Binds HistoryItems to poster cells and starts activities through the enclosing
     * HistoryActivity.
     */
    inner class HistoryAdapter(private val list: List<HistoryItem>) : RecyclerView.Adapter<HistoryAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.poster_image)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_poster_grid, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name
            // The name's selected state follows the cell's focus; it is set at bind time too,
            // because a rebound view may already hold focus.
            holder.tv.isSelected = holder.itemView.hasFocus()
            
            // The system gallery icon is shown while the poster loads.
            Glide.with(holder.itemView.context).load(item.icon)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(holder.iv)

            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                holder.tv.isSelected = hasFocus
            }

            holder.itemView.setOnClickListener {
                // Only VOD and SERIES open a screen, and any other type is ignored. A VOD item
                // with no container is passed as "mp4".
                when (item.type) {
                    ContentType.VOD -> {
                        startActivity(Intent(this@HistoryActivity, MovieDetailsActivity::class.java).apply {
                            putExtra("STREAM_ID", item.id); putExtra("MOVIE_NAME", item.name)
                            putExtra("STREAM_ICON", item.icon); putExtra("CONTAINER", item.container ?: "mp4")
                            putExtra("CATEGORY_ID", item.categoryId)
                        })
                    }
                    ContentType.SERIES -> {
                        startActivity(Intent(this@HistoryActivity, SeriesDetailsActivity::class.java).apply {
                            putExtra("SERIES_ID", item.id); putExtra("SERIES_NAME", item.name)
                            putExtra("SERIES_COVER", item.icon); putExtra("CATEGORY_ID", item.categoryId)
                        })
                    }
                    else -> {}
                }
            }
        }

        override fun getItemCount() = list.size
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }
}
