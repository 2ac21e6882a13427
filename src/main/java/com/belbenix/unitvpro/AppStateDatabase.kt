/*
 * Process-wide SQLite helper holding two key-value tables: account_meta for string metadata, and
 * football_cache for JSON strings stamped with their write time. get lazily creates one shared
 * instance with double-checked locking. The instance is built on the application context. Each put
 * replaces any row with the same key. Each get returns the matching value, or null when the key
 * was never written.
 */
package com.belbenix.unitvpro

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The helper takes the application context, so the shared instance does not hold on to the
 * caller's context.
 */
class AppStateDatabase private constructor(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DB_NAME,
    null,
    DB_VERSION
) {
    companion object {
        private const val DB_NAME = "app_state.db"
        private const val DB_VERSION = 1

        /**
         * Volatile, so a thread that reads a non-null instance outside the lock sees it fully
         * constructed.
         */
        @Volatile
        private var instance: AppStateDatabase? = null

        fun get(context: Context): AppStateDatabase {
            return instance ?: synchronized(this) {
                instance ?: AppStateDatabase(context).also { instance = it }
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // IF NOT EXISTS lets both statements run against a file that already has these tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS account_meta (meta_key TEXT PRIMARY KEY, meta_value TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS football_cache (cache_key TEXT PRIMARY KEY, json_value TEXT, updated_at INTEGER)")
    }

    /**
     * Version 1 has no migrations, and the upgrade hook does nothing.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun putMeta(key: String, value: String?) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("meta_key", key)
            // A null value is stored as an empty string, so a null from getMeta means the key is
            // absent, not that null was written.
            put("meta_value", value ?: "")
        }
        // CONFLICT_REPLACE on the primary key turns the insert into an upsert.
        db.insertWithOnConflict("account_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getMeta(key: String): String? {
        val c = readableDatabase.query(
            "account_meta",
            arrayOf("meta_value"),
            "meta_key=?",
            arrayOf(key),
            null,
            null,
            null,
            "1"
        )
        // use closes the cursor even when the lambda returns early.
        c.use {
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }

    fun putFootballCache(key: String, json: String?) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("cache_key", key)
            put("json_value", json ?: "")
            // Milliseconds since the epoch at write time; getFootballCache reads only json_value,
            // not this column.
            put("updated_at", System.currentTimeMillis())
        }
        db.insertWithOnConflict("football_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getFootballCache(key: String): String? {
        val c = readableDatabase.query(
            "football_cache",
            arrayOf("json_value"),
            "cache_key=?",
            arrayOf(key),
            null,
            null,
            null,
            "1"
        )
        c.use {
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }
}
