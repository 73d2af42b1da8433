package com.calsatix.sdk.storage

import android.content.Context
import android.content.SharedPreferences
import com.calsatix.sdk.models.Banner
import com.calsatix.sdk.models.InAppMessage
import com.calsatix.sdk.storage.PlasmaDbHelper.Companion.TABLE_DEVICE_INFO
import com.calsatix.sdk.storage.PlasmaDbHelper.Companion.TABLE_PROPERTIES
import com.calsatix.sdk.storage.PlasmaDbHelper.Companion.TABLE_TAGS
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Manages local persistence of SDK data.
 * Uses SharedPreferences for users, API keys, banners, and messages.
 * Uses a private SQLiteOpenHelper for tags, properties, and device info.
 */
internal class StorageManager(context: Context) {
    /**
     * This is the same preferences file that TranslationStorageManager opens, so keys here must
     * not collide with its "translations_" keys.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("com.calsatix.sdk.prefs", Context.MODE_PRIVATE)
    private val db: PlasmaDbHelper = PlasmaDbHelper(context)

    companion object {
        private const val KEY_USER_ID = "user_id"
        private const val KEY_TENANT_ID = "tenant_id"
        private const val KEY_API_KEY = "api_key"
        private const val DEVICE_TOKEN_KEY = "device_token"
        private const val DEVICE_TOKEN_SYNC_FAILED = "device_token_sync_failed"
        private const val TAGS_SYNC_FAILED = "tags_sync_failed"

        private const val KEY_BANNERS = "banners"
        private const val KEY_BANNERS_ETAG = "banners_etag"
        private const val KEY_MESSAGES = "active_messages"
        private const val KEY_POLL_RESPONSES = "poll_responses"
        private const val KEY_LIKED_MEDIA = "liked_media"
        private const val KEY_VIEWED_MEDIA = "viewed_media"
        // Channel opt-ins are stored as a JSON map {channelKey: bool}: the
        // locally desired values, plus the values the server acknowledged.
        // The delta (channels whose desired value differs from the acked value)
        // is what is still pending.
        private const val KEY_CHANNEL_OPTINS = "channel_optins"
        private const val KEY_CHANNEL_OPTINS_ACKED = "channel_optins_acked"
    }

    // MARK: - Credentials (SharedPreferences)

    fun saveUserId(userId: String) = prefs.edit().putString(KEY_USER_ID, userId).apply()
    val userId: String? get() = prefs.getString(KEY_USER_ID, null)
    fun clearUserId() = prefs.edit().remove(KEY_USER_ID).apply()

    fun saveTenantId(tenantId: String) = prefs.edit().putString(KEY_TENANT_ID, tenantId).apply()
    val tenantId: String? get() = prefs.getString(KEY_TENANT_ID, null)

    fun saveApiKey(apiKey: String) = prefs.edit().putString(KEY_API_KEY, apiKey).apply()
    fun getSavedApiKey(): String? = prefs.getString(KEY_API_KEY, null)

    // MARK: - Device info (Database)

    fun saveDeviceToken(token: String) = db.put(TABLE_DEVICE_INFO, DEVICE_TOKEN_KEY, token)
    val deviceToken: String? get() = db.get(TABLE_DEVICE_INFO, DEVICE_TOKEN_KEY)

    val isDeviceTokenSyncFailed: Boolean get() = prefs.getBoolean(DEVICE_TOKEN_SYNC_FAILED, false)
    fun setDeviceTokenSyncFailed(failed: Boolean) = prefs.edit().putBoolean(DEVICE_TOKEN_SYNC_FAILED, failed).apply()

    val isTagsSyncFailed: Boolean get() = prefs.getBoolean(TAGS_SYNC_FAILED, false)
    fun setTagsSyncFailed(failed: Boolean) = prefs.edit().putBoolean(TAGS_SYNC_FAILED, failed).apply()

    // MARK: - Tags (Database)

    fun saveTag(key: String, value: String) = db.put(TABLE_TAGS, key, value)
    fun removeTag(key: String) = db.remove(TABLE_TAGS, key)
    fun getTag(key: String): String? = db.get(TABLE_TAGS, key)
    fun getTags(): Map<String, String> = db.getAll(TABLE_TAGS)
    fun replaceTags(tags: Map<String, String>) = db.replaceAll(TABLE_TAGS, tags)

    // MARK: - Properties (Database)

    fun saveProperty(key: String, value: String) = db.put(TABLE_PROPERTIES, key, value)
    fun removeProperty(key: String) = db.remove(TABLE_PROPERTIES, key)
    fun getProperty(key: String): String? = db.get(TABLE_PROPERTIES, key)
    fun getProperties(): Map<String, String> = db.getAll(TABLE_PROPERTIES)
    fun replaceProperties(properties: Map<String, String>) = db.replaceAll(TABLE_PROPERTIES, properties)

    // MARK: - Banners

    fun saveBanners(banners: List<Banner>, etag: String?) {
        val array = JSONArray()
        for (banner in banners) {
            val json = JSONObject().apply {
                put("id", banner.id)
                put("image_url", banner.imageUrl)
                put("url", banner.url)
                banner.dataJson?.let { put("data_json", it) }
            }
            array.put(json)
        }
        // The banners and the etag are applied in one edit so they stay consistent. A null etag
        // removes the stored etag key.
        prefs.edit()
            .putString(KEY_BANNERS, array.toString())
            .putString(KEY_BANNERS_ETAG, etag)
            .apply()
    }

    fun getBanners(): List<Banner> {
        // Nothing stored gives an empty list. If parsing fails partway, the banners read before
        // the bad entry are still returned.
        val jsonStr = prefs.getString(KEY_BANNERS, "[]") ?: "[]"
        val list = mutableListOf<Banner>()
        try {
            val array = JSONArray(jsonStr)
            for (i in 0 until array.length()) {
                list.add(Banner.fromJson(array.getJSONObject(i)))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    fun getBannersETag(): String? = prefs.getString(KEY_BANNERS_ETAG, null)

    // MARK: - Messages

    @Throws(JSONException::class)
    fun saveMessages(messages: List<InAppMessage>) {
        val array = JSONArray()
        for (msg in messages) {
            val json = JSONObject().apply {
                put("id", msg.id)
                put("campaign_id", msg.campaignId)
                put("content", msg.content)
                put("trigger", JSONObject().apply {
                    put("type", msg.trigger.type)
                    msg.trigger.eventName?.let { put("event_name", it) }
                })
                put("frequency", JSONObject().apply {
                    put("type", msg.frequency.type)
                    put("count", msg.frequency.count)
                })
                put("priority", msg.priority)
            }
            array.put(json)
        }
        // Replaces the whole stored list. An empty list stores "[]".
        prefs.edit().putString(KEY_MESSAGES, array.toString()).apply()
    }

    fun getMessages(): List<InAppMessage> {
        val jsonStr = prefs.getString(KEY_MESSAGES, "[]") ?: "[]"
        val list = mutableListOf<InAppMessage>()
        try {
            val array = JSONArray(jsonStr)
            for (i in 0 until array.length()) {
                list.add(InAppMessage.fromJson(array.getJSONObject(i)))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    // MARK: - Channel opt-ins
    //
    // There is no local default: an unrecorded channel returns null.

    fun getChannelOptIn(channel: String): Boolean? = getChannelOptIns()[channel]

    fun getChannelOptIns(): Map<String, Boolean> = readBoolMap(KEY_CHANNEL_OPTINS)

    /**
     * Records the user's *desired* opt-ins locally and immediately. The
     * acked map is left untouched, so these show up as pending.
     */
    fun saveChannelOptIns(optIns: Map<String, Boolean>) {
        val current = getChannelOptIns()
        // This merges rather than replaces. Given values win, and unlisted channels keep theirs:
        // {email:true, sms:false} + {sms:true} gives {email:true, sms:true}.
        writeBoolMap(KEY_CHANNEL_OPTINS, current + optIns)
    }

