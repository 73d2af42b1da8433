package com.calsatix.sdk.geofence

import android.content.Context
import com.calsatix.sdk.storage.StorageManager
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Thin OkHttp client for the geofence zone fetch and event calls. Calls run
 * synchronously on the caller's thread, so callers must use a background thread.
 * Construct via [GeofenceApi.fromPersisted].
 *
 * Both calls send `x-api-key` and `x-person-id`.
 */
class GeofenceApi(
    private val baseUrl: String,
    private val apiKey: String,
    private val personId: String
) {

    private fun request(url: String) = Request.Builder()
        .url(url)
        .header("x-api-key", apiKey)
        .header("x-person-id", personId)

    /**
     * Fetch the active geofence zones for this person. Pass a previous [etag] to
     * make the read a conditional request; a `304` returns [GeofenceFetchResult]
     * with a null [GeofenceFetchResult.response].
     * @throws IOException on network failure, a non-2xx status or an unparseable body.
     */
    fun fetchZones(lat: Double?, lon: Double?, etag: String?): GeofenceFetchResult {
        // Coordinates are sent only as a pair; with either missing, the fetch carries no query at
        // all.
        val query = if (lat != null && lon != null) "?lat=${enc(lat)}&lon=${enc(lon)}" else ""
        val req = request("$baseUrl/api/sdk/geofence/zones$query").get()
        // A null or empty etag sends no header, so the first fetch is always unconditional.
        if (!etag.isNullOrEmpty()) req.header("If-None-Match", etag)
        client.newCall(req.build()).execute().use { resp ->
            val newEtag = resp.header("ETag") ?: etag
            // Checked before isSuccessful because 304 is not 2xx and would otherwise throw.
            if (resp.code == 304) return GeofenceFetchResult(null, newEtag)
            if (!resp.isSuccessful) throw IOException("geofence zones: HTTP ${resp.code}")
            val zones = try {
                // A missing body is parsed as an empty string; any parse failure is rethrown as
                // IOException so callers catch one type.
                ZonesResponse.parse(resp.body?.string().orEmpty())
            } catch (e: Exception) {
                throw IOException("geofence zones: unreadable response", e)
            }
            return GeofenceFetchResult(zones, newEtag)
        }
    }

    /**
     * Posts an enter/exit event. 2xx → true, 4xx → false immediately (no retry).
     * Network errors and other failures are retried with linear backoff up to
     * [MAX_ATTEMPTS] times; exhausted retries → false.
     */
    fun reportEvent(geofenceId: String, action: String, lat: Double?, lon: Double?, ts: Long): Boolean {
        val body = JSONObject().apply {
            put("geofence_id", geofenceId)
            put("action", action)
            if (lat != null && lon != null) {
                put("lat", lat)
                put("lon", lon)
            }
            put("ts", ts)
        }.toString().toRequestBody(JSON)
        // 5xx and other non-4xx failures fall out of the use block and are retried like network
        // errors.
        repeat(MAX_ATTEMPTS) { attempt ->
            try {
                client.newCall(request("$baseUrl/userengage/sdk/geofence/event").post(body).build())
                    .execute().use { resp ->
                        if (resp.isSuccessful) return true
                        if (resp.code in 400..499) return false  // permanent — retrying can't help
                    }
            } catch (e: IOException) {
                // network error: retried after the backoff below
            }
            // Sleeps 1 s after attempt 0 and 2 s after attempt 1, never after the last, so at most
            // 3 s of waiting.
            if (attempt < MAX_ATTEMPTS - 1) Thread.sleep((attempt + 1) * 1_000L)
        }
        return false
    }

    companion object {
        private const val TAG = "PlasmaGeofence"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        private const val MAX_ATTEMPTS = 3

        /** One client for the process. */
        private val client: OkHttpClient by lazy {
            // Each timeout applies per attempt, so reportEvent can block well beyond its backoff
            // sleeps.
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
        }

        /** URL-encodes a coordinate for the query string. */
        private fun enc(value: Double): String {
            return URLEncoder.encode(value.toString(), "UTF-8")
        }

        /**
         * Builds a client from the last persisted state (base url via
         * [GeofenceStore]; api key + person id via [StorageManager]), or null
         * when any piece is missing.
         */
        fun fromPersisted(context: Context): GeofenceApi? {
            val storage = StorageManager(context)
            // The trailing slash is trimmed so "$baseUrl/api/..." never contains a double slash.
            val url = GeofenceStore(context).baseUrl?.trim()?.trimEnd('/')
            val key = storage.getSavedApiKey()?.trim()
            val personId = storage.userId?.trim()
            // Values that are blank after trimming count as missing.
            if (url.isNullOrEmpty() || key.isNullOrEmpty() || personId.isNullOrEmpty()) return null
            return GeofenceApi(url, key, personId)
        }
    }
}
