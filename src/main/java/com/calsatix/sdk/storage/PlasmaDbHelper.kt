/*
 * Keeps three key-value tables of identical shape (a unique text key and a text value) in a
 * private SQLite database, with generic helpers that take the table name as a parameter. onCreate
 * builds the tables and onUpgrade drops and rebuilds them, so every stored row is lost whenever
 * the version rises. Each helper fetches the readable or writable database itself, and because the
 * key is the primary key, each table holds at most one value per key.
 */
package com.calsatix.sdk.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class PlasmaDbHelper(context: Context) : SQLiteOpenHelper(
    context, DATABASE_NAME, null, DATABASE_VERSION
) {

    companion object {
        private const val DATABASE_NAME = "plasma_sdk.db"
        /**
         * Raising this number runs onUpgrade on the next open, which wipes all three tables.
         */
        private const val DATABASE_VERSION = 1

        /**
         * The helpers pass the table argument straight to SQLite, so callers should use one of
         * these three names.
         */
        const val TABLE_DEVICE_INFO = "device_info"
        const val TABLE_TAGS = "tags"
        const val TABLE_PROPERTIES = "properties"

        // Common columns
        const val COL_KEY = "key"
        const val COL_VALUE = "value"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // device_info: key-value store for things like device_token
        db.execSQL("CREATE TABLE $TABLE_DEVICE_INFO ($COL_KEY TEXT PRIMARY KEY, $COL_VALUE TEXT)")

        // tags: key-value store
        db.execSQL("CREATE TABLE $TABLE_TAGS ($COL_KEY TEXT PRIMARY KEY, $COL_VALUE TEXT)")

        // properties: key-value store
        db.execSQL("CREATE TABLE $TABLE_PROPERTIES ($COL_KEY TEXT PRIMARY KEY, $COL_VALUE TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Simple drop-and-recreate strategy.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_DEVICE_INFO")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_TAGS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_PROPERTIES")
        onCreate(db)
    }

    // -------------------------------------------------------------------------
    // Generic helpers
    // -------------------------------------------------------------------------

    fun put(table: String, key: String, value: String) {
        val cv = ContentValues().apply {
            put(COL_KEY, key)
            put(COL_VALUE, value)
        }
        // CONFLICT_REPLACE turns this into an upsert: put(tags, "a", "1") followed by put(tags,
        // "a", "2") leaves a single row holding "2".
        writableDatabase.insertWithOnConflict(
            table, null, cv, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun get(table: String, key: String): String? {
        val cursor = readableDatabase.query(
            table,
            arrayOf(COL_VALUE),
            "$COL_KEY = ?",
            arrayOf(key),
            null, null, null
        )
        // use closes the cursor even if reading throws; the primary key means at most one row can
        // match, and a missing key yields null.
        return cursor.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    fun getAll(table: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        val cursor = readableDatabase.query(
            table,
            arrayOf(COL_KEY, COL_VALUE),
            null, null, null, null, null
        )
        cursor.use {
            while (it.moveToNext()) {
                // Keys are unique per table, so no entry overwrites another; with no ORDER BY, the
                // map's order is whatever order the cursor returns.
                map[it.getString(0)] = it.getString(1)
            }
        }
        return map
    }

    fun remove(table: String, key: String) {
        writableDatabase.delete(
            table,
            "$COL_KEY = ?",
            arrayOf(key)
        )
    }

    fun clearTable(table: String) {
        // A null where-clause deletes every row but keeps the table.
        writableDatabase.delete(table, null, null)
    }

    fun clearAllTables() {
        val db = writableDatabase
        db.delete(TABLE_DEVICE_INFO, null, null)
        db.delete(TABLE_TAGS, null, null)
        db.delete(TABLE_PROPERTIES, null, null)
    }

    fun replaceAll(table: String, entries: Map<String, String>) {
        // The delete and inserts run as one unit; if an insert throws, the transaction ends
        // without being marked successful, so it rolls back and the old rows survive. An empty map
        // simply empties the table.
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete(table, null, null)
            for ((k, v) in entries) {
                val cv = ContentValues().apply {
                    put(COL_KEY, k)
                    put(COL_VALUE, v)
                }
                writableDatabase.insertWithOnConflict(
                    table, null, cv, SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            // This runs in finally so the transaction always closes; it commits only if
            // setTransactionSuccessful was reached.
            writableDatabase.endTransaction()
        }
    }
}
