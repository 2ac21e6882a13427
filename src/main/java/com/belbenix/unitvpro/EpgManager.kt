package com.belbenix.unitvpro

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * EpgManager — Gerencia EPG (Electronic Program Guide) dos canais ao vivo.
 *
 * Características:
 * - Fila com MAX_ACTIVE chamadas simultâneas (padrão: 4)
 * - Cache em memória com TTL de 10 minutos
 * - Callbacks de rede entregues na thread principal
 * - Não duplica requisições para canais cujo EPG já está sendo buscado
 */
object EpgManager {

    private const val TAG = "EpgManager"
    private const val MAX_ACTIVE = 4
    private const val EPG_CACHE_TTL_MS = 10 * 60 * 1000L  // 10 minutos

    data class EpgEntry(
        val currentProgram: String?,
        val nextProgram: String?,
        val currentStart: String?,
        val currentEnd: String?,
        val startTimestamp: Long,       // unix seconds
        val stopTimestamp: Long,        // unix seconds
        val fetchedAt: Long = System.currentTimeMillis()
    )

    // Cache indexado por stream_id
    private val cache = ConcurrentHashMap<Int, EpgEntry>()

    // Fila pendente & contagem de ativos
    private data class EpgRequest(
        val channel: LiveStream,
        val dns: String,
        val user: String,
        val pass: String,
        val onResult: (EpgEntry?) -> Unit
    )
    private val queue = LinkedBlockingQueue<EpgRequest>()
    private val activeCount = AtomicInteger(0)

    // Canais com busca de EPG em andamento (para não duplicar requisições)
    private val inFlight = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Bound to the main looper so every network result reaches callers on the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Fila de callbacks por stream_id (caso o EPG seja solicitado múltiplas vezes)
    private val pendingCallbacks = ConcurrentHashMap<Int, MutableList<(EpgEntry?) -> Unit>>()

    /** Retorna entrada em cache se ainda não expirou (TTL 10 min) — nunca dispara rede. */
    fun getCachedEpg(streamId: Int): EpgEntry? {
        val entry = cache[streamId] ?: return null
        /**
         * An expired entry is removed on read, so the cache shrinks only when entries are looked
         * up or cleared.
         */
        return if (System.currentTimeMillis() - entry.fetchedAt < EPG_CACHE_TTL_MS) entry else {
            cache.remove(streamId)
            null
        }
    }

    /**
     * Entrada principal. Pode ser chamada na thread principal.
     * Com cache válido, [onResult] é invocado imediatamente na thread chamadora;
     * caso contrário, é invocado na thread principal.
     */
    fun fetchEpgAsync(
        channel: LiveStream,
        dns: String,
        user: String,
        pass: String,
        onResult: (EpgEntry?) -> Unit
    ) {
        // Retorna cache imediatamente se disponível
        getCachedEpg(channel.streamId)?.let {
            // A cache hit runs the callback synchronously on the caller's thread, not through
            // uiHandler.
            onResult(it)
            return
        }

        // Se já está em voo, agenda o callback sem duplicar request
        if (inFlight.contains(channel.streamId)) {
            // The callback is attached to the running request and no new request is queued.
            pendingCallbacks.getOrPut(channel.streamId) { mutableListOf() }
                .add(onResult)
            return
        }

        queue.offer(EpgRequest(channel, dns, user, pass, onResult))
        drainQueue()
    }

    // ─── Drain loop ─────────────────────────────────────────────────────────

    private fun drainQueue() {
        // Consome enquanto houver slots
        while (activeCount.get() < MAX_ACTIVE) {
            val req = queue.poll() ?: break
            // A second request for a channel already in flight waits for that request's result.
            if (inFlight.contains(req.channel.streamId)) {
                pendingCallbacks.getOrPut(req.channel.streamId) { mutableListOf() }.add(req.onResult)
                continue
            }

            // Verifica cache antes de ir à rede
            val cached = getCachedEpg(req.channel.streamId)
            if (cached != null) {
                // Cached results found while draining are posted, so this path always answers on
                // the main thread.
                uiHandler.post { req.onResult(cached) }
                continue
            }

            // Registra o callback pendente para o caminho do dispatch
            pendingCallbacks.getOrPut(req.channel.streamId) { mutableListOf() }
                .add(req.onResult)

            // The callback must be registered before dispatch, because dispatch's failure paths
            // remove and invoke this list.
            dispatch(req)
        }
    }

