/*
 * Holds one client's SDK state and routes each public call to local storage, the HTTP client, or
 * the popup, in-app message and geofence helpers. The constructor checks the API key and clears
 * stored user data when the key differs from the saved one. It then builds the helpers and runs a
 * first sync. Tags, device token and channel opt-ins are saved locally before they are pushed, and
 * failed or unsent pushes leave flags or pending entries that syncData retries later. Translations
 * and banners are served from cache with conditional refreshes, and formatArg renders typed
 * arguments into translation templates.
 */
package com.calsatix.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.calsatix.sdk.config.PlasmaConfig
import com.calsatix.sdk.geofence.PlasmaGeofenceManager
import com.calsatix.sdk.models.AudioMessage
import com.calsatix.sdk.models.InAppPopup
import com.calsatix.sdk.models.PlasmaChannel
import com.calsatix.sdk.network.ApiClient
import com.calsatix.sdk.network.http.OkHttpApiClient
import com.calsatix.sdk.overlay.PlasmaOverlayService
import com.calsatix.sdk.push.PlasmaOverlayListener
import com.calsatix.sdk.storage.StorageManager
import com.calsatix.sdk.storage.TranslationStorageManager
import com.calsatix.sdk.ui.InAppMessageManager
import com.calsatix.sdk.ui.InAppPopupPresenter
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Internal per-client instance that holds all state for a single Plasma integration.
 */
