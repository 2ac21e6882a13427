package com.belbenix.unitvpro

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

class MainActivity : AppCompatActivity() {

    private lateinit var categories: List<Category>
    private lateinit var allChannels: List<LiveStream>
    private val channelsByCategory = hashMapOf<String, List<LiveStream>>()
    private var currentCategoryId: String? = null

    private var dns: String = ""
    private var user: String = ""
    private var pass: String = ""

    private var channelAdapter: ChannelAdapter? = null
    private var lastPlayedChannel: LiveStream? = null
    private var channelSearchMode = false

    private lateinit var rvChannels: RecyclerView
    private lateinit var tvChannelNameEPG: TextView
    private lateinit var epgProgressBarMain: View
    private lateinit var btnQuality: TextView
    private lateinit var btnFavoritePlayer: ImageView
    private lateinit var tvCurrentProgramPlayer: TextView

    private var currentQualityVariants: List<LiveStream> = emptyList()
    private var currentQualityIndex: Int = 0

    private var currentCategoryFocusIndex = 0

    fun updateChannelList(categoryId: String) {
        // Leaving any category but "-2" ends search mode; "-2" is the search view and starts with
        // an empty list.
        if (categoryId != "-2") closeChannelSearch(false)
        currentCategoryId = categoryId
        val idx = categories.indexOfFirst { it.categoryId == categoryId }
        if (idx >= 0) currentCategoryFocusIndex = idx

        // A cached list is used as is; on a miss the computed list is not stored back into the
        // map.
        var list = channelsByCategory[categoryId]

        if (list == null) {
            // "0" is all channels without adult categories, "-1" the saved favourites, and any
            // other id filters by category.
            list =
                if (categoryId == "0") {
                    // All channels except those in adult categories
                    val restrictedIds = categories.filter { isAdultCategory(it.categoryName) }.map { it.categoryId }.toSet()
                    allChannels.filter { it.categoryId !in restrictedIds }
                }
                            else if (categoryId == "-1")
                                FavoriteManager.getFavoriteChannels(this, allChannels)
                            else if (categoryId == "-2")
                                emptyList()
                            else
                                allChannels.filter { it.categoryId == categoryId }
        }

        if (ChannelGroupingManager.isGroupingEnabled(this)) {
            val groups = ChannelGroupingManager.groupChannels(list, this)
            // With grouping on, each group shows as one row: a copy of its representative named
            // with the group's base name, so the row's streamId is the representative's.
            list = groups.map { group ->
                val representative = group.representative
                representative.copy(name = group.baseName)
            }
        }

        if (channelAdapter == null) {
            channelAdapter =
                    ChannelAdapter(
                            list,
                            { channel ->
                                if (channelSearchMode) openChannelFromSearch(channel)
                                else if (SharedPlayerManager.isPlayingChannel(channel.streamId)) openTvPlayer(channel)
                                else playChannel(channel)
                            },
                            { if (currentCategoryId == "-1") updateChannelList("-1") },
                            dns,
                            user,
                            pass
                    )
            rvChannels.adapter = channelAdapter
        } else {
            // The adapter is reused, so the current credentials are pushed before the new list.
            channelAdapter!!.setEpgCredentials(dns, user, pass)
            channelAdapter!!.updateList(list)
        }

        if (list.isNotEmpty()) {
            // Keeps the running channel when it is still in the new list, so switching category
            // does not restart playback; otherwise the first entry starts.
            val channelStillVisible = lastPlayedChannel != null && list.any { it.streamId == lastPlayedChannel!!.streamId }
            if (!channelStillVisible) playChannel(list[0])
            rvChannels.post { rvChannels.requestFocus() }
        } else {
            // An empty favourites list means the last favourite was removed, so playback stops and
            // the title is cleared; other empty categories keep the current channel playing.
            if (currentCategoryId == "-1") {
                lastPlayedChannel = null
                tvChannelNameEPG.text = ""
                SharedPlayerManager.stop()
            }
            Toast.makeText(this, "Nenhum canal encontrado", Toast.LENGTH_SHORT).show()
        }
    }

