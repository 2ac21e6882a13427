package com.belbenix.unitvpro

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var ivSeriesBanner: ImageView
    private lateinit var ivSeriesNovelas: ImageView
    private lateinit var ivSeriesGloboplay: ImageView
    private lateinit var tvSeriesBannerTitle: TextView
    private lateinit var tvSeriesNovelasTitle: TextView
    private lateinit var tvSeriesGloboplayTitle: TextView

    private lateinit var ivNovelasBanner: ImageView
    private lateinit var ivNovelasPoster1: ImageView
    private lateinit var ivNovelasPoster2: ImageView
    private lateinit var tvNovelasBannerTitle: TextView
    private lateinit var tvNovelasPoster1Title: TextView
    private lateinit var tvNovelasPoster2Title: TextView

    /**
     * Bound to the main looper so rotation ticks run on the UI thread, where views may be changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var showcaseSlots: List<ShowcaseSlot> = emptyList()
    private var showcaseRotationIndex = 0

    private val showcaseRotationRunnable = object : Runnable {
        override fun run() {
            rotateShowcaseSlots()
            // Reposts itself, so the rotation keeps running every 6.5 seconds until
            // stopShowcaseRotation removes the callback.
            handler.postDelayed(this, 6500)
        }
    }

    private fun applyKidsCards(cards: List<ShowcaseDatabase.ShowcaseCard>) {
        val imgIds   = listOf(R.id.iv_kids_main, R.id.iv_kids_small2, R.id.iv_kids_small3, R.id.iv_kids_small4, R.id.iv_kids_small5, R.id.iv_kids_rect1, R.id.iv_kids_rect2)
        val titleIds = listOf(R.id.tv_kids_main_title, R.id.tv_kids_small2_title, R.id.tv_kids_small3_title, R.id.tv_kids_small4_title, R.id.tv_kids_small5_title, R.id.tv_kids_rect1_title, R.id.tv_kids_rect2_title)
        val cardIds  = listOf(R.id.card_kids_main, R.id.card_kids_small2, R.id.card_kids_small3, R.id.card_kids_small4, R.id.card_kids_small5, R.id.card_kids_rect1, R.id.card_kids_rect2)

        // Cards beyond the number of layout slots are ignored; fewer cards leave the remaining
        // views unchanged.
        cards.forEachIndexed { i, c ->
            if (i < imgIds.size) {
                loadImage(c.coverUrl, findViewById(imgIds[i]))
                findViewById<TextView>(titleIds[i]).text = c.name
                val vod = VodStream(c.name, c.itemId, c.coverUrl, null, c.extra2, c.extra1)
                findViewById<View>(cardIds[i]).setOnClickListener { openMovieDetails(vod) }
            }
        }

        // The main and first rectangle cards rotate through the first ten cards, offset 0 and 1,
        // so they start apart.
        val kidsSlots = listOf(
            ShowcaseSlot(R.id.card_kids_main,   R.id.iv_kids_main,   R.id.tv_kids_main_title,   cards.take(10), "vod", 0),
            ShowcaseSlot(R.id.card_kids_rect1,  R.id.iv_kids_rect1,  R.id.tv_kids_rect1_title,  cards.take(10), "vod", 1)
        )
        startShowcaseRotation(kidsSlots)
    }

    private fun applySeriesCards(cards: List<ShowcaseDatabase.ShowcaseCard>) {
        // A missing card leaves its view and click listener as they were.
        cards.getOrNull(0)?.let { c ->
            val s = c.toSeriesStream()
            tvSeriesBannerTitle.text = c.name.uppercase()
            loadImage(c.coverUrl, ivSeriesBanner)
            findViewById<View>(R.id.card_series_banner).setOnClickListener { openSeriesDetails(s) }
        }
        cards.getOrNull(1)?.let { c ->
            val s = c.toSeriesStream()
            tvSeriesNovelasTitle.text = c.name
            loadImage(c.coverUrl, ivSeriesNovelas)
            findViewById<View>(R.id.card_series_novelas).setOnClickListener { openSeriesDetails(s) }
        }
        cards.getOrNull(2)?.let { c ->
            val s = c.toSeriesStream()
            tvSeriesGloboplayTitle.text = c.name
            loadImage(c.coverUrl, ivSeriesGloboplay)
            findViewById<View>(R.id.card_series_globoplay).setOnClickListener { openSeriesDetails(s) }
        }
        // The banner at index 0 stays fixed; only the two smaller cards rotate, with offsets
        // matching their initial positions 1 and 2.
        startShowcaseRotation(listOf(
            ShowcaseSlot(R.id.card_series_novelas, R.id.iv_series_novelas, R.id.tv_series_novelas_title, cards.take(8), "series", 1),
            ShowcaseSlot(R.id.card_series_globoplay, R.id.iv_series_globoplay, R.id.tv_series_globoplay_title, cards.take(8), "series", 2)
        ))
    }

    private fun applyNovelasCards(cards: List<ShowcaseDatabase.ShowcaseCard>) {
        cards.getOrNull(0)?.let { c ->
            val s = c.toSeriesStream()
            tvNovelasBannerTitle.text = c.name.uppercase()
            loadImage(c.coverUrl, ivNovelasBanner)
            findViewById<View>(R.id.card_novelas_banner).setOnClickListener { openSeriesDetails(s) }
        }
        cards.getOrNull(1)?.let { c ->
            val s = c.toSeriesStream()
            tvNovelasPoster1Title.text = c.name
            loadImage(c.coverUrl, ivNovelasPoster1)
            findViewById<View>(R.id.card_novelas_poster1).setOnClickListener { openSeriesDetails(s) }
        }
        cards.getOrNull(2)?.let { c ->
            val s = c.toSeriesStream()
            tvNovelasPoster2Title.text = c.name
            loadImage(c.coverUrl, ivNovelasPoster2)
            findViewById<View>(R.id.card_novelas_poster2).setOnClickListener { openSeriesDetails(s) }
        }
        // As with series, the banner stays fixed and the two posters rotate over the first eight
        // cards.
        startShowcaseRotation(listOf(
            ShowcaseSlot(R.id.card_novelas_poster1, R.id.iv_novelas_poster1, R.id.tv_novelas_poster1_title, cards.take(8), "series", 1),
            ShowcaseSlot(R.id.card_novelas_poster2, R.id.iv_novelas_poster2, R.id.tv_novelas_poster2_title, cards.take(8), "series", 2)
        ))
    }

    private fun applyAnimeCards(cards: List<ShowcaseDatabase.ShowcaseCard>) {
        val imgIds   = listOf(R.id.iv_anime1, R.id.iv_anime2, R.id.iv_anime3, R.id.iv_anime4, R.id.iv_anime5)
        val titleIds = listOf(R.id.tv_anime1_title, R.id.tv_anime2_title, R.id.tv_anime3_title, R.id.tv_anime4_title, R.id.tv_anime5_title)
        val cardIds  = listOf(R.id.card_anime1, R.id.card_anime2, R.id.card_anime3, R.id.card_anime4, R.id.card_anime5)

        cards.forEachIndexed { i, c ->
            if (i < imgIds.size) {
                loadImage(c.coverUrl, findViewById(imgIds[i]))
                findViewById<TextView>(titleIds[i]).text = c.name
                val s = c.toSeriesStream()
                findViewById<View>(cardIds[i]).setOnClickListener { openSeriesDetails(s) }
            }
        }
        startShowcaseRotation(listOf(
            ShowcaseSlot(R.id.card_anime1, R.id.iv_anime1, R.id.tv_anime1_title, cards.take(10), "series", 0),
            ShowcaseSlot(R.id.card_anime2, R.id.iv_anime2, R.id.tv_anime2_title, cards.take(10), "series", 1)
        ))
    }

    // Only slots with more than one card take part in the rotation.
    private fun startShowcaseRotation(slots: List<ShowcaseSlot>) {
        // A new call replaces the previous section's rotation; without this, a second runnable
        // post would run ticks twice as often.
        stopShowcaseRotation()
        // Filtering out slots with one card or none keeps the modulo below from dividing by zero
        // and skips slots that would never change.
        showcaseSlots = slots.filter { it.cards.size > 1 }
        showcaseRotationIndex = 0
        if (showcaseSlots.isNotEmpty()) handler.postDelayed(showcaseRotationRunnable, 6500)
    }

    /**
     * Clearing the slots makes any tick that still runs return early.
     */
    private fun stopShowcaseRotation() {
        handler.removeCallbacks(showcaseRotationRunnable)
        showcaseSlots = emptyList()
    }

    private fun rotateShowcaseSlots() {
        // Guards against a tick that was already queued when the slot list was cleared.
        if (showcaseSlots.isEmpty()) return
        // The index is bumped before binding, so the first tick after a start shows position 1 +
        // offset, not the card already bound at start.
        showcaseRotationIndex++
        showcaseSlots.forEach { slot ->
            val card = slot.cards[(showcaseRotationIndex + slot.offset) % slot.cards.size]
            bindShowcaseCard(slot, card)
        }
    }

    private fun bindShowcaseCard(slot: ShowcaseSlot, card: ShowcaseDatabase.ShowcaseCard) {
        loadImage(card.coverUrl, findViewById(slot.imageId))
        findViewById<TextView>(slot.titleId).text = card.name
        // The listener is rebound on every tick so a click opens the card currently shown, not the
        // one first bound.
        findViewById<View>(slot.cardId).setOnClickListener {
            // Content types other than "vod" and "series" fall back to the movie category screen
            // with category id "0" and the card name as its title.
            when (slot.contentType) {
                "vod" -> openMovieDetails(VodStream(card.name, card.itemId, card.coverUrl, null, card.extra2, card.extra1))
                "series" -> openSeriesDetails(card.toSeriesStream())
                else -> {
                    val intent = Intent(this, MovieCategoryActivity::class.java)
                    intent.putExtra("CATEGORY_ID", "0")
                    intent.putExtra("CATEGORY_NAME", card.name)
                    startActivity(intent)
                }
            }
        }
    }
}
