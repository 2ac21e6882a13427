package com.belbenix.unitvpro

import android.content.Intent
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

// This file is an excerpt: it shows one part of the MainActivity class, covering
// the loading of categories and channels, the pending channel opening, clock and
// speed tickers, detail screens, notice and profile dialogs, logout and account
// expiry display. Members declared in other parts of the class are listed below.
//   private fun rememberActiveTab(tabId: Int)
//   private fun bindCategoryRecyclerAdapter()
//   private fun buildChannelCacheAsync()
//   private fun showTvLayout()
//   fun updateChannelList(categoryId: String)
//   private fun playChannel(channel: LiveStream)
//   private fun keepIdValid(id: String): Boolean
//   private fun selectTab(selectedTab: View)
//   companion object Companion (getMacAddress(context: Context))
class MainActivity : AppCompatActivity() {

    private var dns = ""
    private var user = ""
    private var pass = ""
    private val repository = UnitVApp.instance.repository
    private var categories: MutableList<Category> = mutableListOf()
    private var allChannels: MutableList<LiveStream> = mutableListOf()
    private val channelsByCategory = HashMap<String, List<LiveStream>>()
    private val handler = Handler(Looper.getMainLooper())
    private var activeTabId = 0
    private var pendingOpenChannelId = -1
    private var pendingOpenCategoryId: String? = null
    private lateinit var rvChannels: RecyclerView
    private lateinit var tvSelectedCategory: TextView
    private var liveStreamsRequestInFlight = false
    private var liveCategoriesRequestInFlight = false

    private fun loadCategoriesAndChannels() {
        // Only one request per list at a time.
        if (!liveCategoriesRequestInFlight && categories.size <= 3) {
            // A size of three or fewer means only the fixed entries are present, so the real
            // categories still have to be fetched.
            liveCategoriesRequestInFlight = true
            repository.loadLiveCategories(dns, user, pass) { result ->
                categories.clear()
                // The three fixed entries with ids -2, -1 and 0 always come first, ahead of the
                // categories filtered by CategoryPreferencesManager.
                categories.add(Category("-2", "Pesquisar"))
                categories.add(Category("-1", "Favoritos"))
                categories.add(Category("0", "Todos os Canais"))
                categories.addAll(CategoryPreferencesManager.apply(this, "live", result))
                // The in-flight flag is cleared on the UI thread, the same thread that reads it,
                // so a new request can start only after the adapter is rebound.
                runOnUiThread {
                    liveCategoriesRequestInFlight = false
                    bindCategoryRecyclerAdapter()
                }
            }
        }

        if (!liveStreamsRequestInFlight && allChannels.isEmpty()) {
            liveStreamsRequestInFlight = true
            repository.loadLiveStreams(dns, user, pass) { result ->
                allChannels.clear()
                allChannels.addAll(result)
                buildChannelCacheAsync()
                runOnUiThread {
                    // A pending channel request takes priority. The first channel autoplays only
                    // when nothing was pending and the live tab is active.
                    if (!openPendingFootballChannelIfNeeded() && activeTabId == R.id.tab_live) {
                        allChannels.firstOrNull()?.let { playChannel(it) }
                    }
                    // The content is revealed whether or not a channel was opened, so the screen
                    // never stays hidden once the streams arrive.
                    liveStreamsRequestInFlight = false
                    revealMainContent()
                }
            }
        } else {
            // Nothing needs loading here, or a request is already running, so the content can be
            // shown at once.
            revealMainContent()
        }
    }


    private fun openPendingFootballChannelIfNeeded(): Boolean {
        val targetId = pendingOpenChannelId
        // An id of -1 (or any id of zero or less) means nothing is pending. This returns false
        // until the channel list has loaded.
        if (targetId <= 0 || allChannels.isEmpty()) return false

        // If the id is missing from the list, the pending request is kept and nothing changes.
        val channel = allChannels.firstOrNull { it.streamId == targetId } ?: return false

        // Pending category first, then the channel's own category, then "all channels".
        val preferredCategory = pendingOpenCategoryId
            ?.takeIf { keepIdValid(it) }
            ?: channel.categoryId?.takeIf { keepIdValid(it) }
            ?: "0"

        val categoryName = categories.firstOrNull { it.categoryId == preferredCategory }?.categoryName
            ?: "Todos os Canais"
        rememberActiveTab(R.id.tab_live)
        showTvLayout()

        selectTab(findViewById(R.id.tab_live))
        tvSelectedCategory.text = categoryName
        updateChannelList(preferredCategory)
        playChannel(channel)

        // Posting delays the scroll until the RecyclerView has processed the list from
        // updateChannelList. The index is looked up in the same category list, falling back to a
        // filter on the full list.
        rvChannels.post {
            val index = (rvChannels.adapter as? ChannelAdapter)
                ?.let { adapter ->
                    val currentList = channelsByCategory[preferredCategory] ?: allChannels.filter { it.categoryId == preferredCategory }
                    currentList.indexOfFirst { it.streamId == targetId }
                } ?: -1
            if (index >= 0) rvChannels.scrollToPosition(index)
            rvChannels.requestFocus()
        }

        // The request is cleared only on success, so it is handled once.
        pendingOpenChannelId = -1
        pendingOpenCategoryId = null
        return true
    }

