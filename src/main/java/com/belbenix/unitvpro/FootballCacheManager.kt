package com.belbenix.unitvpro

import android.content.Context
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Football data shared by FutebolActivity and the background preload: the fetch, the memory cache
 * (FutMemCache) and the local database copy. The base address is football_url_hex in data.json,
 * or BASE_URL without one.
 */
object FootballCacheManager {
    private const val BASE_URL = "https://fut.scores.example"

    private val gson = Gson()
    val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Fetches today, tomorrow and the table, and keeps each one that arrives in memory and in the
     * database; a mode that fails keeps what it had.
     */
    fun preload(context: Context) {
        for (mode in listOf("today", "tomorrow", "table")) {
            val fresh = fetchNet(context, mode) ?: continue
            saveMemory(mode, fresh)
            saveDb(context, mode, fresh)
        }
    }

    /**
     * A failed cast stores null, which clears that slot. A later getMemory for the mode then
     * misses and falls back to the DB and network.
     */
    fun saveMemory(mode: String, data: Any?) {
        when (mode) {
            "today"    -> FutMemCache.today    = data as? List<Jogo>
            "tomorrow" -> FutMemCache.tomorrow = data as? List<Jogo>
            "table"    -> FutMemCache.table    = data as? List<ClassificacaoItem>
        }
    }

    /**
     * An unchecked cast failure or a DB error is swallowed. The in-memory copy is still kept even
     * when it is never persisted.
     */
    fun saveDb(context: Context, mode: String, data: Any?) {
        try {
            val json = if (mode == "table") {
                gson.toJson(ClassificationResponse(classificacao = data as List<ClassificacaoItem>))
            } else {
                gson.toJson(FutebolResponse(jogos = data as List<Jogo>))
            }
            AppStateDatabase.get(context).putFootballCache(mode, json)
        } catch (e: Exception) {}
    }

    fun fetchNet(context: Context, mode: String): Any? {
        val base = PanelRuntimeConfig.footballUrl(context, BASE_URL)
        val url = when (mode) {
            "today"    -> "$base/jogos"
            "tomorrow" -> "$base/jogos?dia=amanha"
            "table"    -> "$base/classification"
            else       -> return null
        }
        return try {
            val req = Request.Builder().url(url).header("Accept", "application/json").build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                if (body.isBlank()) return null
                if (mode == "table") {
                    gson.fromJson(body, ClassificationResponse::class.java)?.classificacao?.takeIf { it.isNotEmpty() }
                } else {
                    gson.fromJson(body, FutebolResponse::class.java)?.jogos?.takeIf { it.isNotEmpty() }
                }
            }
        } catch (e: Exception) { null }
    }
}