    /**
     * Mark the given opt-ins as server-acknowledged. Local desired values are
     * NOT changed here, so a local write that differs still reports as pending.
     */
    fun ackChannelOptIns(sent: Map<String, Boolean>) {
        val acked = readBoolMap(KEY_CHANNEL_OPTINS_ACKED)
        // A channel stops being pending only if the acked value equals the current desired value.
        // If the user changed it again after sending, it stays pending.
        writeBoolMap(KEY_CHANNEL_OPTINS_ACKED, acked + sent)
    }

    /**
     * Reconcile local state with server values. For each channel:
     *   - the ack is always updated to the server value
     *   - the local desired value is updated ONLY if the channel was not
     *     pending (no ack-vs-local mismatch) before this call.
     */
    fun applyServerChannelOptIns(server: Map<String, Boolean>) {
        // Pending is computed before acked changes. Computing it afterwards would compare against
        // the new server values and overwrite unsent local choices. For example, desired
        // {push:false} and acked {push:true} with server {push:true} keeps push=false, and push is
        // still pending. Desired {email:true} and acked {email:true} with server {email:false}
        // sets both to false. A channel known only to the server is added to both maps.
        val pending = pendingChannelOptIns()
        val desired = getChannelOptIns().toMutableMap()
        val acked = readBoolMap(KEY_CHANNEL_OPTINS_ACKED).toMutableMap()
        for ((key, value) in server) {
            acked[key] = value
            // Pending channels keep their local value.
            if (key !in pending) desired[key] = value
        }
        writeBoolMap(KEY_CHANNEL_OPTINS, desired)
        writeBoolMap(KEY_CHANNEL_OPTINS_ACKED, acked)
    }

