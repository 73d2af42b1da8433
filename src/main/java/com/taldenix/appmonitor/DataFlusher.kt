/*
 * Uploads the whole EventStore in one request. It reads every row and the highest id, posts userId
 * and events with the X-API-Key header, and on success deletes the rows up to that id. An
 * AtomicBoolean lets only one flush run at a time and is reset in finally on every exit, including
 * exceptions.
 */
package com.taldenix.appmonitor

import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/** Sends AppMonitor's kept events to [endpoint] in one JSON POST and deletes them when it answers 2xx. */
class DataFlusher internal constructor(
    private val store: EventStore,
    val endpoint: HttpUrl,
    val apiKey: String,
    val userId: String
) {
    class FlushResult(val success: Boolean)

    private val client = OkHttpClient()
    private val flushing = AtomicBoolean(false)

    /** True while a flush runs; a flush asked for meanwhile fails at once. */
    val isFlushing: Boolean
        get() = flushing.get()

    /** Fails on a non-2xx answer or while another flush runs; throws on an I/O error. */
    fun flushAllExistingData(): FlushResult {
        // compareAndSet claims the flag atomically, so two threads can never both get past this
        // line.
        if (!flushing.compareAndSet(false, true)) return FlushResult(false)
        try {
            val (lastId, events) = store.all()
            // An empty store counts as success and makes no request.
            if (events.length() == 0) return FlushResult(true)
            val body = JSONObject().put("userId", userId).put("events", events).toString()
            val request = Request.Builder()
                .url(endpoint)
                .header("X-API-Key", apiKey)
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // use closes the response on both paths. The early return leaves the rows in place for
            // the next flush.
            client.newCall(request).execute().use { if (!it.isSuccessful) return FlushResult(false) }
            store.deleteUpTo(lastId)
            return FlushResult(true)
        } finally {
            flushing.set(false)
        }
    }
}