    private fun revealMainContent() {
        val root = findViewById<View?>(R.id.main_root) ?: return
        // This returns early so repeat calls leave the view alone once it is fully visible.
        if (root.alpha >= 1f) return
        root.alpha = 1f
    }

    private fun startClockUpdates() {
        handler.post(object : Runnable {
            override fun run() {
                val clock = findViewById<TextView?>(R.id.tv_clock)
                // The clock refreshes every 10 seconds, so the displayed minute can lag by up to
                // that long.
                clock?.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                handler.postDelayed(this, 10_000)
            }
        })
    }

    private var lastTotalRxBytes: Long = 0
    private var lastTime: Long = 0

    private fun startSpeedUpdates() {
        lastTotalRxBytes = TrafficStats.getTotalRxBytes()
        lastTime = System.currentTimeMillis()
        // The first sample waits 3 s so that there is a real interval to measure.
        handler.postDelayed(object : Runnable {
            override fun run() {
                val currentRxBytes = TrafficStats.getTotalRxBytes()
                val currentTime = System.currentTimeMillis()
                val bytesDiff = currentRxBytes - lastTotalRxBytes
                // The elapsed time is kept at 1 ms or more to avoid dividing by zero. Example:
                // 3,000,000 bytes received in 3 s gives 3,000,000 × 8 / 1024 / 3 = 7812.5 Kbps,
                // which is shown as "7.8 Mbps".
                val timeDiffSec = ((currentTime - lastTime).coerceAtLeast(1L)) / 1000.0
                val kbps = (bytesDiff * 8.0 / 1024.0) / timeDiffSec
                val speedText = when {
                    kbps >= 1000 -> String.format("%.1f Mbps", kbps / 1000)
                    // A zero or negative difference, such as after a counter reset, clears the
                    // label instead of showing a bogus rate.
                    kbps > 0 -> String.format("%.0f Kbps", kbps)
                    else -> ""
                }
                findViewById<TextView?>(R.id.tv_loading_speed)?.text = speedText
                // The baseline advances every tick, so each reading covers only the last interval.
                lastTotalRxBytes = currentRxBytes
                lastTime = currentTime
                handler.postDelayed(this, 3000)
            }
        }, 3000)
    }

    private fun openMovieDetails(item: VodStream) {
        startActivity(Intent(this, MovieDetailsActivity::class.java).apply {
            putExtra("STREAM_ID", item.streamId)
            putExtra("MOVIE_NAME", item.name)
            putExtra("STREAM_ICON", item.streamIcon)
            putExtra("CONTAINER", item.containerExtension)
            putExtra("CATEGORY_ID", item.categoryId)
        })
    }

    private fun openSeriesDetails(item: SeriesStream) {
        startActivity(Intent(this, SeriesDetailsActivity::class.java).apply {
            putExtra("SERIES_ID", item.seriesId)
            putExtra("SERIES_NAME", item.name)
            putExtra("SERIES_COVER", item.cover)
            putExtra("CATEGORY_ID", item.categoryId)
        })
    }

    private lateinit var notificationBadge: View

    private fun showGlobalMessage() {
        // Priority: 1. GlobalNotice, 2. plain globalMessage
        val notice = DataHolder.globalNotice
        if (notice != null && notice.isActive) {
            GlobalNoticeHelper.showIfActive(this, true)
            // The badge is hidden on every path, because the notice counts as seen once it is
            // shown.
            notificationBadge.visibility = View.GONE
            return
        }

        // Fallback to the plain message
        val msg = DataHolder.globalMessage
        if (msg.isNullOrBlank()) {
            Toast.makeText(this, "Nenhuma mensagem nova", Toast.LENGTH_SHORT).show()
            notificationBadge.visibility = View.GONE
            return
        }

        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null)
        // The fullscreen translucent theme lets the custom layout draw its own frame.
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            .setView(dialogView)
            .create()

