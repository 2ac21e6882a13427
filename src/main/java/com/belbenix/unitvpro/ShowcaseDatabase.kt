/*
 * Keeps the showcase cards of each tab in a local SQLite table so they persist between sessions.
 * Callers share one helper through get(), and all rows live in one table keyed by tab name and
 * position. saveTab replaces a tab's rows in one transaction, and loadTab reads them back in the
 * saved order. hasTab checks whether a tab has rows without reading them, and clearAll empties
 * every tab. Every database error is logged or ignored rather than thrown, so callers get an empty
 * list or false instead.
 */
package com.belbenix.unitvpro

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * Banco SQLite local para armazenar os cards da vitrine, por aba,
 * entre sessões.
 */
class ShowcaseDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    /**
     * Holds the schema names and the single shared helper instance.
     */
    companion object {
        private const val DB_NAME    = "showcase_cards.db"
        /**
         * Any version change runs onUpgrade, which drops every cached card.
         */
        private const val DB_VERSION = 3

        private const val TABLE      = "showcase_cards"
        private const val COL_ID     = "id"
        private const val COL_TAB    = "tab"
        private const val COL_POS    = "position"
        private const val COL_ITEM_ID   = "item_id"
        private const val COL_NAME   = "name"
        private const val COL_COVER  = "cover_url"
        private const val COL_EXTRA1 = "extra1"
        private const val COL_EXTRA2 = "extra2"
        private const val COL_ITEM_TYPE = "item_type"

        private const val TAG = "ShowcaseDB"

        /**
         * Volatile makes an instance assigned on one thread visible to the unlocked check in get()
         * on other threads.
         */
        @Volatile private var INSTANCE: ShowcaseDatabase? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two racing
         * callers from each building a helper.
         */
        fun get(context: Context): ShowcaseDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ShowcaseDatabase(context).also { INSTANCE = it }
            }
        }
    }

    // ── Modelo persistido ────────────────────────────────────────────────────

    data class ShowcaseCard(
        val itemId:   Int,
        val name:     String,
        val coverUrl: String?,
        val extra1:   String?,
        val extra2:   String?,
        val itemType: String
    )

    // ── DDL ──────────────────────────────────────────────────────────────────

    override fun onCreate(db: SQLiteDatabase) {
        /**
         * item_id defaults to 0 and item_type to 'series' for rows inserted without those values.
         */
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE (
                $COL_ID     INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_TAB    TEXT NOT NULL,
                $COL_POS    INTEGER NOT NULL,
                $COL_ITEM_ID   INTEGER NOT NULL DEFAULT 0,
                $COL_NAME   TEXT,
                $COL_COVER  TEXT,
                $COL_EXTRA1 TEXT,
                $COL_EXTRA2 TEXT,
                $COL_ITEM_TYPE TEXT DEFAULT 'series'
            )
        """.trimIndent())
        /**
         * The composite index serves loadTab's query, which filters on tab and orders by position.
         */
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tab_pos ON $TABLE ($COL_TAB, $COL_POS)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The table is rebuilt rather than migrated, so upgrading from any older version starts
        // with an empty cache.
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    // ── Salvar (substitui a aba inteira) ─────────────────────────────────────

    fun saveTab(tab: String, cards: List<ShowcaseCard>) {
        // Failures are only logged, so a caller cannot tell whether the save took effect.
        try {
            val db = writableDatabase
            // Inside one transaction, an exception before setTransactionSuccessful rolls back the
            // delete as well, so the tab keeps its previous rows.
            db.beginTransaction()
            try {
                db.delete(TABLE, "$COL_TAB = ?", arrayOf(tab))
                // The list index becomes the stored position, so cards [A, B] are saved at
                // positions 0 and 1 and read back in that order.
                cards.forEachIndexed { pos, card ->
                    val cv = ContentValues().apply {
                        put(COL_TAB,    tab)
                        put(COL_POS,    pos)
                        put(COL_ITEM_ID, card.itemId)
                        put(COL_NAME,   card.name)
                        put(COL_COVER,  card.coverUrl)
                        put(COL_EXTRA1, card.extra1)
                        put(COL_EXTRA2, card.extra2)
                        put(COL_ITEM_TYPE, card.itemType)
                    }
                    db.insert(TABLE, null, cv)
                }
                db.setTransactionSuccessful()
                Log.d(TAG, "Tab '$tab' salva: ${cards.size} cards")
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            Log.e(TAG, "saveTab($tab): ${e.message}")
        }
    }

    // ── Carregar ─────────────────────────────────────────────────────────────

    fun loadTab(tab: String): List<ShowcaseCard> {
        // Rows are added as they are read, so an exception part way through returns only the cards
        // read so far.
        val result = mutableListOf<ShowcaseCard>()
        try {
            val db = readableDatabase
            // The cursor column indices read below (0 to 5) follow the order of this projection.
            val c = db.query(
                TABLE,
                arrayOf(COL_ITEM_ID, COL_NAME, COL_COVER, COL_EXTRA1, COL_EXTRA2, COL_ITEM_TYPE),
                "$COL_TAB = ?", arrayOf(tab),
                null, null, COL_POS
            )
            // A null name becomes an empty string and a null type becomes "series", matching the
            // column default.
            c.use { while (it.moveToNext()) result.add(
                ShowcaseCard(
                    itemId   = it.getInt(0),
                    name     = it.getString(1) ?: "",
                    coverUrl = it.getString(2),
                    extra1   = it.getString(3),
                    extra2   = it.getString(4),
                    itemType = it.getString(5) ?: "series"
                )
            )}
        } catch (e: Exception) {
            Log.e(TAG, "loadTab($tab): ${e.message}")
        }
        return result
    }

    /** True se a aba tem dados em cache */
    fun hasTab(tab: String): Boolean {
        return try {
            val db = readableDatabase
            // The limit of "1" means at most one id is fetched, which is enough to test whether
            // the tab has rows.
            val c  = db.query(TABLE, arrayOf(COL_ID), "$COL_TAB = ?", arrayOf(tab), null, null, null, "1")
            val has = c.moveToFirst(); c.close(); has
        } catch (_: Exception) { false }
    }

    /** Limpa TODAS as abas */
    fun clearAll() {
        // A null where clause deletes rows of every tab, and any error is silently ignored.
        try { writableDatabase.delete(TABLE, null, null) } catch (_: Exception) {}
    }
}
