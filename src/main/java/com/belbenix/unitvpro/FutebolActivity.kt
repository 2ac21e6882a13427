/*
 * Shows today's games, tomorrow's games or a league table in one RecyclerView, using a 3-column
 * grid for games and a linear list for table rows. Each mode loads in tiers: the in-memory cache
 * is shown at once, otherwise the database is read and then the network is fetched on one
 * background thread. Results reach the views through the main-thread handler only while that mode
 * is still current. Tapping a game opens a dialog that matches its channel hint against the loaded
 * live streams. From there the user can watch now or set an alarm at kickoff. The top bar opens
 * messages, the profile dialog with logout, and settings.
 */
package com.belbenix.unitvpro

import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future

class FutebolActivity : AppCompatActivity() {

    /**
     * Single-thread executor: loadMode tasks and bgRefresh tasks run one at a time in submission
     * order, so a refresh queued behind a slow load waits for it to finish.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Background tasks never touch views directly; every UI change from them goes through ui.post.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val gson = Gson()

    private lateinit var rvJogos: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvToday: TextView
    private lateinit var notificationBadge: View

    private val jogosAdapter = JogosAdapter()
    private val tabelaAdapter = TabelaAdapter()
    /**
     * Both layout managers are created once and reused, so applyContent can compare by identity
     * and skip resetting the layout when the mode's manager is already attached.
     */
    private val gridLM by lazy { GridLayoutManager(this, 3).apply { initialPrefetchItemCount = 6 } }
    private val linearLM by lazy { LinearLayoutManager(this).apply { initialPrefetchItemCount = 8 } }