        val tvMessage = dialogView.findViewById<TextView>(R.id.tv_dialog_message)
        tvMessage.text = try {
            val normalized = msg.trim()
            // The text is treated as HTML only when it contains both angle brackets. If parsing
            // throws, the plain trimmed text is shown.
            if (normalized.contains('<') && normalized.contains('>')) {
                Html.fromHtml(normalized, Html.FROM_HTML_MODE_LEGACY)
            } else {
                normalized
            }
        } catch (e: Exception) {
            msg.trim()
        }

        val btnClose = dialogView.findViewById<Button>(R.id.btn_dialog_close)
        btnClose.setOnClickListener { dialog.dismiss() }

        dialog.show()
        ImmersiveUiHelper.applyDialog(dialog)
        // Focus goes to the close button so that a remote or d-pad can dismiss the dialog right
        // away.
        btnClose.requestFocus()

        notificationBadge.visibility = View.GONE
    }

    private fun showProfileDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_profile_dialog, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            .setView(dialogView)
            .create()

        val tvUser = dialogView.findViewById<TextView>(R.id.tv_profile_user)
        tvUser.text = user

        val tvMac = dialogView.findViewById<TextView>(R.id.tv_profile_mac)
        tvMac.text = getMacAddress(this)

        val btnLogout = dialogView.findViewById<Button>(R.id.btn_logout)
        btnLogout.setOnClickListener {
            dialog.dismiss()
            logout()
        }

        val btnClose = dialogView.findViewById<Button>(R.id.btn_close_profile)
        btnClose.setOnClickListener { dialog.dismiss() }

        dialog.show()
        ImmersiveUiHelper.applyDialog(dialog)
        // Focus starts on the logout button, so a single confirm press logs out.
        btnLogout.requestFocus()
    }

    private fun logout() {
        // The player is released before the session data and DNS are cleared, so nothing keeps
        // streaming with removed credentials.
        SharedPlayerManager.release()
        UnitVApp.instance.repository.clearLocalSessionCache(this)
        UnitVApp.instance.dnsManager.clear()
        ShowcaseDatabase.get(this).clearAll()
        FavoriteManager.clearAll(this)
        HistoryManager.clearAllSessionData(this)
        
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        // This clears every key in XTREAM_PREFS, not just the login fields.
        prefs.edit().clear().apply()
        
        val intent = Intent(this, LoginActivity::class.java)
        // Clearing the task removes this activity from the back stack, so Back cannot return to
        // the logged-out session.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private lateinit var tvAccountExpiryTop: TextView

    fun bindAccountExpiryBadge() {
        val db = AppStateDatabase.get(this)
        val expiryText = db.getMeta("expiry_date").orEmpty().trim()
        val trialText = db.getMeta("is_trial").orEmpty().trim()
        // Both "1" and a case-insensitive "true" count as a trial account.
        val isTrial = trialText == "1" || trialText.equals("true", ignoreCase = true)
        // With no stored expiry, the badge is hidden, even for trial accounts.
        if (expiryText.isEmpty()) {
            tvAccountExpiryTop.visibility = View.GONE
            return
        }

        val prefix = if (isTrial) "Conta de teste • " else ""
        tvAccountExpiryTop.visibility = View.VISIBLE
        tvAccountExpiryTop.text = prefix + "Vencimento: " + expiryText
    }

    private fun parseAccountExpiryDate(value: String): Date? {
        val formats = listOf(
            "dd/MM/yyyy",
            "yyyy-MM-dd",
            "dd-MM-yyyy",
            "yyyy/MM/dd"
        )
        for (pattern in formats) {
            try {
                val sdf = SimpleDateFormat(pattern, Locale.getDefault())
                // Non-lenient parsing rejects out-of-range fields instead of rolling them over, so
                // the next pattern gets tried. Patterns are checked in order, and the first match
                // wins.
                sdf.isLenient = false
                return sdf.parse(value)
            } catch (_: Exception) {}
        }
        // The value falls back to a numeric timestamp only when no pattern matches. A non-numeric
        // value returns null.
        return try {
            val timestamp = value.toLong()
            // Small values are epoch seconds, larger ones are already milliseconds.
            val millis = if (timestamp < 20_000_000_000L) timestamp * 1000 else timestamp
            Date(millis)
        } catch (_: Exception) {
            null
        }
    }
}