    private fun dispatch(req: EpgRequest) {
        inFlight.add(req.channel.streamId)
        activeCount.incrementAndGet()

        try {
            // Exceptions thrown while building or enqueuing the call land in the catch below,
            // which releases the slot just taken.
            val api = UnitVApp.instance.networkManager.getXtreamApi(req.dns)
            api.getShortEpg(req.user, req.pass, streamId = req.channel.streamId)
                .enqueue(object : retrofit2.Callback<ShortEpgResponse> {
                    override fun onResponse(
                        call: retrofit2.Call<ShortEpgResponse>,
                        response: retrofit2.Response<ShortEpgResponse>
                    ) {
                        // The slot and the in-flight mark are released before drainQueue runs
                        // below, so the loop can use this slot again and later requests for this
                        // channel are queued rather than attached as waiters.
                        inFlight.remove(req.channel.streamId)
                        activeCount.decrementAndGet()

                        // Removing the list hands over every waiter, including callbacks added
                        // while the request was in flight, so each one is invoked exactly once
                        // here.
                        val callbacks = pendingCallbacks.remove(req.channel.streamId) ?: emptyList()

                        if (response.isSuccessful) {
                            val body = response.body()
                            val listings = body?.epgListings
                            val entry = buildEntry(listings)
                            if (entry != null) cache[req.channel.streamId] = entry
                            // A null entry from buildEntry is not cached but is still delivered,
                            // so waiters get null and the next fetch goes back to the network.
                            uiHandler.post { callbacks.forEach { it(entry) } }
                        } else {
                            uiHandler.post { callbacks.forEach { it(null) } }
                        }

                        // Continua drenando a fila
                        drainQueue()
                    }

                    override fun onFailure(
                        call: retrofit2.Call<ShortEpgResponse>,
                        t: Throwable
                    ) {
                        Log.w(TAG, "EPG falhou [${req.channel.streamId}]: ${t.message}")
                        val callbacks = pendingCallbacks.remove(req.channel.streamId) ?: emptyList()
                        uiHandler.post { callbacks.forEach { it(null) } }
                        inFlight.remove(req.channel.streamId)
                        activeCount.decrementAndGet()
                        drainQueue()
                    }
                })
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao criar chamada EPG: ${e.message}")
            val callbacks = pendingCallbacks.remove(req.channel.streamId) ?: emptyList()
            uiHandler.post { callbacks.forEach { it(null) } }
            inFlight.remove(req.channel.streamId)
            activeCount.decrementAndGet()
            drainQueue()
        }
    }

    // ─── Builders ───────────────────────────────────────────────────────────

    private fun buildEntry(listings: List<EpgListing>?): EpgEntry? {
        // Null or empty listings yield no entry.
        if (listings.isNullOrEmpty()) return null
        val now = System.currentTimeMillis() / 1000L
        // encontra programa actual; senão, o de início mais próximo de agora
        val current = listings.firstOrNull {
            val s = it.startTimestamp ?: 0L
            val e = it.stopTimestamp ?: Long.MAX_VALUE
            s <= now && now <= e
        } ?: listings.minByOrNull { Math.abs((it.startTimestamp ?: 0L) - now) }

        // próximo programa (depois do actual)
        val next = if (current != null)
            // Takes the first later-starting listing in list order, not the nearest one, so this
            // relies on the order the server returns. Identity comparison keeps the current item
            // itself out.
            listings.firstOrNull { it !== current && (it.startTimestamp ?: 0L) > (current.startTimestamp ?: 0L) }
        else null

        return EpgEntry(
            currentProgram = decodeTitle(current?.title),
            nextProgram = decodeTitle(next?.title),
            currentStart = current?.startTimestamp?.let { formatTs(it) },
            currentEnd = current?.stopTimestamp?.let { formatTs(it) },
            startTimestamp = current?.startTimestamp ?: 0L,
            stopTimestamp = current?.stopTimestamp ?: 0L
        )
    }

    private fun decodeTitle(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return try {
            // Titles are Base64-decoded. If decoding throws, the raw trimmed text is used instead,
            // and a blank result becomes null in both paths.
            val bytes = Base64.decode(raw, Base64.DEFAULT)
            String(bytes, Charsets.UTF_8).trim().ifBlank { null }
        } catch (_: Exception) {
            raw.trim().ifBlank { null }
        }
    }

    private fun formatTs(ts: Long): String = try {
        // Timestamps are unix seconds, so they are scaled to the milliseconds Date expects.
        timeFmt.format(Date(ts * 1000L))
    } catch (_: Exception) { "" }

    /** Progresso do programa atual: 0.0 → 1.0 */
    fun getProgramProgress(entry: EpgEntry): Float {
        val now = System.currentTimeMillis() / 1000L
        val dur = entry.stopTimestamp - entry.startTimestamp
        // With no current program both timestamps are 0, giving zero duration and a progress of 0.
        if (dur <= 0L) return 0f
        // For example, start 1000, stop 2000 and now 1500 give 0.5. Times before start or after
        // stop are clamped to 0 or 1.
        return ((now - entry.startTimestamp).toFloat() / dur).coerceIn(0f, 1f)
    }

    fun clearCache() {
        cache.clear()
        queue.clear()
        pendingCallbacks.clear()
    }
}
