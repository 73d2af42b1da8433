/*
 * Sends the SDK's HTTP calls through one shared OkHttp client and returns parsed results through
 * callbacks. Each request carries a configured key in an x-api-key header. Every call except
 * fetchTenantId and getTranslations first resolves the stored person id through requireUserId,
 * sends it as x-person-id, and throws on the caller's thread if no id is set. Requests are
 * enqueued, so callbacks run on OkHttp's dispatcher threads rather than the caller's. Banner and
 * translation fetches send conditional headers and answer a 304 from StorageManager or
 * TranslationStorageManager, while fetchTenantId writes the tenant id back into StorageManager.
 */
package com.calsatix.sdk.network.http

import com.calsatix.sdk.config.PlasmaConfig
import com.calsatix.sdk.models.AudioMessage
import com.calsatix.sdk.models.Banner
import com.calsatix.sdk.models.InAppPopup
import com.calsatix.sdk.models.Translation
import com.calsatix.sdk.network.ApiClient
import com.calsatix.sdk.storage.StorageManager
import com.calsatix.sdk.storage.TranslationStorageManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

/**
 * Reads the person id and cached banners from storageManager, and cached translations from
 * translationStorageManager; it never writes banners or translations itself, so persisting fresh
 * results and returned validators is left to the callers.
 */