    /**
     * Channels whose desired (local) value differs from the last value the
     * server acknowledged.
     */
    fun pendingChannelOptIns(): Map<String, Boolean> {
        val acked = readBoolMap(KEY_CHANNEL_OPTINS_ACKED)
        val desired = getChannelOptIns()
        // A channel with no ack at all counts as pending, because acked[key] is null and never
        // equals a Boolean.
        return desired.filter { (key, value) -> acked[key] != value }
    }

    private fun readBoolMap(key: String): Map<String, Boolean> {
        // A missing key, malformed JSON, or any value getBoolean rejects yields an empty map. One
        // bad entry discards every channel.
        val raw = prefs.getString(key, null) ?: return emptyMap()
        return try {
            val obj = JSONObject(raw)
            obj.keys().asSequence().associateWith { obj.getBoolean(it) }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun writeBoolMap(key: String, value: Map<String, Boolean>) {
        val obj = JSONObject()
        for ((k, v) in value) obj.put(k, v)
        // This overwrites the whole stored map, so callers must pass the full merged state.
        prefs.edit().putString(key, obj.toString()).apply()
    }

    // MARK: - Poll Responses
    //
    // Empty option IDs are treated as "never voted" and dropped.

    fun getPollResponses(): Map<String, String> {
        val raw = prefs.getString(KEY_POLL_RESPONSES, null) ?: return emptyMap()
        return try {
            val json = JSONObject(raw)
            val map = mutableMapOf<String, String>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                map[k] = json.optString(k)
            }
            // Drop empty values — a recorded blank choice is equivalent to no vote.
            map.filterValues { it.isNotEmpty() }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Resolves the recorded vote for a specific poll media, or null if none.
     */
    fun getPollResponse(mediaId: String): String? = getPollResponses()[mediaId]

    /**
     * Persists the resolved option ID for a poll media.
     *
     * Locks the first write: once a vote is stored it cannot be overwritten.
     * Empty IDs are ignored.
     */
    @Throws(JSONException::class)
    fun savePollResponse(mediaId: String, optionId: String) {
        // First write wins, so a later vote for the same media is silently ignored.
        if (mediaId.isEmpty() || optionId.isEmpty()) return
        val current = getPollResponses()
        if (current.containsKey(mediaId)) return
        // The map is rebuilt from the filtered responses, so any stored blank entries are dropped
        // on the next save.
        val json = JSONObject()
        for ((k, v) in current) json.put(k, v)
        json.put(mediaId, optionId)
        prefs.edit().putString(KEY_POLL_RESPONSES, json.toString()).apply()
    }

    // MARK: - Liked Media

    /** Returns the set of media IDs liked locally for this device. */
    fun getLikedMediaIds(): Set<String> = prefs.getStringSet(KEY_LIKED_MEDIA, emptySet()) ?: emptySet()

    /** True if the given media ID has been liked locally on this device. */
    fun isMediaLiked(id: String): Boolean = getLikedMediaIds().contains(id)

    /** Records a local like. Returns false if already present (no-op). */
    fun addLikedMedia(id: String): Boolean {
        val current = getLikedMediaIds()
        if (current.contains(id)) return false
        // The set from getStringSet must not be modified, so a copy is written back instead.
        val next = HashSet(current)
        next.add(id)
        prefs.edit().putStringSet(KEY_LIKED_MEDIA, next).apply()
        return true
    }

    // MARK: - Viewed Media

    /** Returns the set of media IDs viewed locally for this device. */
    fun getViewedMediaIds(): Set<String> = prefs.getStringSet(KEY_VIEWED_MEDIA, emptySet()) ?: emptySet()

    /** True if the given media ID has been recorded as viewed. */
    fun isMediaViewed(id: String): Boolean = getViewedMediaIds().contains(id)

    /** Records a local view. Returns false if already present (no-op). */
    fun addViewedMedia(id: String): Boolean {
        val current = getViewedMediaIds()
        if (current.contains(id)) return false
        val next = HashSet(current)
        next.add(id)
        prefs.edit().putStringSet(KEY_VIEWED_MEDIA, next).apply()
        return true
    }

    // MARK: - Bulk clear

    fun clearSyncedData() {
        // Only tables and sync or opt-in state are cleared. The user id, tenant id, API keys,
        // banners, messages, poll responses and liked or viewed media survive.
        db.clearAllTables()
        prefs.edit()
            .remove(DEVICE_TOKEN_SYNC_FAILED)
            .remove(TAGS_SYNC_FAILED)
            .remove(KEY_CHANNEL_OPTINS)
            .remove(KEY_CHANNEL_OPTINS_ACKED)
            .apply()
    }
}
