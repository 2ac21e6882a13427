package com.belbenix.unitvpro

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Main screen: shows or hides sidebar tabs and header buttons from DataHolder settings, fills the
 * "Novidades" cards and the two football mini cards (today and tomorrow).
 */
class MainActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    private var novidadesRequestInFlight = false
    private var activeTabId: Int = R.id.tab_highlights

    companion object

    private fun applyTabsVisibility() {



        // Without visibility settings, every tab keeps the visibility it already has.
        val vis = DataHolder.tabsVisibility
            ?: return

        val map = listOf(
            "novidades" to R.id.tab_highlights,
            "canais" to R.id.tab_live,
            "filmes" to R.id.tab_movies,
            "series" to R.id.tab_series,
            "novelas" to R.id.tab_novelas,
            "anime" to R.id.tab_anime,
            "kids" to R.id.tab_kids_container,
            "futebol" to R.id.tab_futebol
        )

        for ((key, rid) in map) {
            // Tabs missing from the current layout are skipped.
            val v = findViewById<View>(rid) ?: continue
            v.visibility = if (vis.isEnabled(key)) View.VISIBLE else View.GONE
        }

        // Se a aba atualmente marcada ficou escondida, redireciona para a primeira disponível.
        val activeStillVisible = findViewById<View>(activeTabId)?.visibility == View.VISIBLE
        // If the tab that was active is now hidden, the first visible tab in sidebar order becomes
        // active and its layout is shown. If no tab is visible, nothing changes.
        if (!activeStillVisible) {
            // Ordenado conforme a ordem exibida na lateral
            // novidades, canais, filmes, series, novelas, anime, kids, futebol
            val ordered = listOf(
                "novidades" to R.id.tab_highlights,
                "canais" to R.id.tab_live,
                "filmes" to R.id.tab_movies,
                "series" to R.id.tab_series,
                "novelas" to R.id.tab_novelas,
                "anime" to R.id.tab_anime,
                "kids" to R.id.tab_kids_container,
                "futebol" to R.id.tab_futebol
            )
            val target = ordered.firstOrNull { (k, rid) ->
                vis.isEnabled(k) && (findViewById<View>(rid)?.visibility == View.VISIBLE)
            } ?: return

            val rid = target.second
            rememberActiveTab(rid)

            when (target.first) {
                "canais" -> showTvLayout()
                "filmes" -> showMoviesLayout()
                "series" -> showSeriesLayout()
                "novidades" -> showGridLayout()
                "futebol" -> showGridLayout()
                "kids" -> showKidsLayout()
                "anime" -> showAnimeLayout()
                "novelas" -> showNovelasLayout()
            }
            // Only the highlights tab also needs its cards reloaded. Futebol reuses the grid
            // layout but loads nothing here.
            if (target.first == "novidades") loadNovidades()
            findViewById<View>(rid)?.let {
                selectTab(it)
                it.requestFocus()
            }
        }
    }


    private fun applyMainButtonsVisibility() {
        // Same rule as the tabs: no settings leaves the buttons unchanged, and an absent view is
        // skipped.
        val vis = DataHolder.mainButtons ?: return
        val map = listOf(
            "clock" to R.id.tv_clock,
            "refresh" to R.id.iv_reload,
            "dns" to R.id.iv_vpn,
            "history" to R.id.iv_history,
            "notification" to R.id.btn_messages,
            "profile" to R.id.iv_profile,
            "settings" to R.id.iv_settings
        )
        for ((key, rid) in map) {
            val v = findViewById<View>(rid) ?: continue
            v.visibility = if (vis.isEnabled(key)) View.VISIBLE else View.GONE
        }
    }



    /**
     * A nested call while this runs returns at once. The flag is cleared in finally, so an early
     * return (no newsSections) or an exception never leaves it stuck at true.
     */
    private fun loadNovidades() {

        // ✅ Evita re-entrância
        if (novidadesRequestInFlight) return
        novidadesRequestInFlight = true

        try {

            // 🔥 Atualiza também os destaques
            fetchHighlightsContent()

            val novidades = DataHolder.newsSections ?: return

            val slots = listOf(
                Triple(R.id.poster1, R.id.card1, R.id.tv_title1) to novidades.em_alta,
                Triple(R.id.poster2, R.id.card2, R.id.tv_title2) to novidades.mais_assistidos,
                Triple(R.id.poster3, R.id.card3, R.id.tv_title3) to novidades.mais_popular
            )

            for ((ids, section) in slots) {

                // Only sections in "manual" mode (any letter case) are bound. A null section or
                // any other mode leaves that slot's views as they are.
                if (section?.mode.equals("manual", true)) {

                    // Picks the active item with an image that has the lowest position. Example:
                    // positions 3 and 1, both active with images, shows position 1. No such item
                    // skips the slot.
                    val item = section?.items
                        ?.filter { it.active == 1 && !it.image_url.isNullOrBlank() }
                        ?.sortedBy { it.position }
                        ?.firstOrNull()
                        ?: continue

                    val iv = findViewById<ImageView>(ids.first) ?: continue
                    val card = findViewById<View>(ids.second) ?: continue
                    val tv = findViewById<TextView>(ids.third) ?: continue

                    tv.text = item.title?.takeIf { it.isNotBlank() } ?: "Novidades"

                    Glide.with(this)
                        .load(item.image_url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .thumbnail(0.25f)
                        .dontAnimate()
                        .centerCrop()
                        .into(iv)

                    // These cards only display content, so any earlier click listener is removed
                    // and the card made not clickable.
                    card.setOnClickListener(null)
                    card.isClickable = false
                }
            }

            // ⚽ Card Futebol — atualiza HOJE e AMANHÃ independentemente
            bindFootballMiniCards()

        } finally {
            // ✅ garante que bloqueio não fique preso
            novidadesRequestInFlight = false
        }
    }

    private fun bindFootballMiniCards() {
        // Memory cache first, then the local database. A stored string that fails to parse or has
        // no games leaves the value null, which triggers the retry below.
        var today = FutMemCache.today
        if (today == null) {
            val s = AppStateDatabase.get(this).getFootballCache("today")
            if (s != null) today = parseJogosJson(s)
        }
        var tomorrow = FutMemCache.tomorrow
        if (tomorrow == null) {
            val s = AppStateDatabase.get(this).getFootballCache("tomorrow")
            if (s != null) tomorrow = parseJogosJson(s)
        }

        // Datas de hoje e amanhã (yyyy-MM-dd)
        val cal = Calendar.getInstance()
        // Dates are built as yyyy-MM-dd to match the trimmed "data" field of each game, e.g.
        // "2024-05-31" becomes "2024-06-01" after adding one DAY_OF_YEAR, crossing the month
        // boundary.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val dateToday = sdf.format(cal.time)
        cal.add(java.util.Calendar.DAY_OF_YEAR, 1)
        val dateTomorrow = sdf.format(cal.time)

        // Prefere jogos cuja data é exatamente hoje ou amanhã.
        // Se não houver nenhum jogo na data exata, usa o primeiro jogo da lista.
        val jogoHoje = (today?.filter { it.data?.trim() == dateToday } ?: emptyList()).firstOrNull()
            ?: today?.firstOrNull()
        // Prefers a game dated exactly tomorrow. Otherwise the first entry of the tomorrow list is
        // used, whatever its date, and null when no list is loaded.
        val jogoAmanha = (tomorrow?.filter { it.data?.trim() == dateTomorrow } ?: emptyList()).firstOrNull()
            ?: tomorrow?.firstOrNull()

        // ── Card HOJE ──────────────────────────────────────────────────────
        bindSingleJogoCard(
            jogo        = jogoHoje,
            ligaView    = findViewById(R.id.tv_fut_hoje_liga),
            ivCasa      = findViewById(R.id.iv_fut_hoje_casa),
            tvCasa      = findViewById(R.id.tv_fut_hoje_casa),
            tvHora      = findViewById(R.id.tv_fut_hoje_hora),
            ivFora      = findViewById(R.id.iv_fut_hoje_fora),
            tvFora      = findViewById(R.id.tv_fut_hoje_fora),
            tvCanal     = findViewById(R.id.tv_fut_hoje_canal),
            defaultLiga = "⚽ HOJE"
        )

        // ── Card AMANHÃ ───────────────────────────────────────────────────
        bindSingleJogoCard(
            jogo        = jogoAmanha,
            ligaView    = findViewById(R.id.tv_fut_amanha_liga),
            ivCasa      = findViewById(R.id.iv_fut_amanha_casa),
            tvCasa      = findViewById(R.id.tv_fut_amanha_casa),
            tvHora      = findViewById(R.id.tv_fut_amanha_hora),
            ivFora      = findViewById(R.id.iv_fut_amanha_fora),
            tvFora      = findViewById(R.id.tv_fut_amanha_fora),
            tvCanal     = findViewById(R.id.tv_fut_amanha_canal),
            defaultLiga = "⚽ AMANHÃ"
        )

        // Se qualquer dos dados ainda estiver em null (nem memória nem banco local),
        // dispara o background cache e agenda uma nova tentativa de bind em 3s.
        if (today == null || tomorrow == null) {
            startFootballCacheOnDemand()
            // Retries after 3000 ms while both football lists are not yet loaded. Each retry that
            // still finds a list null posts another one, so this repeats until data arrives, the
            // activity finishes or is destroyed, or the user leaves the highlights tab.
            handler.postDelayed({
                if (!isFinishing && !isDestroyed && activeTabId == R.id.tab_highlights) {
                    bindFootballMiniCards()
                }
            }, 3000)
        }

        // Clicar nos cards de futebol (card4, card5) leva para FutebolActivity
        val goFut = View.OnClickListener {
            startActivity(android.content.Intent(this, FutebolActivity::class.java))
        }
        findViewById<View>(R.id.card4)?.setOnClickListener(goFut)
        findViewById<View>(R.id.card5)?.setOnClickListener(goFut)
    }

    /** Preenche um card único com dados de um Jogo ou exibe "Sem jogos". */
    private fun bindSingleJogoCard(
        jogo: Jogo?,
        ligaView: TextView?,
        ivCasa: ImageView?,
        tvCasa: TextView?,
        tvHora: TextView?,
        ivFora: ImageView?,
        tvFora: TextView?,
        tvCanal: TextView?,
        defaultLiga: String
    ) {
        // With no game, every field is reset so values from an earlier bind don't stay on screen.
        if (jogo == null) {
            ligaView?.text  = defaultLiga
            tvCasa?.text    = "–"
            tvFora?.text    = "–"
            tvHora?.text    = ""
            tvCanal?.text   = "Sem jogos"
            ivCasa?.setImageDrawable(null)
            ivFora?.setImageDrawable(null)
            return
        }

        ligaView?.text = if (jogo.liga.isNullOrBlank()) defaultLiga else "⚽ ${jogo.liga}"
        tvCasa?.text   = jogo.timeCasa ?: ""
        tvFora?.text   = jogo.timeFora ?: ""
        // Keeps only the first 5 characters, so "21:30:00" shows as "21:30".
        tvHora?.text   = jogo.hora?.take(5) ?: ""
        tvCanal?.text  = if (jogo.canal.isNullOrBlank()) "Canal não informado" else "📺 ${jogo.canal}"

        ivCasa?.let { loadFutLogo(jogo.logoCasa, it) }
        ivFora?.let { loadFutLogo(jogo.logoFora, it) }
    }

    private fun loadFutLogo(url: String?, iv: ImageView) {
        // An empty URL clears the image. Glide isn't called, so an earlier logo is not left
        // showing.
        if (url.isNullOrEmpty()) { iv.setImageDrawable(null); return }
        Glide.with(this)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(48, 48)
            .dontAnimate()
            .into(iv)
    }

    /**
     * Returns null for malformed JSON or an empty game list, so callers treat both cases as "not
     * loaded yet".
     */
    private fun parseJogosJson(json: String): List<Jogo>? = try {
        Gson().fromJson(json, FutebolResponse::class.java)?.jogos?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) { null }

}
