/*
 * Buffers telemetry events in SQLite and schedules their upload. AppMonitor is a process-wide
 * singleton that implements PlasmaEventLogger, so SDK events land in the same EventStore as the
 * app's own. Every addEvent inserts a row first. Only when initialize has built a DataFlusher does
 * addEvent also enqueue a one-time DataFlusherWorker carrying the flusher's endpoint, key and user
 * id. EventStore numbers rows with AUTOINCREMENT ids, which lets DataFlusher delete exactly the
 * rows it read.
 */
package com.taldenix.appmonitor

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.calsatix.sdk.PlasmaEventLogger
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's telemetry: keeps events in the app's database until [dataFlusher] sends them. Once
 * [initialize] has said where they go, each added event enqueues a [DataFlusherWorker].
 */
class AppMonitor private constructor(context: Context) : PlasmaEventLogger {

    private val appContext = context.applicationContext
    private val store = EventStore(appContext)

    /**
     * Volatile so that a flusher set by initialize on one thread is seen by addEvent on another.
     */
    @Volatile
    var dataFlusher: DataFlusher? = null
        private set

    /** Events go to [endpoint] with [apiKey] and [userId]; an endpoint that is no http(s) URL leaves no flusher. */
    fun initialize(endpoint: String, apiKey: String, userId: String) {
        dataFlusher = endpoint.toHttpUrlOrNull()?.let { DataFlusher(store, it, apiKey, userId) }
    }

    override fun addEvent(category: String, action: String, params: Map<String, Any?>) {
        // The row is written even when there is no flusher, so events added before initialize go
        // out with a later flush.
        store.add(category, action, JSONObject(params).toString(), System.currentTimeMillis())
        val flusher = dataFlusher ?: return
        val input = Data.Builder()
            .putString("endpoint", flusher.endpoint.toString())
            .putString("apiKey", flusher.apiKey)
            .putString("userId", flusher.userId)
            .build()
        // Every added event enqueues its own one-time work request.
        WorkManager.getInstance(appContext)
            .enqueue(OneTimeWorkRequest.Builder(DataFlusherWorker::class.java).setInputData(input).build())
    }

    companion object {
        @Volatile
        private var instance: AppMonitor? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * this never returns null. Only the first caller's context is used.
         */
        @JvmStatic
        fun getInstance(context: Context): AppMonitor? =
            instance ?: synchronized(this) { instance ?: AppMonitor(context).also { instance = it } }

        /**
         * False before getInstance has run, and false after initialize with an invalid endpoint.
         */
        @JvmStatic
        fun isInitialized(): Boolean = instance?.dataFlusher != null
    }
}

/** The kept events, one row each in the order they were added. */
internal class EventStore(context: Context) : SQLiteOpenHelper(context, "app_monitor.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT NOT NULL, " +
                "name TEXT NOT NULL, metadata TEXT NOT NULL, time INTEGER NOT NULL)"
        )
    }

    /**
     * Version 1 is the only schema, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun add(category: String, name: String, metadata: String, time: Long) {
        writableDatabase.insert("events", null, ContentValues().apply {
            put("category", category)
            put("name", name)
            put("metadata", metadata)
            put("time", time)
        })
    }

    /** The kept events as JSON objects, and the id of the last one (0 when none). */
    fun all(): Pair<Long, JSONArray> {
        val events = JSONArray()
        var lastId = 0L
        // Rows are ordered by id, so lastId ends as the largest id read. Columns are read by index
        // in CREATE TABLE order: id, category, name, metadata, time.
        readableDatabase.query("events", null, null, null, null, null, "id").use { c ->
            while (c.moveToNext()) {
                lastId = c.getLong(0)
                // metadata is parsed back into an object so it nests in the JSON instead of
                // appearing as an escaped string.
                events.put(JSONObject()
                    .put("category", c.getString(1))
                    .put("name", c.getString(2))
                    .put("metadata", JSONObject(c.getString(3)))
                    .put("timestamp", c.getLong(4)))
            }
        }
        return lastId to events
    }

    fun deleteUpTo(id: Long) {
        // Deletes everything up to an id ceiling, so newer rows survive. Example: all() read ids
        // 1–5 and event 6 arrives during the POST; deleteUpTo(5) leaves row 6.
        writableDatabase.delete("events", "id <= ?", arrayOf(id.toString()))
    }
}