internal class OkHttpApiClient(
    private val config: PlasmaConfig,
    private val storageManager: StorageManager,
    private val translationStorageManager: TranslationStorageManager
) : ApiClient {

    /**
     * A single client instance is reused by every method, so all calls share one connection pool
     * and dispatcher.
     */
    private val client = OkHttpClient()
    /**
     * Content type for every JSON request body built below.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns null when no id is stored; a stored value of only whitespace comes back as an empty
     * string, which requireUserId treats like null.
     */
    private fun currentUserId(): String? {
        return storageManager.userId?.trim()
    }

    /**
     * Trimming keeps stray leading or trailing whitespace from the configured key out of the
     * header value.
     */
    private fun getSafeApiKey(): String {
        return config.apiKey.trim()
    }

    private fun getSafeTranslationApiKey(): String {
        return config.translationApiKey.trim()
    }

    /**
     * Runs before any request is built, so a missing id surfaces as a thrown IllegalStateException
     * from the public method, not through its callback; for example, a stored "  " trims to "" and
     * throws.
     */
    private fun requireUserId(operation: String): String {
        val id = currentUserId()
        if (id.isNullOrBlank()) {
            throw IllegalStateException("Plasma: $operation needs a person id. Call Plasma.setPersonId(...) first.")
        }
        return id
    }

    /**
     * Fire-and-forget, with no callback, so callers learn of a tenant id only by reading it later
     * from storageManager.
     */
    override fun fetchTenantId() {
        val request = Request.Builder()
            .url("${config.baseUrl}/api/ui/tenant/id")
            .addHeader("x-api-key", getSafeApiKey())
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Failures are ignored
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A non-2xx status leaves any previously saved tenant id untouched.
                    if (!it.isSuccessful) return
                    try {
                        val bodyString = it.body?.string() ?: return
                        val json = JSONObject(bodyString)
                        val id = json.optString("id", null)
                        // A missing or blank id is not saved, so an earlier tenant id survives.
                        if (!id.isNullOrBlank()) {
                            storageManager.saveTenantId(id)
                        }
                    } catch (e: Exception) {
                        // Unreadable responses are ignored
                    }
                }
            }
        })
    }

    override fun getAudioMessages(
        triggers: List<String>,
        callback: (Result<Map<String, List<AudioMessage>>>) -> Unit
    ) {
        // Checked before the request is built so no call is enqueued without a person id.
        val currentPersonId = requireUserId("getAudioMessages")

        // Trims each trigger and drops empty ones; for example [" a ", "", "b"] becomes ["a",
        // "b"].
        val normalizedTriggers = triggers.map { it.trim() }.filter { it.isNotEmpty() }
        // When no triggers remain, the URL carries no trigger parameter at all.
        val query = if (normalizedTriggers.isEmpty()) {
            ""
        } else {
            // The joined list is encoded as a single value, so the commas are escaped too; for
            // example "a,b" becomes "a%2Cb", and a space becomes "+".
            val encodedTrigger = URLEncoder.encode(normalizedTriggers.joinToString(","), "UTF-8")
            "?trigger=$encodedTrigger"
        }

        val request = Request.Builder()
            .url("${config.baseUrl}/api/v2/ui/audio-messages$query")
            .addHeader("x-api-key", getSafeApiKey())
            .addHeader("x-person-id", currentPersonId)
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        // The message embeds the Response's string form, which includes the status
                        // code and URL.
                        callback(Result.failure(IOException("Unexpected code $response")))
                        return
                    }
                    try {
                        val bodyString = it.body?.string().orEmpty()
                        // A blank body is parsed as an empty object so parseByTrigger receives {}
                        // rather than a parse exception being thrown.
                        val json = if (bodyString.isBlank()) JSONObject() else JSONObject(bodyString)
                        callback(Result.success(AudioMessage.parseByTrigger(json)))
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    /**
     * The second callback argument is the ETag the caller should keep for its next request; it is
     * null on every failure.
     */
    override fun getBanners(screen: String, eTag: String?, callback: (Result<List<Banner>>, String?) -> Unit) {
        val currentPersonId = requireUserId("getBanners")

        val url = "${config.baseUrl}/api/v2/ui/banners/v3"
        // The page and limit are fixed, so each call asks for page 0 with at most 10 items for the
        // given screen.
        val jsonBody = JSONObject().apply {
            put("limit", 10)
            put("page", 0)
            put("screen", screen)
        }.toString()
        val requestBody = jsonBody.toRequestBody(jsonMediaType)

        val requestBuilder = Request.Builder()
            .url(url)
            .addHeader("x-api-key", getSafeApiKey())
            .addHeader("x-person-id", currentPersonId)
            .post(requestBody)

        // An empty ETag is treated like null and no conditional header is sent.
        if (eTag != null && eTag.isNotEmpty()) {
            requestBuilder.addHeader("If-None-Match", eTag)
        }

        val request = requestBuilder.build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e), null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // On 304 the body is empty, so the cached list is returned and the caller's
                    // own ETag is echoed back as still current.
                    if (it.code == 304) {
                         val cachedBanners = storageManager.getBanners()
                         callback(Result.success(cachedBanners), eTag)
                         return
                    }

                    if (!it.isSuccessful) {
                        callback(Result.failure(IOException("Unexpected code $response")), null)
                        return
                    }
                    try {
                        // May be null when the server omits the header, in which case the caller
                        // receives null as the next ETag.
                        val newEtag = it.header("ETag")
                        // A missing body yields an empty list, while a body that is a JSON object
                        // rather than an array throws and is reported as a failure.
                        val bodyString = it.body?.string() ?: "[]"
                        val jsonArray = JSONArray(bodyString)
                        val banners = ArrayList<Banner>()
                        for (i in 0 until jsonArray.length()) {
                            banners.add(Banner.fromJson(jsonArray.getJSONObject(i)))
                        }
                        callback(Result.success(banners), newEtag)
                    } catch (e: Exception) {
                        callback(Result.failure(e), null)
                    }
                }
            }
        })
    }

    override fun getChannelOptIns(callback: (Result<Map<String, Boolean>>) -> Unit) {
        val currentPersonId = requireUserId("getChannelOptIns")

        val request = Request.Builder()
            .url("${config.baseUrl}/userengage/sdk/person/channel-optin")
            .addHeader("x-api-key", getSafeApiKey())
            .addHeader("x-person-id", currentPersonId)
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        // Unlike the other methods, this message carries only the numeric status.
                        callback(Result.failure(IOException("Failed to fetch channel opt-ins (HTTP ${it.code})")))
                        return
                    }
                    try {
                        // An empty body makes JSONObject("") throw, so it is reported as a failure
                        // rather than an empty map.
                        val bodyString = it.body?.string().orEmpty()
                        val json = JSONObject(bodyString)
                        // A response without a "preferences" object throws JSONException and
                        // becomes a failure.
                        val preferences = json.getJSONObject("preferences")
                        val result = mutableMapOf<String, Boolean>()
                        val keys = preferences.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // Values that are not JSON booleans are skipped without error; for
                            // example {"email":true,"sms":"yes"} yields {email=true}.
                            if (preferences.get(key) is Boolean) result[key] = preferences.getBoolean(key)
                        }
                        callback(Result.success(result))
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    override fun getInAppPopup(screen: String, callback: (Result<InAppPopup?>) -> Unit) {
        val currentPersonId = requireUserId("getInAppPopup")

        // A blank screen falls back to "Home"; for example "  " becomes "Home" and " Cart "
        // becomes "Cart".
        val safeScreen = screen.trim().ifBlank { "Home" }
        // Encoded for the query string, so "My Screen" is sent as "My+Screen".
        val encodedScreen = URLEncoder.encode(safeScreen, "UTF-8")
        val url = "${config.baseUrl}/api/sdk/in-app?screen=$encodedScreen"
        val request = Request.Builder()
            .url(url)
            .addHeader("x-api-key", getSafeApiKey())
            .addHeader("x-person-id", currentPersonId)
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A 204 means there is no popup to show; it is handled before the success
                    // check so no body is read.
                    if (it.code == 204) {
                        callback(Result.success(null))
                        return
                    }

                    if (!it.isSuccessful) {
                        callback(Result.failure(IOException("Unexpected code $response")))
                        return
                    }

                    try {
                        val bodyString = it.body?.string().orEmpty()
                        // A blank 2xx body is also treated as no popup rather than as a parse
                        // error.
                        if (bodyString.isBlank()) {
                            callback(Result.success(null))
                            return
                        }
                        val json = JSONObject(bodyString)
                        callback(Result.success(InAppPopup.fromJson(json)))
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    /**
     * Needs no person id and authenticates with the translation key; the language is inserted into
     * the path without URL encoding.
     */
    override fun getTranslations(language: String, eTag: String?, lastModified: String?, callback: (Result<Map<String, String>>, String?, String?) -> Unit) {
        val url = "${config.baseUrl}/api/ui/translation/$language"

        val requestBuilder = Request.Builder()
            .url(url)
            .addHeader("x-api-key", getSafeTranslationApiKey())
            .get()

        // Both validators are sent when present, so the server can answer 304 on either an ETag or
        // a date match.
        if (eTag != null && eTag.isNotEmpty()) {
            requestBuilder.addHeader("If-None-Match", eTag)
        }
        if (lastModified != null && lastModified.isNotEmpty()) {
            requestBuilder.addHeader("If-Modified-Since", lastModified)
        }

        client.newCall(requestBuilder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e), null, null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // On 304 the stored map for this language is returned, or an empty map if none
                    // is stored, and both request validators are passed back unchanged.
                    if (it.code == 304) {
                        val cachedTranslations = translationStorageManager.getTranslations(language)
                        callback(Result.success(cachedTranslations ?: emptyMap()), eTag, lastModified)
                        return
                    }

                    if (!it.isSuccessful) {
                        callback(Result.failure(IOException("Unexpected code $response")), null, null)
                        return
                    }
                    try {
                        val newEtag = it.header("ETag")
                        val syncMode = it.header("x-sync-mode")
                        // A missing body is read as an empty object, which yields whatever
                        // mapFromJson produces for {}.
                        val bodyString = it.body?.string() ?: "{}"
                        val json = JSONObject(bodyString)
                        var translations = Translation.mapFromJson(json)
                        val newLastModified = it.header("Last-Modified")

                        // In incremental mode the response holds only changes, so it is merged
                        // over the cache, and on duplicate keys the new value wins because the
                        // right side of + overrides; for example cached {a=1, b=2} plus {b=3}
                        // gives {a=1, b=3}. Any other header value, or none, replaces the cache
                        // entirely.
                        if (syncMode == "incremental") {
                            val cachedTranslations = translationStorageManager.getTranslations(language)
                            translations = (cachedTranslations ?: emptyMap()) + translations
                        }

                        // Either new validator may be null when the server omits its header.
                        callback(Result.success(translations), newEtag, newLastModified)
                    } catch (e: Exception) {
                        // e.g., if body is not valid JSON
                        callback(Result.failure(e), null, null)
                    }
                }
            }
        })
    }

    override fun markInAppPopupViewed(popupId: String, callback: (Result<Unit>) -> Unit) {

        // The person id is checked first, so a missing id throws even when popupId is also blank.
        val currentPersonId = requireUserId("markInAppPopupViewed")
        if (popupId.isBlank()) {
            // A blank popupId is reported through the callback immediately, on the caller's
            // thread, and no request is sent.
            callback(Result.failure(IllegalArgumentException("popupId cannot be blank")))
            return
        }

        // The popupId is placed into the path without URL encoding.
        val url = "${config.baseUrl}/api/sdk/in-app/$popupId/viewed"
        val request = Request.Builder()
            .url(url)
            .addHeader("x-api-key", getSafeApiKey())
            .addHeader("x-person-id", currentPersonId)
            .post("{}".toRequestBody(jsonMediaType))
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        callback(Result.failure(IOException("Unexpected code $response")))
                        return
                    }
                    // Success depends only on a 2xx status; the response body is never read.
                    callback(Result.success(Unit))
                }
            }
        })
    }

    /**
     * Fire-and-forget: network failures and error statuses are both silently dropped.
     */
    override fun trackEvent(event: String, properties: Map<String, Any?>?) {
        val currentPersonId = requireUserId("trackEvent")

        val url = "${config.baseUrl}/userengage/sdk/track"
        val jsonBody = JSONObject().apply {
            put("event", event)
            // The timestamp is the device clock in epoch milliseconds at the moment of the call,
            // not when the request is sent.
            put("timestamp", System.currentTimeMillis())
            if (properties != null) {
                val propsJson = JSONObject()
                for ((key, value) in properties) {
                    // Values go through JSONObject.put, where a null value removes the key, so
                    // null properties are left out of the JSON.
                    propsJson.put(key, value)
                }
                put("properties", propsJson)
            }
        }.toString()

        val requestBody = jsonBody.toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url(url)
            .addHeader("x-api-key", getSafeApiKey())
            .addHeader("x-person-id", currentPersonId)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // Closing the unread response releases its connection back to the pool.
                response.close()
            }
        })
    }

    /**
     * onResult receives the HTTP status code, or 0 when no response arrived, and the caller
     * decides what counts as success.
     */
    override fun updateChannelOptIns(optIns: Map<String, Boolean>, onResult: (Int) -> Unit) {
        val currentPersonId = requireUserId("updateChannelOptIns")

        val url = "${config.baseUrl}/userengage/sdk/person/channel-optin"
        val preferencesJson = JSONObject()
        for ((key, value) in optIns) {
            preferencesJson.put(key, value)
        }

        val jsonBody = JSONObject().apply {
            put("preferences", preferencesJson)
        }.toString()

        val requestBody = jsonBody.toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url(url)
            .addHeader("x-api-key", getSafeApiKey())
            .addHeader("x-person-id", currentPersonId)
            .put(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // 0 marks a network failure, distinct from any real HTTP status.
                onResult(0)
            }

            override fun onResponse(call: Call, response: Response) {
                // The status is captured before close so the response is released before the
                // callback runs.
                val code = response.code
                response.close()
                onResult(code)
            }
        })
    }

    /**
     * Same status-code contract as updateChannelOptIns: the HTTP code is passed back, or 0 on
     * network failure.
     */
    override fun updateDeviceToken(token: String, os: String, packageName: String, onResult: (Int) -> Unit) {
        val currentPersonId = requireUserId("updateDeviceToken")

        val url = "${config.baseUrl}/userengage/sdk/person/devicetoken"

        // The request body uses the snake_case keys device_token, package_name and os.
        val jsonBody = JSONObject().apply {
            put("device_token", token)
            put("package_name", packageName)
            put("os", os)
        }.toString()

        val requestBody = jsonBody.toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url(url)
            .addHeader("x-api-key", getSafeApiKey())
            .addHeader("x-person-id", currentPersonId)
            .put(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResult(0)
            }

            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                response.close()
                onResult(code)
            }
        })
    }

    /**
     * onSuccess fires only on a 2xx status; network failures and error statuses produce no
     * callback at all.
     */
    override fun updateLocation(lat: Double, lon: Double, accuracyM: Float?, onSuccess: () -> Unit) {
        val currentPersonId = requireUserId("updateLocation")

        val url = "${config.baseUrl}/api/sdk/user/location"
        val jsonBody = JSONObject().apply {
            put("lat", lat)
            put("lon", lon)
            // Accuracy is omitted from the body, not sent as null, when it is unknown.
            if (accuracyM != null) {
                put("accuracyM", accuracyM)
            }
        }.toString()

        val requestBody = jsonBody.toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url(url)
            .addHeader("x-api-key", getSafeApiKey())
            .addHeader("x-person-id", currentPersonId)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // The response body is never read; only the status decides whether onSuccess runs.
                if (response.isSuccessful) {
                    onSuccess()
                }
                response.close()
            }
        })
    }

    /**
     * A null map still sends a request, with an empty tags array.
     */
    override fun updateTags(tags: Map<String, Any?>?, onResult: (Int) -> Unit) {
        val currentPersonId = requireUserId("updateTags")

        val url = "${config.baseUrl}/api/ui/person/tags"

        val tagsArray = JSONArray()
        if (tags != null) {
            for ((k, v) in tags) {
                val tagObj = JSONObject().apply {
                    put("name", k)
                    // Only Int and Long go to int_value; every other value, including Double and
                    // Boolean, is stringified into text_value. For example 3 becomes int_value 3,
                    // 2.5 becomes text_value "2.5", and true becomes "true".
                    when (v) {
                        is Int -> put("int_value", v)
                        is Long -> put("int_value", v)
                        else -> put("text_value", v?.toString() ?: JSONObject.NULL)
                    }
                }
                tagsArray.put(tagObj)
            }
        }

        val jsonBody = JSONObject().apply {
            put("tags", tagsArray)
        }.toString()

        val requestBody = jsonBody.toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url(url)
            .addHeader("x-api-key", getSafeApiKey())
            .addHeader("x-person-id", currentPersonId)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // 0 signals that no HTTP response was received.
                onResult(0)
            }

            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                response.close()
                onResult(code)
            }
        })
    }
}