    /**
     * Starts empty, so the first loadMode("today") never hits the same-mode early return. Posted
     * callbacks compare against it to drop results for a mode the user has left.
     */
    private var currentMode = ""
    /**
     * Holds only the latest loadMode task; bgRefresh tasks are not stored here, so cancelling this
     * does not stop them.
     */
    private var pendingIo: Future<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a failed check onCreate returns before any view is bound and before any load starts.
        if (!RuntimeLicenseGuard.check(this)) return
        setContentView(R.layout.activity_futebol)
        BrandingHelper.applyLogo(this, findViewById(R.id.iv_futebol_logo))
        rvJogos = findViewById(R.id.rv_jogos)
        progressBar = findViewById(R.id.pb_futebol)
        tvEmpty = findViewById(R.id.tv_futebol_empty)
        tvToday = findViewById(R.id.tv_futebol_today)
        notificationBadge = findViewById(R.id.notification_badge)
        tvToday.text = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())

        setupRecyclerView()

        findViewById<View>(R.id.btn_futebol_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_menu_today).setOnClickListener { loadMode("today") }
        findViewById<View>(R.id.btn_menu_tomorrow).setOnClickListener { loadMode("tomorrow") }
        findViewById<View>(R.id.btn_menu_table).setOnClickListener { loadMode("table") }
        setupTopBarActions()
        checkNotifications()

        // Sempre sobe com Jogos de Hoje.
        loadMode("today")
    }

    override fun onDestroy() {
        super.onDestroy()
        // cancel(true) interrupts the running load task, if any, before the executor itself is
        // shut down.
        pendingIo?.cancel(true)
        // The executor is this instance's own, so it always stops. The client is shared, so on
        // rotation its calls may still finish; only a real finish cancels them.
        io.shutdownNow()
        if (!isChangingConfigurations) {
            FootballCacheManager.http.dispatcher.cancelAll()
        }
    }

    private fun setupRecyclerView() {
        // The layout is set up only once; the item animator is removed so submitList changes apply
        // without animation, and focus goes to child rows rather than the list.
        rvJogos.setHasFixedSize(true)
        rvJogos.itemAnimator = null
        rvJogos.overScrollMode = View.OVER_SCROLL_NEVER
        rvJogos.setItemViewCacheSize(16)
        rvJogos.recycledViewPool.setMaxRecycledViews(0, 20)
        rvJogos.recycledViewPool.setMaxRecycledViews(1, 12)
        rvJogos.isFocusable = false
        rvJogos.isFocusableInTouchMode = false
        rvJogos.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /**
     * Pressing the current mode's button again returns here without reloading. Switching modes
     * cancels the previous load, then uses the memory fast path, or else shows the progress bar
     * and queues a database read followed by a network fetch.
     */
    private fun loadMode(mode: String) {
        if (currentMode == mode) return
        currentMode = mode
        pendingIo?.cancel(true)

        // Fast path: memória
        val mem = getMemory(mode)
        if (mem != null) {
            // The memory copy is drawn synchronously, and a network refresh is queued that redraws
            // only if the data changed.
            applyContent(mode, mem)
            bgRefresh(mode)
            return
        }

        showLoading()
        pendingIo = io.submit {
            // DB primeiro
            val cached = loadDb(mode)
            if (cached != null) {
                saveMemory(mode, cached)
                ui.post {
                    // Drops the result if the user switched modes while the task ran, or the
                    // activity is finishing.
                    if (currentMode != mode || isFinishing) return@post
                    applyContent(mode, cached)
                }
            }
            // Rede
            val fresh = fetchNet(mode)
            // Compared with equals. For example, if the database list and the network list are
            // equal, nothing is written and the screen is not redrawn a second time.
            if (fresh != null && fresh != cached) {
                saveMemory(mode, fresh)
                saveDb(mode, fresh)
                ui.post {
                    if (currentMode != mode || isFinishing) return@post
                    applyContent(mode, fresh)
                }
            } else if (cached == null && fresh == null) {
                ui.post {
                    if (currentMode != mode || isFinishing) return@post
                    showEmpty(networkError = true)
                }
            }
        }
    }

    private fun bgRefresh(mode: String) {
        // Compares against the memory cache at run time rather than against what is on screen. It
        // also checks isDestroyed, because this task is never cancelled by loadMode.
        io.submit {
            val fresh = fetchNet(mode) ?: return@submit
            val old = getMemory(mode)
            if (fresh == old) return@submit
            saveMemory(mode, fresh)
            saveDb(mode, fresh)
            ui.post {
                if (currentMode != mode || isFinishing || isDestroyed) return@post
                applyContent(mode, fresh)
            }
        }
    }

    // ── Memória ───────────────────────────────────────────────────────────────
    private fun getMemory(mode: String): Any? = when (mode) {
        "today"    -> FutMemCache.today
        "tomorrow" -> FutMemCache.tomorrow
        "table"    -> FutMemCache.table
        else       -> null
    }
    /**
     * Reads for the fast path come from FutMemCache's fields, while writes go through
     * FootballCacheManager.
     */
    private fun saveMemory(mode: String, data: Any?) = FootballCacheManager.saveMemory(mode, data)

    // ── Banco ─────────────────────────────────────────────────────────────────
    private fun loadDb(mode: String): Any? {
        // Table mode reads the classificacao list of a ClassificationResponse; every other mode
        // reads the jogos list of a FutebolResponse. Any exception yields null.
        return try {
            val json = AppStateDatabase.get(this).getFootballCache(mode)
            if (json.isNullOrBlank()) return null
            if (mode == "table") {
                gson.fromJson(json, ClassificationResponse::class.java)?.classificacao?.takeIf { it.isNotEmpty() }
            } else {
                gson.fromJson(json, FutebolResponse::class.java)?.jogos?.takeIf { it.isNotEmpty() }
            }
        } catch (e: Exception) { null }
    }
    /**
     * Writing needs the activity as context, unlike the memory write.
     */
    private fun saveDb(mode: String, data: Any?) = FootballCacheManager.saveDb(this, mode, data)

    // ── Rede ──────────────────────────────────────────────────────────────────
    private fun fetchNet(mode: String): Any? = FootballCacheManager.fetchNet(this, mode)

    // ── UI ────────────────────────────────────────────────────────────────────
    private fun showLoading() {
        // Only the progress bar and empty text change; the list keeps whatever adapter and rows it
        // had until applyContent or showEmpty replaces them.
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
    }

    private fun showEmpty(networkError: Boolean = false) {
        progressBar.visibility = View.GONE
        // A network error takes priority; otherwise the text follows currentMode. For example,
        // tomorrow's mode with an empty list shows "Nenhum jogo amanhã.".
        tvEmpty.text = if (networkError) "Sem conexão."
            else if (currentMode == "table") "Classificação indisponível."
            else if (currentMode == "tomorrow") "Nenhum jogo amanhã."
            else "Nenhum jogo hoje."
        tvEmpty.visibility = View.VISIBLE
        // Detaching the adapter removes any rows left from the previous mode.
        rvJogos.adapter = null
    }

    /**
     * The mode decides the expected element type. The as? casts check only that data is a List,
     * because element types are erased. Data that is not a list returns silently with the progress
     * bar already hidden.
     */
    private fun applyContent(mode: String, data: Any?) {
        progressBar.visibility = View.GONE
        tvEmpty.visibility = View.GONE
        if (mode == "table") {
            @Suppress("UNCHECKED_CAST")
            val rows = data as? List<ClassificacaoItem> ?: return
            if (rows.isEmpty()) { showEmpty(); return }
            // The manager and adapter are swapped only when different, so a same-mode refresh only
            // diffs the rows.
            if (rvJogos.layoutManager !== linearLM) rvJogos.layoutManager = linearLM
            if (rvJogos.adapter !== tabelaAdapter) rvJogos.adapter = tabelaAdapter
            // toList passes a new list instance, since ListAdapter ignores a submit of the same
            // instance it already holds.
            tabelaAdapter.submitList(rows.toList())
        } else {
            @Suppress("UNCHECKED_CAST")
            val jogos = data as? List<Jogo> ?: return
            if (jogos.isEmpty()) { showEmpty(); return }
            if (rvJogos.layoutManager !== gridLM) rvJogos.layoutManager = gridLM
            if (rvJogos.adapter !== jogosAdapter) rvJogos.adapter = jogosAdapter
            // Same copy rule as the table branch, for the game grid.
            jogosAdapter.submitList(jogos.toList())
        }
    }

    // ── Logo ──────────────────────────────────────────────────────────────────
    private fun loadLogo(url: String?, iv: ImageView) {
        // The ImageView's tag remembers the URL last requested into it. A null or empty URL clears
        // the view only if something was loaded, and a repeated URL returns early so rebinding a
        // recycled row does not restart Glide.
        if (url.isNullOrEmpty()) {
            if (iv.tag != null) { iv.tag = null; Glide.with(iv.context).clear(iv); iv.setImageDrawable(null) }
            return
        }
        if (iv.tag == url) return
        iv.tag = url
        // Images are decoded at 48×48 with no animation or transformation, and both source and
        // decoded data are kept in the disk cache.
        Glide.with(iv.context).load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(48, 48)
            .dontAnimate().dontTransform()
            .into(iv)
    }

    // ── Formatação ────────────────────────────────────────────────────────────
    private fun formatData(raw: String?): String {
        // Null or empty input gives "". Input that splits into exactly three parts on "-" is
        // rebuilt as third/second, so "a-b-c" gives "c/b". Any other shape is returned unchanged.
        if (raw.isNullOrEmpty()) return ""
        return try {
            val p = raw.split("-")
            if (p.size == 3) "${p[2]}/${p[1]}" else raw
        } catch (e: Exception) { raw }
    }

    // ── Adapter Jogos ─────────────────────────────────────────────────────────
    private object JogoDiff : DiffUtil.ItemCallback<Jogo>() {
        /**
         * A game's identity is home team, away team and date, without the time, so a changed
         * kickoff time rebinds the same row instead of replacing it.
         */
        override fun areItemsTheSame(o: Jogo, n: Jogo) = o.timeCasa == n.timeCasa && o.timeFora == n.timeFora && o.data == n.data
        override fun areContentsTheSame(o: Jogo, n: Jogo) = o == n
    }

    /**
     * minutesUntilStart goes negative once the game has begun, and is Long.MAX_VALUE when the
     * start cannot be parsed.
     */
    private data class GameStatus(val minutesUntilStart: Long, val isEnded: Boolean)

    /**
     * Lowercases with the default locale, splits accented letters into base plus combining marks,
     * and removes the marks. Each run of other non-alphanumeric characters becomes one space, and
     * the result is trimmed. For example, "São Paulo – HD" gives "sao paulo hd".
     */
    private fun normalizeName(value: String): String = value.lowercase(Locale.getDefault())
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(Regex("\\p{Mn}+"), "")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()

    /**
     * Examples: 45 gives "45 minutos", 120 gives "2h", 125 gives "2h 5min". Negative values fall
     * into the first numeric branch.
     */
    private fun formatMinutes(minutes: Long): String = when {
        minutes == Long.MAX_VALUE -> "um tempo indefinido"
        minutes < 60 -> "$minutes minutos"
        else -> {
            val h = minutes / 60
            val m = minutes % 60
            if (m == 0L) "${h}h" else "${h}h ${m}min"
        }
    }

    /**
     * An unparseable start is reported as never starting and not ended. Integer division truncates
     * toward zero, so 59 seconds before start and 30 seconds after both give 0.
     */
    private fun resolveGameStatus(jogo: Jogo): GameStatus {
        val start = parseGameStartMillis(jogo) ?: return GameStatus(Long.MAX_VALUE, false)
        val now = System.currentTimeMillis()
        val minutes = (start - now) / 60000L
        // A game counts as ended a fixed two hours after its start.
        val ended = now > start + 2L * 60L * 60L * 1000L
        return GameStatus(minutes, ended)
    }

    /**
     * Date and time are joined with a space and tried against each format in order, in the default
     * time zone; a mismatch throws and the next format is tried. The day/month-only format yields
     * a year-less date, so its year is replaced with the current one.
     */
    private fun parseGameStartMillis(jogo: Jogo): Long? {
        val rawDate = jogo.data?.trim().orEmpty()
        val rawTime = jogo.hora?.trim().orEmpty()
        if (rawDate.isEmpty() || rawTime.isEmpty()) return null

        val formats = listOf("yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm", "dd/MM HH:mm")
        for (format in formats) {
            try {
                val parsed = SimpleDateFormat(format, Locale.getDefault()).parse("$rawDate $rawTime") ?: continue
                if (format.startsWith("dd/MM ")) {
                    val cal = Calendar.getInstance()
                    cal.time = parsed
                    cal.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR))
                    return cal.timeInMillis
                }
                return parsed.time
            } catch (_: Throwable) {}
        }
        return null
    }

    /**
     * The hint is split on commas, slashes, pipes, plus signs and " e " into aliases, keeping
     * those of at least 3 normalized characters. For example, "ESPN / Premiere" gives "espn" and
     * "premiere", and a stream named "ESPN 2 HD" scores 100. On equal scores, maxByOrNull keeps
     * the first stream in DataHolder.liveStreams order.
     */
    private fun findChannelForGame(jogo: Jogo): LiveStream? {
        val hint = jogo.canal ?: return null
        val normalizedHint = normalizeName(hint)
        // A hint made only of punctuation or marks normalizes to blank and matches nothing.
        if (normalizedHint.isBlank()) return null

        val aliases = hint.split(",", "/", "|", "+", " e ", ignoreCase = true)
            .map { normalizeName(it) }
            .filter { it.length >= 3 }

        // Scoring only picks the best candidate. The takeIf below still rejects a winner that
        // scored through the count branch alone, so a stream with no real containment match is
        // never returned. Stream names that normalize to under 3 characters, like the aliases, are
        // left out, since an empty name is contained in every hint.
        return DataHolder.liveStreams
            .filter { normalizeName(it.name).length >= 3 }
            .maxByOrNull { stream ->
                val n = normalizeName(stream.name)
                when {
                    aliases.any { alias -> n.contains(alias) || alias.contains(n) } -> 100
                    n.contains(normalizedHint) || normalizedHint.contains(n) -> 80
                    else -> aliases.count { n.contains(it) } * 10
                }
            }
            ?.takeIf { stream ->
                val n = normalizeName(stream.name)
                aliases.any { alias -> n.contains(alias) || alias.contains(n) } ||
                    n.contains(normalizedHint) || normalizedHint.contains(n)
            }
    }

    /**
     * Status and channel match are computed once when the dialog opens and do not update while it
     * stays open. For example, a game 90 minutes away shows "Faltam 1h 30min para começar." with
     * watching disabled. Scheduling is still enabled if a channel matched.
     */
    private fun showGameDialog(jogo: Jogo) {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_futebol_game_dialog, null)
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        dialog.setContentView(view)

        view.findViewById<TextView>(R.id.tv_dialog_liga).text = jogo.liga ?: ""
        view.findViewById<TextView>(R.id.tv_dialog_casa).text = jogo.timeCasa ?: ""
        view.findViewById<TextView>(R.id.tv_dialog_fora).text = jogo.timeFora ?: ""
        view.findViewById<TextView>(R.id.tv_dialog_canal).text = "Onde passa: ${jogo.canal?.ifBlank { "Canal não informado" } ?: "Canal não informado"}"
        loadLogo(jogo.logoCasa, view.findViewById(R.id.iv_dialog_casa))
        loadLogo(jogo.logoFora, view.findViewById(R.id.iv_dialog_fora))

        val status = resolveGameStatus(jogo)
        val matchedChannel = findChannelForGame(jogo)
        val btnWatch = view.findViewById<Button>(R.id.btn_dialog_watch)
        val btnSchedule = view.findViewById<Button>(R.id.btn_dialog_schedule)
        val tvStatus = view.findViewById<TextView>(R.id.tv_dialog_status)

        // Priority is: ended, then more than 60 minutes away, then no channel. An unparsed start
        // lands in the second case and shows "um tempo indefinido".
        tvStatus.text = when {
            status.isEnded -> "Evento encerrado."
            status.minutesUntilStart > 60L -> "Faltam ${formatMinutes(status.minutesUntilStart)} para começar."
            matchedChannel == null -> "Canal não encontrado na sua lista."
            else -> "Disponível para assistir agora."
        }

        // Watching requires a matched channel and a start at most 60 minutes away or already past,
        // but less than two hours past.
        btnWatch.isEnabled = !status.isEnded && status.minutesUntilStart <= 60L && matchedChannel != null
        btnWatch.alpha = if (btnWatch.isEnabled) 1f else 0.45f
        btnWatch.setOnClickListener {
            if (matchedChannel != null) {
                dialog.dismiss()
                openChannelInMain(matchedChannel)
            }
        }

        // A missing start becomes 0, which fails the future check and disables scheduling; the
        // click handler checks again.
        val startMillis = parseGameStartMillis(jogo) ?: 0L
        btnSchedule.isEnabled = matchedChannel != null && startMillis > System.currentTimeMillis()
        btnSchedule.alpha = if (btnSchedule.isEnabled) 1f else 0.45f
        btnSchedule.setOnClickListener {
            if (matchedChannel != null && startMillis > 0L) {
                addFootballSchedule(jogo, matchedChannel, startMillis)
                dialog.dismiss()
            }
        }

        view.findViewById<Button>(R.id.btn_dialog_close).setOnClickListener { dialog.dismiss() }
        // Window setup and initial focus run in the show listener, once the dialog window exists.
        // Focus goes to the first enabled action, falling back to close.
        dialog.setOnShowListener {
            ImmersiveUiHelper.applyDialog(dialog)
            dialog.window?.let { window ->
                window.setBackgroundDrawableResource(android.R.color.transparent)
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                window.setGravity(Gravity.CENTER)
            }
            when {
                btnWatch.isEnabled -> btnWatch.requestFocus()
                btnSchedule.isEnabled -> btnSchedule.requestFocus()
                else -> view.findViewById<Button>(R.id.btn_dialog_close).requestFocus()
            }
        }
        dialog.show()
    }

    /**
     * The title joins non-blank team names as "home x away", else uses the league, else "Futebol".
     * startTimestamp is stored in seconds while the alarm uses milliseconds, and endTime is left
     * empty.
     */
    private fun addFootballSchedule(jogo: Jogo, channel: LiveStream, startMillis: Long) {
        val title = listOf(jogo.timeCasa.orEmpty(), jogo.timeFora.orEmpty())
            .filter { it.isNotBlank() }
            .joinToString(" x ")
            .ifBlank { jogo.liga ?: "Futebol" }

        val program = ScheduledProgram(
            channelId = channel.streamId,
            channelName = channel.name,
            channelLogo = channel.streamIcon ?: jogo.logoCanal,
            programTitle = title,
            startTime = jogo.hora.orEmpty(),
            endTime = "",
            startTimestamp = startMillis / 1000L,
            channelCategoryId = channel.categoryId,
            scheduleType = "football"
        )
        ScheduleManager.add(this, program)
        scheduleFootballAlarm(channel, title, startMillis)
        Toast.makeText(this, "Jogo agendado: $title", Toast.LENGTH_SHORT).show()
    }

    /**
     * The request code hashes the stream id and start time. Scheduling the same game on the same
     * channel again reuses the PendingIntent through FLAG_UPDATE_CURRENT and replaces the alarm
     * instead of adding another. Failures from AlarmManager are swallowed, so the schedule entry
     * and the toast still happen.
     */
    private fun scheduleFootballAlarm(channel: LiveStream, title: String, startMillis: Long) {
        val am = getSystemService(ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(this, FootballScheduleReceiver::class.java).apply {
            putExtra(MainActivity.EXTRA_OPEN_CHANNEL_ID, channel.streamId)
            putExtra(MainActivity.EXTRA_OPEN_CATEGORY_ID, channel.categoryId ?: "0")
            putExtra("STARTUP_LABEL", title)
        }
        val requestCode = ("football_${channel.streamId}_$startMillis").hashCode()
        val pi = PendingIntent.getBroadcast(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        try {
            // set is not an exact alarm on current Android versions, so delivery may come somewhat
            // after kickoff.
            am.set(AlarmManager.RTC_WAKEUP, startMillis, pi)
        } catch (_: Throwable) {
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task instead of stacking a
     * new one, and this screen then finishes.
     */
    private fun openChannelInMain(channel: LiveStream) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_OPEN_CHANNEL_ID, channel.streamId)
            // A missing category id is sent as "0", the same default the alarm intent uses.
            putExtra(MainActivity.EXTRA_OPEN_CATEGORY_ID, channel.categoryId ?: "0")
        }
        startActivity(intent)
        finish()
    }

    /**
     * Inner so rows can call the activity's loadLogo, formatData and showGameDialog.
     */
    inner class JogosAdapter : ListAdapter<Jogo, JogosAdapter.VH>(JogoDiff) {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvLiga: TextView = v.findViewById(R.id.tv_jogo_liga)
            val tvData: TextView = v.findViewById(R.id.tv_jogo_data)
            val tvHora: TextView = v.findViewById(R.id.tv_jogo_hora)
            val ivCasa: ImageView = v.findViewById(R.id.iv_logo_casa)
            val tvCasa: TextView = v.findViewById(R.id.tv_time_casa)
            val tvVs: TextView = v.findViewById(R.id.tv_vs)
            val ivFora: ImageView = v.findViewById(R.id.iv_logo_fora)
            val tvFora: TextView = v.findViewById(R.id.tv_time_fora)
            val tvCanal: TextView = v.findViewById(R.id.tv_jogo_canal)
            val ivCanal: ImageView = v.findViewById(R.id.iv_logo_canal)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_jogo, parent, false))

        /**
         * Every field is written on each bind, because recycled rows keep the previous game's
         * values otherwise.
         */
        override fun onBindViewHolder(h: VH, position: Int) {
            val j = getItem(position)
            h.tvLiga.text = j.liga ?: ""
            h.tvHora.text = j.hora ?: ""
            h.tvData.text = formatData(j.data)
            h.tvCasa.text = j.timeCasa ?: ""
            h.tvFora.text = j.timeFora ?: ""
            h.tvCanal.text = j.canal ?: ""

            loadLogo(j.logoCasa, h.ivCasa)
            loadLogo(j.logoFora, h.ivFora)

            val logoCanal = j.logoCanal
            // Without a channel logo the view is hidden, and its tag and image are reset so a
            // later row with a logo reloads it.
            if (!logoCanal.isNullOrEmpty()) {
                h.ivCanal.visibility = View.VISIBLE
                loadLogo(logoCanal, h.ivCanal)
            } else {
                h.ivCanal.visibility = View.GONE
                if (h.ivCanal.tag != null) {
                    h.ivCanal.tag = null
                    h.ivCanal.setImageDrawable(null)
                }
            }

            // The listener captures this bind's game, so a recycled row opens the game it
            // currently shows.
            h.itemView.setOnClickListener { showGameDialog(j) }
        }
    }

    // ── Adapter Tabela ────────────────────────────────────────────────────────
    private object TabelaDiff : DiffUtil.ItemCallback<ClassificacaoItem>() {
        /**
         * Table rows are keyed by team name, so a team moving position is diffed as a move with
         * changed contents.
         */
        override fun areItemsTheSame(o: ClassificacaoItem, n: ClassificacaoItem) = o.time == n.time
        override fun areContentsTheSame(o: ClassificacaoItem, n: ClassificacaoItem) = o == n
    }

    inner class TabelaAdapter : ListAdapter<ClassificacaoItem, TabelaAdapter.VH>(TabelaDiff) {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val posicao: TextView = v.findViewById(R.id.tv_posicao)
            val escudo: ImageView = v.findViewById(R.id.iv_escudo)
            val time: TextView = v.findViewById(R.id.tv_time)
            val jogos: TextView = v.findViewById(R.id.tv_j)
            val saldo: TextView = v.findViewById(R.id.tv_sg)
            val pontos: TextView = v.findViewById(R.id.tv_pts)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_brasileirao_row, parent, false))

        /**
         * Missing fields show "-". The team name's selected state follows row focus, and it is set
         * from current focus at bind time because a recycled row may carry the old state.
         */
        override fun onBindViewHolder(h: VH, position: Int) {
            val item = getItem(position)
            h.posicao.text = item.posicao ?: "-"
            h.time.text = item.time ?: "-"
            h.jogos.text = "J ${item.jogos ?: "-"}"
            h.saldo.text = "SG ${item.saldo ?: "-"}"
            h.pontos.text = item.pontos ?: "-"
            h.time.isSelected = h.itemView.hasFocus()
            h.itemView.setOnFocusChangeListener { _, f -> h.time.isSelected = f }
            loadLogo(item.escudo, h.escudo)
        }
    }


    /**
     * Wires the top bar: messages, profile and settings.
     */
    private fun setupTopBarActions() {
        findViewById<View>(R.id.btn_messages).setOnClickListener { showGlobalMessage() }
        findViewById<View>(R.id.iv_profile).setOnClickListener { showProfileDialog() }
        findViewById<View>(R.id.iv_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    /**
     * Computed once in onCreate; the badge shows for an active notice or a non-blank plain
     * message.
     */
    private fun checkNotifications() {
        val hasNewMessage = (DataHolder.globalNotice?.isActive == true) || !DataHolder.globalMessage.isNullOrBlank()
        notificationBadge.visibility = if (hasNewMessage) View.VISIBLE else View.GONE
    }

    /**
     * An active global notice takes priority over the plain message. The badge is hidden on every
     * path, including when there is nothing to show.
     */
    private fun showGlobalMessage() {
        val notice = DataHolder.globalNotice
        if (notice != null && notice.isActive) {
            GlobalNoticeHelper.showIfActive(this, true)
            notificationBadge.visibility = View.GONE
            return
        }

        val message = DataHolder.globalMessage
        if (message.isNullOrBlank()) {
            Toast.makeText(this, "Nenhuma mensagem nova", Toast.LENGTH_SHORT).show()
            notificationBadge.visibility = View.GONE
            return
        }

        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            .setView(dialogView)
            .create()

        val cleanMessage = message.trim()
        val tvMessage = dialogView.findViewById<TextView>(R.id.tv_dialog_message)
        tvMessage.text = try {
            // HTML is parsed only when both angle brackets appear, so "<b>Hi</b>" renders bold
            // while "a < b" stays plain. A parse failure falls back to the trimmed text.
            if (cleanMessage.contains("<") && cleanMessage.contains(">")) {
                Html.fromHtml(cleanMessage, Html.FROM_HTML_MODE_LEGACY)
            } else cleanMessage
        } catch (_: Exception) { cleanMessage }

        dialogView.findViewById<Button>(R.id.btn_dialog_close).also { btn ->
            btn.setOnClickListener { dialog.dismiss() }
            // show comes before applyDialog and requestFocus, because the dialog's window and
            // views are only attached after show.
            dialog.show()
            ImmersiveUiHelper.applyDialog(dialog)
            btn.requestFocus()
        }
        notificationBadge.visibility = View.GONE
    }

    /**
     * Shows the stored user name, with empty as the default, and the device address from
     * MainActivity. Focus starts on logout.
     */
    private fun showProfileDialog() {
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_profile_dialog, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
            .setView(dialogView)
            .create()

        dialogView.findViewById<TextView>(R.id.tv_profile_user).text = prefs.getString("USER", "") ?: ""
        dialogView.findViewById<TextView>(R.id.tv_profile_mac).text = MainActivity.getMacAddress(this)

        dialogView.findViewById<Button>(R.id.btn_logout).setOnClickListener {
            dialog.dismiss()
            logout()
        }
        dialogView.findViewById<Button>(R.id.btn_close_profile).setOnClickListener { dialog.dismiss() }
        dialog.show()
        ImmersiveUiHelper.applyDialog(dialog)
        dialogView.findViewById<Button>(R.id.btn_logout).requestFocus()
    }

    /**
     * Releases the shared player and clears session caches, DNS state, showcase data, favorites,
     * history, the XTREAM_PREFS preferences and the football memory cache. Login then starts in a
     * fresh task, so Back cannot return to this screen.
     */
    private fun logout() {
        SharedPlayerManager.release()
        UnitVApp.instance.repository.clearLocalSessionCache(this)
            UnitVApp.instance.dnsManager.clear()
            ShowcaseDatabase.get(this).clearAll()
            FavoriteManager.clearAll(this)
            HistoryManager.clearAllSessionData(this)
        getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE).edit().clear().apply()
        FutMemCache.clear()
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