class PlasmaInstance(
    context: Context,
    val config: PlasmaConfig,
) {
    /**
     * Passed to the in-app message and geofence helpers in init, so they work on the same stored
     * person and sync data as this class.
     */
    internal val storageManager = StorageManager(context)
    internal val translationStorageManager = TranslationStorageManager(context)
    /**
     * Sent with every device token push alongside the "android" platform string.
     */
    private val appPackageName: String = context.packageName
    /**
     * These four are assigned in init, after the API key checks, and the three UI and geofence
     * helpers are built after the API client.
     */
    private val apiClient: ApiClient
    private val inAppMessageManager: InAppMessageManager
    private val inAppPopupPresenter: InAppPopupPresenter
    private val geofenceManager: PlasmaGeofenceManager
    var overlayListener: PlasmaOverlayListener? = null

    companion object {
        /**
         * Default request code used by requestOverlayPermission when the caller passes none.
         */
        const val OVERLAY_PERMISSION_REQUEST_CODE = 0x155D

        /** A person id is needed for any call that touches user data. */
        private const val UNIDENTIFIED =
            "Plasma: needs a person id. Call Plasma.setPersonId(...) first."

        /**
         * The only status that push callbacks treat as success; any other status, including 200,
         * marks the push as failed.
         */
        private const val HTTP_NO_CONTENT = 204
    }

    init {
        val key = config.apiKey
        // An empty key throws before any stored data is read or changed.
        if (key.isEmpty()) {
            throw RuntimeException("Plasma API key not set")
        }
        // Computed before the clears below, because saveApiKey would otherwise make the comparison
        // always equal.
        val apiKeyChanged = storageManager.getSavedApiKey() != key
        apiClient = OkHttpApiClient(config = config, storageManager = storageManager, translationStorageManager = translationStorageManager)
        // On a new key, the stored person and synced data are dropped before the new key is saved,
        // so building again with the same key does not clear anything.
        if (apiKeyChanged) {
            storageManager.clearUserId()
            storageManager.clearSyncedData()
            storageManager.saveApiKey(key)
        }
        // The tenant id is fetched again on every key change even if one is stored, since it may
        // belong to the previous key; otherwise it is fetched only when none is stored.
        if (apiKeyChanged || storageManager.tenantId == null) {
            apiClient.fetchTenantId()
        }

        val translationApiKey = config.translationApiKey
        // Clearing the stored last-modified value keeps later translation requests from reusing a
        // date obtained under the previous translation key.
        if (translationStorageManager.getSavedTranslationApiKey() != translationApiKey) {
            translationStorageManager.clearLastModified()
            translationStorageManager.saveTranslationApiKey(translationApiKey)
        }
        inAppMessageManager = InAppMessageManager(context, storageManager)
        inAppPopupPresenter = InAppPopupPresenter(context)
        geofenceManager = PlasmaGeofenceManager(context, config, storageManager)
        // Runs last because it needs the API client; without a stored person it returns at once.
        syncData()
    }

    // -- Person --

    private val unidentifiedOpsReported = ConcurrentHashMap.newKeySet<String>()

    /**
     * A null, empty or whitespace-only stored id counts as unidentified.
     */
    private fun isIdentified(): Boolean {
        val id = storageManager.userId
        return !id.isNullOrBlank()
    }

    /**
     * The concurrent set's add returns true only the first time, so each operation name is logged
     * at most once per instance. For example, three track calls before setPersonId produce one
     * unidentified_call event with op "track".
     */
    private fun isIdentifiedFor(op: String): Boolean {
        if (isIdentified()) return true
        if (unidentifiedOpsReported.add(op))
            logEvent("plasma_sdk", "unidentified_call", mapOf("op" to op))
        return false
    }

    /**
     * Input is trimmed and a blank id is ignored. Switching from one non-empty id to a different
     * one clears synced data, re-pushes the saved device token and notifies geofencing. A first
     * id, or the same id again, is saved and followed by syncData.
     */
    fun setPersonId(personId: String) {
        val trimmed = personId.trim()
        if (trimmed.isEmpty()) return
        val existing = storageManager.userId?.trim()
        if (existing != null && existing.isNotEmpty() && existing != trimmed) {
            // Read before clearSyncedData so the token can be pushed again for the new person,
            // whatever that call clears.
            val preservedDeviceToken = storageManager.deviceToken?.takeIf { it.isNotBlank() }
            storageManager.clearSyncedData()
            storageManager.saveUserId(trimmed)
            // Goes through setDeviceToken, which saves and pushes unless its skip check finds the
            // same token stored and not marked failed.
            preservedDeviceToken?.let { setDeviceToken(it) }
            geofenceManager.onPersonChanged()
            return
        }
        storageManager.saveUserId(trimmed)
        syncData()
    }

    /**
     * Geofencing is stopped before the person id is cleared.
     */
    fun logout() {
        geofenceManager.stop()
        storageManager.clearUserId()
        storageManager.clearSyncedData()
    }

    // -- Device Token / Channel Opt-ins --

    fun setDeviceToken(token: String) {
        // Blank tokens are ignored without touching storage.
        if (token.isBlank()) return
        // The call is skipped only when forceSync is off, the last push did not fail, and the
        // token is unchanged; with forceSync on, every call pushes.
        if (!config.forceSync && !storageManager.isDeviceTokenSyncFailed &&
            storageManager.deviceToken == token
        ) return
        // Saved before the push so syncData can resend it if the push fails.
        storageManager.saveDeviceToken(token)
        pushDeviceToken(token)
    }

    /**
     * Without a person id, the push is marked failed instead of sent, so syncData resends the
     * token after setPersonId.
     */
    private fun pushDeviceToken(token: String) {
        if (!isIdentified()) {
            storageManager.setDeviceTokenSyncFailed(true)
            return
        }
        // The callback overwrites the flag each time, so one later success with 204 clears an
        // earlier failure.
        apiClient.updateDeviceToken(token, "android", appPackageName) { status ->
            storageManager.setDeviceTokenSyncFailed(status != HTTP_NO_CONTENT)
        }
    }

    /**
     * Reads only the local value by wire name; no request is made.
     */
    fun getChannelOptIn(channel: PlasmaChannel): Boolean? =
        storageManager.getChannelOptIn(channel.wireName)

    /**
     * A single-channel wrapper that shares the save and push path of setChannelOptIns.
     */
    fun setChannelOptIn(channel: PlasmaChannel, optedIn: Boolean) {
        setChannelOptIns(mapOf(channel to optedIn))
    }

    /**
     * Keys are converted to wire names and saved first. With forceSync the whole stored map is
     * sent; otherwise only entries storage reports as pending are sent, and nothing is sent when
     * none are pending.
     */
    fun setChannelOptIns(optIns: Map<PlasmaChannel, Boolean>) {
        val wired = optIns.mapKeys { it.key.wireName }
        storageManager.saveChannelOptIns(wired)
        val pending = if (config.forceSync) {
            storageManager.getChannelOptIns()
        } else {
            storageManager.pendingChannelOptIns()
        }
        if (pending.isEmpty()) return
        pushChannelOptIns(pending)
    }

    /**
     * Fails at once without a person id. On success, the server values are applied locally, and
     * the callback receives the stored map rather than the raw server answer.
     */
    fun fetchChannelOptIns(callback: (Result<Map<PlasmaChannel, Boolean>>) -> Unit) {
        if (!isIdentifiedFor("fetchChannelOptIns")) {
            callback(Result.failure(IllegalStateException("Plasma: needs a person id. Call setPersonId() first.")))
            return
        }
        // Captured here so the callback can tell whether setPersonId or logout changed the person
        // while the request ran.
        val requestUserId = storageManager.userId
        apiClient.getChannelOptIns { result ->
            result.onSuccess { serverOptIns ->
                // Drop the answer if the person was switched while the request was running.
                if (storageManager.userId != requestUserId) {
                    callback(Result.failure(IllegalStateException("Plasma: the person changed during the request")))
                } else {
                    // syncData runs after the server values are applied, so local entries that are
                    // still pending get pushed.
                    storageManager.applyServerChannelOptIns(serverOptIns)
                    syncData()
                    // Wire names with no matching PlasmaChannel are dropped from the result.
                    val optIns = storageManager.getChannelOptIns().mapNotNull { (key, value) ->
                        PlasmaChannel.fromWireName(key)?.let { it to value }
                    }.toMap()
                    callback(Result.success(optIns))
                }
            }.onFailure { callback(Result.failure(it)) }
        }
    }

    /**
     * Returns silently without a person id, leaving the entries pending for syncData. Entries are
     * acknowledged only on 204 and only if the same person is still stored, so a switch
     * mid-request leaves them pending.
     */
    private fun pushChannelOptIns(pending: Map<String, Boolean>) {
        if (!isIdentified()) return
        val sentUserId = storageManager.userId
        apiClient.updateChannelOptIns(pending) { status ->
            if (status == HTTP_NO_CONTENT && storageManager.userId == sentUserId) {
                storageManager.ackChannelOptIns(pending)
            }
        }
    }

    /**
     * Retries the three kinds of unsent data in order: device token, tags, then channel opt-ins.
     * Nothing runs without a person id.
     */
    fun syncData() {
        if (!isIdentified()) return

        if (storageManager.isDeviceTokenSyncFailed) {
            storageManager.deviceToken?.takeIf { it.isNotBlank() }?.let { pushDeviceToken(it) }
        }

        // Resends the whole stored tag set, not only the tags that failed; if no tags are stored,
        // the failed flag stays set.
        if (storageManager.isTagsSyncFailed) {
            val tags = storageManager.getTags()
            if (tags.isNotEmpty()) {
                pushTags(tags)
            }
        }

        // Channel opt-ins use no failure flag; pending entries come from storage and stay there
        // until acknowledged.
        val pending = storageManager.pendingChannelOptIns()
        if (pending.isNotEmpty()) {
            pushChannelOptIns(pending)
        }
    }

    // -- Track / Location --

    @Volatile
    private var pendingLocation: Triple<Double, Double, Float?>? = null

    /**
     * Epoch milliseconds of the last location sent. It starts at 0, so the first valid fix is sent
     * at once; pendingLocation holds the newest fix held back by the throttle.
     */
    @Volatile
    private var lastLocationSentAt = 0L

    /**
     * The minimum gap in milliseconds between two location sends from setLocation.
     */
    private val locationThrottleMs = 30_000L
    /**
     * Guards the read and update of both location fields, so two threads cannot both send within
     * the same window.
     */
    private val locationLock = Any()

    fun setLocation(latitude: Double, longitude: Double, accuracy: Float? = null) {
        if (!isIdentifiedFor("setLocation")) return
        // NaN, infinite and out-of-range coordinates are dropped before geofencing sees them.
        if (!latitude.isFinite() || latitude < -90.0 || latitude > 90.0 ||
            !longitude.isFinite() || longitude < -180.0 || longitude > 180.0
        ) return

        // Geofencing gets every valid fix, including fixes the throttle holds back.
        geofenceManager.onLocation(latitude, longitude)

        // Each call replaces the held fix, then sends it if the window has passed. For example,
        // fixes at 0 s, 10 s, 25 s and 31 s send the first and the last; the 10 s fix is
        // overwritten by the 25 s fix, which is then replaced at 31 s.
        val now = System.currentTimeMillis()
        val toPush: Triple<Double, Double, Float?>?
        synchronized(locationLock) {
            pendingLocation = Triple(latitude, longitude, accuracy)
            if (now - lastLocationSentAt < locationThrottleMs) {
                toPush = null
            } else {
                toPush = pendingLocation
                pendingLocation = null
                lastLocationSentAt = now
            }
        }
        // The request is made outside the lock, and its result is ignored, so a failed send is not
        // retried.
        toPush?.let { apiClient.updateLocation(it.first, it.second, it.third) { } }
    }

    /**
     * Sends the held fix at once, ignoring the throttle, and restarts the window only when a fix
     * was actually sent.
     */
    fun flushLocation() {
        if (!isIdentifiedFor("flushLocation")) return
        val toPush: Triple<Double, Double, Float?>?
        synchronized(locationLock) {
            toPush = pendingLocation
            pendingLocation = null
            if (toPush != null) lastLocationSentAt = System.currentTimeMillis()
        }
        toPush?.let { apiClient.updateLocation(it.first, it.second, it.third) { } }
    }

    /**
     * The event is sent, then in-app triggers are checked against the same name and properties;
     * both are skipped without a person id.
     */
    fun track(event: String, properties: Map<String, Any>? = null) {
        if (!isIdentifiedFor("track")) return
        apiClient.trackEvent(event, properties)
        inAppMessageManager.checkTriggers(event, properties)
    }

    // -- Tags / Media --

    fun logEvent(category: String, eventName: String, payload: Map<String, Any?>) {
        // A failure reading the tenant id still lets the event be logged, just without a
        // tenant_id.
        val tenantId = try {
            storageManager.tenantId
        } catch (_: Exception) { null }
        // A LinkedHashMap keeps the caller's key order, and a tenant_id supplied by the caller is
        // not overwritten.
        val finalPayload = LinkedHashMap<String, Any?>()
        finalPayload.putAll(payload)
        if (tenantId != null && !finalPayload.containsKey("tenant_id")) {
            finalPayload["tenant_id"] = tenantId
        }
        // No person id is needed here, and nothing happens when the config has no event logger.
        eventLogger?.addEvent(category, eventName, finalPayload)
    }

    /**
     * The id is trimmed and a blank id is ignored. Only the first view is stored; later views are
     * logged as media_viewed_again without another write.
     */
    fun mediaView(mediaItemId: String) {
        val mediaId = mediaItemId.trim()
        if (mediaId.isEmpty()) return
        if (storageManager.isMediaViewed(mediaId)) {
            logEvent("plasma_media", "media_viewed_again", mapOf("id" to mediaId))
            return
        }
        storageManager.addViewedMedia(mediaId)
        logEvent("plasma_media", "media_first_time_viewed", mapOf("id" to mediaId))
    }

    fun mediaLike(mediaItemId: String) {
        val mediaId = mediaItemId.trim()
        if (mediaId.isEmpty()) return
        // Repeated likes are ignored without logging anything.
        if (storageManager.isMediaLiked(mediaId)) return
        storageManager.addLikedMedia(mediaId)
        logEvent("plasma_media", "media_liked", mapOf("id" to mediaId))
    }

    fun savePollResponse(pollId: String, optionIds: List<String>) {
        val trimmedPollId = pollId.trim()
        if (trimmedPollId.isEmpty()) return
        // Only the first option is used. For example, ["", "b"] yields an empty id and the call is
        // ignored.
        val optionId = optionIds.firstOrNull()?.trim() ?: ""
        if (optionId.isEmpty()) return
        storageManager.savePollResponse(trimmedPollId, optionId)
        logEvent("plasma_media", "poll-option-select", mapOf("id" to trimmedPollId, "option_id" to optionId))
    }

    /**
     * Built only from local storage, as lists of viewed and liked ids.
     */
    fun getMediaState(): Map<String, List<String>> = mapOf(
        "viewed" to storageManager.getViewedMediaIds().toList(),
        "liked" to storageManager.getLikedMediaIds().toList(),
    )

    fun getPollResponses(): Map<String, String> = storageManager.getPollResponses()

    // -- Geofencing --

    fun startGeofencing(refreshIntervalMs: Double? = null, proximityRadiusMeters: Double? = null, onResult: (Result<Unit>) -> Unit = {}) {
        // The manager's result is mapped to Unit, so callers see only success or the manager's
        // failure.
        geofenceManager.start(null, null) { onResult(it.map { }) }
    }

    fun stopGeofencing() {
        geofenceManager.stop()
    }

    internal fun handleGeofencesUnavailable() {
        geofenceManager.handleGeofencesUnavailable()
    }

    /**
     * Read from the config on each access; when it is null, logEvent does nothing.
     */
    val eventLogger: PlasmaEventLogger?
        get() = config.eventLogger

    // -- Overlay --

    fun canDrawOverlays(context: Context): Boolean = PlasmaOverlayService.canDrawOverlays(context)

    fun createOverlayPermissionIntent(context: Context): Intent =
        PlasmaOverlayService.createOverlayPermissionIntent(context)

    /**
     * Does nothing if overlays are already allowed. Otherwise the activity starts the settings
     * intent, so the result comes back to that activity with requestCode.
     */
    fun requestOverlayPermission(activity: Activity, requestCode: Int = OVERLAY_PERMISSION_REQUEST_CODE) {
        if (canDrawOverlays(activity.applicationContext)) return
        activity.startActivityForResult(createOverlayPermissionIntent(activity.applicationContext), requestCode)
    }

    // -- Tags --

    fun setTag(key: String, value: String) {
        // Uses the same skip rule as setDeviceToken: an unchanged value is ignored unless
        // forceSync is on or the last tag push failed.
        if (!config.forceSync && !storageManager.isTagsSyncFailed &&
            storageManager.getTag(key) == value) return
        storageManager.saveTag(key, value)
        pushTags(mapOf(key to value))
    }

    /**
     * Only changed tags are saved and pushed. For example, stored {a:1, b:2} with input {a:1, b:3}
     * sends {b:3}. With forceSync on or after a failed push, the whole input is sent.
     */
    fun setTags(tags: Map<String, String>) {
        val pending: Map<String, String>
        if (config.forceSync || storageManager.isTagsSyncFailed) {
            pending = tags
        } else {
            val stored = storageManager.getTags()
            val changed = mutableMapOf<String, String>()
            for ((key, value) in tags) {
                if (stored[key] != value) changed[key] = value
            }
            if (changed.isEmpty()) return
            pending = changed
        }
        for ((key, value) in pending) {
            storageManager.saveTag(key, value)
        }
        pushTags(pending)
    }

    /**
     * Without a person id, the push is marked failed, and syncData later resends all stored tags.
     */
    private fun pushTags(pending: Map<String, String>) {
        if (!isIdentified()) {
            storageManager.setTagsSyncFailed(true)
            return
        }
        apiClient.updateTags(pending) { status ->
            storageManager.setTagsSyncFailed(status != HTTP_NO_CONTENT)
        }
    }

    // -- API call site --

    fun <T : Any> getBanners(
        screen: String = "Home",
        onCacheRetrieved: (List<T>) -> Unit,
        callback: (Result<List<T>>) -> Unit,
    ) {
        // The cache is handed over before any request, so callers can render at once and then
        // update from the callback.
        val cached = storageManager.getBanners()

        // The unchecked cast does not check elements, so a T that does not match the stored banner
        // type fails only where an element is used.
        @Suppress("UNCHECKED_CAST")
        val cachedList = cached as List<T>
        onCacheRetrieved(cachedList)

        // Every path reports success to callback: no person id and failed requests both return the
        // cached list.
        if (!isIdentifiedFor("getBanners")) {
            callback(Result.success(cachedList))
            return
        }
        // The stored ETag is sent so the server can answer conditionally.
        val etag = storageManager.getBannersETag()

        apiClient.getBanners(screen, etag) { result, newETag ->
            if (result.isFailure) {
                callback(Result.success(cachedList))
            } else {
                val list = result.getOrThrow()
                storageManager.saveBanners(list, newETag)
                @Suppress("UNCHECKED_CAST")
                callback(Result.success(list as List<T>))
            }
        }
    }

    fun getAudioMessages(
        triggers: List<String> = emptyList(),
        callback: (Result<Map<String, List<AudioMessage>>>) -> Unit,
    ) {
        // Unlike getInAppPopup, this reports a failure when no person id is set.
        if (!isIdentifiedFor("getAudioMessages")) {
            callback(Result.failure(IllegalStateException(UNIDENTIFIED)))
            return
        }
        apiClient.getAudioMessages(triggers, callback)
    }

    fun hideInAppPopup() = inAppPopupPresenter.hide()

    /**
     * Without a person id, this reports success with null, meaning "no popup" rather than an
     * error.
     */
    fun getInAppPopup(screen: String, callback: (Result<InAppPopup?>) -> Unit) {
        if (!isIdentifiedFor("getInAppPopup")) {
            callback(Result.success(null))
            return
        }
        apiClient.getInAppPopup(screen, callback)
    }

    fun markInAppPopupViewed(popupId: String, callback: (Result<Unit>) -> Unit) {
        if (!isIdentifiedFor("markInAppPopupViewed")) {
            callback(Result.failure(IllegalStateException(UNIDENTIFIED)))
            return
        }
        apiClient.markInAppPopupViewed(popupId, callback)
    }

    fun showInAppPopup(
        screen: String,
        metadata: Map<String, Any?>? = null,
        activity: Activity? = null,
        callback: (Result<Unit>) -> Unit,
    ) {
        // The steps run in order: the person check, then the already-showing check, then the
        // fetch, then show. If a popup is already on screen, success is reported without fetching.
        if (!isIdentifiedFor("showInAppPopup")) {
            callback(Result.failure(IllegalStateException(UNIDENTIFIED)))
            return
        }
        if (inAppPopupPresenter.hasActivePopup()) {
            callback(Result.success(Unit))
            return
        }
        getInAppPopup(screen) { result ->
            result.onSuccess { popup ->
                if (popup == null) {
                    callback(Result.failure(IllegalStateException("No popup available")))
                    return@onSuccess
                }
                // Each color takes the first non-blank value among its alias keys. For example,
                // {button_bg_color: "#fff"} gives "#fff" when buttonBackgroundColor is absent.
                val btnBg = metadataString(metadata, "buttonBackgroundColor", "button_bg_color", "button_background_color")
                val btnTxt = metadataString(metadata, "buttonTextColor", "button_text_color")
                // onShown marks the popup viewed without waiting for the result and then reports
                // success.
                inAppPopupPresenter.show(
                    popup = popup, activity = activity,
                    positiveButtonColorHex = btnBg, buttonTextColorHex = btnTxt,
                    onShown = { markInAppPopupViewed(popup.id) { }; callback(Result.success(Unit)) },
                    onFailure = { callback(Result.failure(IllegalStateException(it))) },
                )
            }.onFailure { callback(Result.failure(it)) }
        }
    }

    // -- Translations --

    fun getTranslation(language: String, key: String, vararg args: Any?): String? {
        // The language is lowercased to match storage keys. A missing language or key returns
        // null, and with no args the template is returned with its placeholders intact.
        val lowerLang = language.lowercase()
        val translations = translationStorageManager.getTranslations(lowerLang) ?: return null
        val template = translations[key] ?: return null

        return if (args.isEmpty()) {
            template
        } else {
            // Replaces each {n} with args[n].toString(). An out-of-range index, a null arg, or
            // digits too long for Int leave the placeholder as written; for example, "Hi {0}, {2}"
            // with ("Ann") gives "Hi Ann, {2}".
            val regex = Regex("\\{(\\d+)\\}")
            regex.replace(template) { match: MatchResult ->
                val index = match.groupValues[1].toIntOrNull() ?: return@replace match.value
                args.getOrNull(index)?.toString() ?: match.value
            }
        }
    }

    /**
     * Sends the stored ETag and last-modified value for a conditional request. A failure falls
     * back to the cached map when one exists, and a success saves the map with its new validators.
     */
    fun getTranslations(language: String, callback: (Result<Map<String, String>>) -> Unit) {
        val lang = language.lowercase()
        val cached = translationStorageManager.getTranslations(lang)
        val etag = translationStorageManager.getTranslationsETag(lang)
        val lastModified = translationStorageManager.getTranslationsLastModified(lang)

        apiClient.getTranslations(lang, etag, lastModified) { result, newETag, newLastModified ->
            if (result.isFailure) {
                if (cached != null) {
                    callback(Result.success(cached))
                } else {
                    callback(result)
                }
            } else {
                val map = result.getOrThrow()
                translationStorageManager.saveTranslations(lang, map, newETag, newLastModified)
                callback(Result.success(map))
            }
        }
    }

    // -- Private --

    private fun metadataString(map: Map<String, Any?>?, vararg keys: String): String? {
        // Values are converted with toString and trimmed, so whitespace-only values are skipped.
        if (map == null) return null
        for (key in keys) {
            val v = map[key]?.toString()?.trim()
            if (!v.isNullOrEmpty()) return v
        }
        return null
    }

    // -- Text Formatting --

    fun formatArg(arg: Map<String, Any?>, config: PlasmaFormatterConfig = PlasmaFormatterConfig()): String {
        // A missing or non-string type falls back to the value's text, or "" when there is no
        // value.
        val type = arg["type"] as? String ?: return arg["value"]?.toString() ?: ""
        return when (type) {
            "STRING" -> arg["value"] as? String ?: ""
            "NUMBER" -> {
                // Only Double values format; anything else returns "0". With "en-US", 1234.0 gives
                // "1,234" and 2.56 gives "2.6".
                val value = arg["value"] as? Double ?: return "0"
                val formatter = NumberFormat.getNumberInstance(Locale.forLanguageTag(config.numberLocale))
                formatter.maximumFractionDigits = if (value % 1 == 0.0) 0 else 1
                formatter.format(value)
            }
            "NUMBER_RAW" -> {
                val value = arg["value"] as? Double ?: return ""
                // Whole values lose the ".0": 5.0 gives "5", while 5.25 stays "5.25".
                if (value % 1 == 0.0) "${value.toLong()}" else "$value"
            }
            "CURRENCY" -> {
                val value = arg["value"] as? Double ?: return ""
                // The argument's currency code wins over the config default when it is non-empty.
                // An unknown code makes Currency.getInstance throw.
                val code = (arg["currencyCode"] as? String).takeIf { !it.isNullOrEmpty() } ?: config.currencyCode
                val formatter = NumberFormat.getCurrencyInstance(Locale.forLanguageTag(config.currencyLocale))
                formatter.currency = Currency.getInstance(code)
                // Whole amounts show no decimals, and others show up to two with no padding, so
                // 12.5 USD in "en-US" gives "$12.5".
                formatter.maximumFractionDigits = if (value % 1 == 0.0) 0 else 2
                formatter.minimumFractionDigits = 0
                formatter.format(value)
            }
            "CURRENCY_SYMBOL" -> {
                val code = (arg["currencyCode"] as? String).takeIf { !it.isNullOrEmpty() } ?: config.currencyCode
                val locale = Locale.forLanguageTag(config.currencyLocale)
                Currency.getInstance(code).getSymbol(locale)
            }
            "DATE" -> {
                val timestamp = arg["value"] as? Double ?: return "--/--/----"
                // The value is epoch milliseconds, truncated to Long and formatted in the device's
                // default time zone.
                val date = Date(timestamp.toLong())
                val locale = Locale.forLanguageTag(config.dateTimeLocale)
                SimpleDateFormat("d MMM yyyy", locale).format(date)
            }
            "TIME" -> {
                val timestamp = arg["value"] as? Double ?: return "--:--"
                val date = Date(timestamp.toLong())
                val locale = Locale.forLanguageTag(config.dateTimeLocale)
                // Uses a 12-hour clock with an AM/PM marker in the configured locale.
                SimpleDateFormat("h:mm a", locale).format(date)
            }
            "DISTANCE" -> {
                val meters = arg["value"] as? Double ?: return ""
                val unit = arg["distanceUnit"] as? String
                val formatter = NumberFormat.getNumberInstance(Locale.forLanguageTag(config.numberLocale))
                // Meters (or no unit) switch to kilometers from 1000 on.
                if (unit != null && unit != "Meter") {
                    // With an explicit non-Meter unit, the value is printed unconverted in that
                    // unit; an unrecognized unit prints a whole number with "m".
                    when (unit) {
                        "Kilometer" -> {
                            formatter.maximumFractionDigits = if (meters % 1 == 0.0) 0 else 1
                            "${formatter.format(meters)} km"
                        }
                        "Mile" -> {
                            formatter.maximumFractionDigits = if (meters % 1 == 0.0) 0 else 1
                            "${formatter.format(meters)} mi"
                        }
                        "Yard" -> {
                            formatter.maximumFractionDigits = if (meters % 1 == 0.0) 0 else 1
                            "${formatter.format(meters)} yd"
                        }
                        else -> {
                            formatter.maximumFractionDigits = 0
                            "${formatter.format(meters)} m"
                        }
                    }
                } else {
                    // For meters or no unit, 850 gives "850 m", 1500 gives "1.5 km", 2000 gives "2
                    // km", and 1234 gives "1.2 km".
                    if (meters < 1000) {
                        formatter.maximumFractionDigits = 0
                        "${formatter.format(meters)} m"
                    } else {
                        val km = meters / 1000
                        formatter.maximumFractionDigits = if (km % 1 == 0.0) 0 else 1
                        "${formatter.format(km)} km"
                    }
                }
            }
            "NULL" -> ""
            else -> arg["value"]?.toString() ?: ""
        }
    }

    /**
     * The template is looked up in order: stored translation, then fallback, then defaultValue,
     * and null when all are missing. Placeholders are rendered through formatArg with the given
     * config; out-of-range indexes stay as written.
     */
    fun getTranslation(language: String, key: String, args: List<Map<String, Any?>>, config: PlasmaFormatterConfig = PlasmaFormatterConfig(), fallback: String? = null, defaultValue: String? = null): String? {
        val lowerLang = language.lowercase()
        val translations = translationStorageManager.getTranslations(lowerLang)
        val template = translations?.get(key)
            ?: fallback
            ?: defaultValue ?: return null

        if (args.isEmpty()) return template

        val regex = Regex("\\{(\\d+)\\}")
        return regex.replace(template) { match ->
            val index = match.groupValues[1].toIntOrNull() ?: return@replace match.value
            args.getOrNull(index)?.let { formatArg(it, config) } ?: match.value
        }
    }
}