    private fun playChannel(channel: LiveStream) {
        lastPlayedChannel = channel
        tvChannelNameEPG.text = channel.name
        // Playback prefers the DNS chosen by the app's DNS manager; EPG requests still use the
        // stored dns.
        val activeDns = UnitVApp.instance.dnsManager.currentDns ?: dns
        SharedPlayerManager.playChannel(this, channel, activeDns, user, pass)

        // Variants come from the full channel list, not the filtered one, so the quality choice
        // spans all categories; indexOfFirst gives -1 when the channel is missing, and it is
        // clamped to 0.
        currentQualityVariants = ChannelGroupingManager.getVariantsForChannel(channel, allChannels, this)
        currentQualityIndex =
                currentQualityVariants.indexOfFirst { it.streamId == channel.streamId }.coerceAtLeast(0)

        updateQualityButton()
        updateFavoriteButton()
        updatePlayerEpg(channel)
    }

    private fun updateFavoriteButton() {
        val ch = lastPlayedChannel ?: return
        val isFav = FavoriteManager.isFavorite(this, ch.streamId)
        btnFavoritePlayer.setImageResource(if (isFav) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
    }

    private fun updateQualityButton() {
        // With one variant or none there is nothing to pick, so the button is hidden.
        if (currentQualityVariants.size <= 1) {
            btnQuality.visibility = View.GONE
            return
        }
        btnQuality.visibility = View.VISIBLE
        // An out-of-range index or a name with no quality tag shows "AUTO".
        val quality = ChannelGroupingManager.extractQuality(
                currentQualityVariants.getOrNull(currentQualityIndex)?.name ?: ""
        )
                ?: "AUTO"
        btnQuality.text = quality
    }

    private fun showQualitySelector() {
        if (currentQualityVariants.size <= 1) return
        val names = currentQualityVariants.map { ChannelGroupingManager.extractQuality(it.name) ?: "AUTO" }.toTypedArray()
        val dialog = AlertDialog.Builder(this)
                .setTitle("Selecionar qualidade")
                .setSingleChoiceItems(names, currentQualityIndex) { dialogInterface, which ->
                    currentQualityIndex = which
                    val selectedChannel = currentQualityVariants[which]
                    dialogInterface.dismiss()
                    playChannel(selectedChannel)
                }
                .setNegativeButton("CANCELAR", null)
                .show()
        ImmersiveUiHelper.applyDialog(dialog)
    }

    private fun updatePlayerEpg(channel: LiveStream) {
        tvCurrentProgramPlayer.text = ""
        // The old programme and bar are cleared first so stale data never shows while a fetch is
        // pending.
        epgProgressBarMain.visibility = View.INVISIBLE
        resetEpgProgressBar()
        val cached = EpgManager.getCachedEpg(channel.streamId)
        if (cached != null) bindPlayerEpg(cached, channel.streamId)
        else EpgManager.fetchEpgAsync(channel, dns, user, pass) { entry ->
            if (lastPlayedChannel?.streamId == channel.streamId && entry != null) bindPlayerEpg(entry, channel.streamId)
        }
    }

    private fun bindPlayerEpg(entry: EpgManager.EpgEntry, forChannelId: Int = -1) {
        // Bails out when the player has moved to another channel since the request, so a late EPG
        // result never overwrites the current one; -1 skips this check.
        if (forChannelId != -1 && lastPlayedChannel?.streamId != forChannelId) return
        tvCurrentProgramPlayer.text =
                if (!entry.currentProgram.isNullOrBlank()) "Agora: ${entry.currentProgram}" else ""
        val progress = EpgManager.getProgramProgress(entry)
        val container = epgProgressBarMain.parent as? View ?: return
        // Posted so the parent has been laid out; before layout its width is 0 and the bar stays
        // hidden. Example: width 400 and progress 0.25 gives a 100 px bar.
        epgProgressBarMain.post {
            val parentW = container.width
            if (parentW > 0 && progress > 0f) {
                epgProgressBarMain.layoutParams =
                        epgProgressBarMain.layoutParams.apply {
                            this.width = (parentW * progress).toInt()
                        }
                epgProgressBarMain.visibility = View.VISIBLE
            } else {
                epgProgressBarMain.visibility = View.INVISIBLE
            }
        }
    }

}
