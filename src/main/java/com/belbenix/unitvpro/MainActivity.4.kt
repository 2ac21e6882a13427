package com.belbenix.unitvpro

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MainActivity : AppCompatActivity() {

    // ── Estado do player ──────────────────────────────────────────────────────

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView
    lateinit var tvSelectedCategory: TextView

    private var categories: List<Category> = emptyList()
    private val handler = Handler(Looper.getMainLooper())

    /** Indicador de carregamento exibido sobre o player durante o buffering. */
    private lateinit var playerLoading: View
    private var playerLoadingShowRunnable: Runnable? = null

    /** ID da categoria atualmente selecionada. */
    private var currentCategoryId: String? = null
    private var currentCategoryFocusIndex: Int = 0
    private var channelSearchMode: Boolean = false
    private lateinit var etChannelSearch: EditText


    private fun attachPlayerListeners() {
        // The callback may arrive off the main thread, so view changes go through runOnUiThread;
        // only state 2 schedules the indicator, every other state hides it at once.
        SharedPlayerManager.setOnPlaybackStateChanged { state ->
            runOnUiThread {
                when (state) {
                    2 -> showPlayerLoadingDelayed() // buffering
                    3 -> hidePlayerLoadingNow()     // pronto
                    else -> hidePlayerLoadingNow()
                }
            }
        }
    }

    /**
     * Both the VISIBLE check and the pending-runnable check are needed, so repeated buffering
     * callbacks within the 450 ms window never stack extra posts or re-show an indicator already
     * shown.
     */
    private fun showPlayerLoadingDelayed() {
        if (playerLoading.visibility == View.VISIBLE || playerLoadingShowRunnable != null) return
        // Adia a exibição em 450 ms; só mostra se o player ainda estiver em buffering/ocioso.
        val r = Runnable {
            // Cleared before the check so a later buffering state can schedule a new delayed show,
            // even when this run decides not to show.
            playerLoadingShowRunnable = null
            if (SharedPlayerManager.isBufferingOrIdle()) playerLoading.visibility = View.VISIBLE
        }
        playerLoadingShowRunnable = r
        handler.postDelayed(r, 450)
    }

    /**
     * Removing the pending runnable matters: without it a buffering burst shorter than 450 ms
     * would still flash the indicator after playback is ready.
     */
    private fun hidePlayerLoadingNow() {
        playerLoadingShowRunnable?.let { handler.removeCallbacks(it) }
        playerLoadingShowRunnable = null
        playerLoading.visibility = View.GONE
    }

    // ── Categorias ────────────────────────────────────────────────────────────

    /**
     * Alterna entre modo lista (true) e modo player (false).
     * - true  → exibe a lista de categorias e esconde a lista de canais.
     * - false → exibe a lista de canais, torna o player focável e devolve o
     *           foco à lista de canais.
     */
    internal fun setCategoryPickerOpen(open: Boolean) {
        val playerContainer = findViewById<View>(R.id.player_container)
        if (open) {
            rvCategories.visibility = View.VISIBLE
            rvChannels.visibility = View.GONE
            playerContainer.isFocusable = false
            focusCurrentCategoryInList()
        } else {
            rvCategories.visibility = View.GONE
            rvChannels.visibility = View.VISIBLE
            playerContainer.isFocusable = true
            rvChannels.post { rvChannels.requestFocus() }
        }
    }

    private fun focusCurrentCategoryInList() {
        // Falls back to the last focus index when the selected id is absent from the list, e.g.
        // null or an id not among the categories.
        val index = categories.indexOfFirst { it.categoryId == currentCategoryId }
            .takeIf { it >= 0 }
            ?: currentCategoryFocusIndex

        currentCategoryFocusIndex = index.coerceAtLeast(0)

        // The first post waits for the list to be laid out before scrolling; the nested post waits
        // for that scroll's layout so the holder at the index exists. If it still isn't bound,
        // focus goes to the RecyclerView itself.
        rvCategories.post {
            (rvCategories.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(currentCategoryFocusIndex, 0)

            rvCategories.post {
                val holder = rvCategories.findViewHolderForAdapterPosition(currentCategoryFocusIndex)
                holder?.itemView?.requestFocus() ?: rvCategories.requestFocus()
            }
        }
    }

    private fun setupChannelSearchBox() {
        etChannelSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Typing only filters while search mode is on, so clearing the text in
                // closeChannelSearch does not re-run a query.
                if (channelSearchMode) applyChannelSearchQuery(s?.toString().orEmpty())
            }
        })

        etChannelSearch.setOnEditorActionListener { _, _, _ ->
            rvChannels.requestFocus()
            true
        }
    }

    private fun openChannelSearch() {
        channelSearchMode = true
        // Search is tracked as the category "-2"; when no such category exists the focus index
        // falls back to 0.
        currentCategoryId = "-2"

        val index = categories.indexOfFirst { it.categoryId == "-2" }
        currentCategoryFocusIndex = index.coerceAtLeast(0)

        tvSelectedCategory.text = "Pesquisar"
        rvCategories.visibility = View.GONE
        rvChannels.visibility = View.VISIBLE
        etChannelSearch.visibility = View.VISIBLE
        etChannelSearch.requestFocus()

        applyChannelSearchQuery(etChannelSearch.text?.toString().orEmpty())

        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(etChannelSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    internal fun closeChannelSearch(clearText: Boolean) {
        if (!::etChannelSearch.isInitialized) return
        // Already closed, so nothing to do; this makes repeated calls harmless.
        if (!channelSearchMode && etChannelSearch.visibility == View.GONE) return

        channelSearchMode = false
        etChannelSearch.visibility = View.GONE

        if (clearText) {
            etChannelSearch.text?.clear()
        }
    }

    /**
     * Lowercases and strips the listed Portuguese accents, e.g. "Ação" becomes "acao"; other
     * accented letters are left unchanged.
     */
    private fun normalizeChannelSearch(value: String): String {
        return value.lowercase()
            .replace("á", "a").replace("à", "a").replace("ã", "a").replace("â", "a")
            .replace("é", "e").replace("ê", "e")
            .replace("í", "i")
            .replace("ó", "o").replace("õ", "o").replace("ô", "o")
            .replace("ú", "u")
            .replace("ç", "c")
    }

}
