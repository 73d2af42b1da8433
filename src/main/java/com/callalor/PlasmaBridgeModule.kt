/*
 * Bridges JavaScript calls to the Plasma SDK singleton. Every bridge method checks
 * Plasma.isInitialized() first, so nothing reaches the SDK until initializePlasma has run. Before
 * that, methods return silently, return an empty value, or invoke their callback with an error
 * string. Values from JavaScript (ReadableArray/ReadableMap) are converted to plain Kotlin lists
 * and maps before the SDK call. SDK results go back as JSON strings, React Native arrays/maps or
 * plain strings. Most callbacks put an error message or null first and any data second, but
 * getMediaState and getPollResponses pass only data.
 */
package com.callalor

import android.app.Activity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.module.annotations.ReactModule
import com.calsatix.sdk.Plasma
import com.calsatix.sdk.PlasmaFormatterConfig
import com.calsatix.sdk.config.PlasmaConfig
import com.calsatix.sdk.models.AudioMessage
import com.calsatix.sdk.models.Banner
import com.calsatix.sdk.models.InAppPopup
import com.calsatix.sdk.models.PlasmaChannel
import com.taldenix.appmonitor.AppMonitor
import mapper.BannerMapper
import mapper.jsonToPlain
import org.json.JSONObject

/**
 * The registered module name and getName both come from the companion's NAME, so the two cannot
 * drift apart.
 */
@ReactModule(name = PlasmaBridgeModule.NAME)
/**
 * React Native TurboModule that bridges the Plasma Android SDK to JavaScript.
 */
class PlasmaBridgeModule(reactContext: ReactApplicationContext) : NativePlasmaBridgeSpec(reactContext) {

    override fun getName(): String {
        return NAME
    }

    /**
     * Only the first call configures the SDK; later calls with different URLs or keys are ignored
     * because the SDK already reports itself initialized.
     */
    override fun initializePlasma(baseUrl: String, apiKey: String, translationApiKey: String) {
        if (!Plasma.isInitialized()) {
            val config = PlasmaConfig(apiKey, translationApiKey, baseUrl, eventLogger = AppMonitor.getInstance(reactApplicationContext))
            Plasma.initialize(reactApplicationContext, config)
        }
    }

    /**
     * Responds with (error, null) or (null, json string), so JavaScript must check the first
     * argument before parsing the second.
     */
    override fun getAudioMessages(mediaItemIds: ReadableArray?, onResponse: Callback) {
        if (!Plasma.isInitialized()) {
            onResponse.invoke("Plasma SDK is not initialized", null)
            return
        }

        // A null array becomes an empty list, and elements that read back as null are dropped, so
        // ["a", null] sends ["a"].
        val ids = mediaItemIds?.let {
            (0 until it.size()).mapNotNull { i -> it.getString(i) }
        } ?: emptyList()

        Plasma.getInstance().getAudioMessages(ids) { result ->
            result.onSuccess { map ->
                onResponse.invoke(null, AudioMessage.toJson(map).toString())
            }.onFailure { e ->
                onResponse.invoke(e.message ?: "Failed to fetch audio messages", null)
            }
        }
    }

    override fun fetchChannelOptIns(onResponse: Callback) {
        if (!Plasma.isInitialized()) {
            // Both failure paths pass "{}" as the second argument, so JavaScript can always parse
            // it as an object even when an error is reported.
            onResponse.invoke("Plasma SDK is not initialized", "{}")
            return
        }

        Plasma.getInstance().fetchChannelOptIns { result ->
            result.onSuccess { map ->
                val optIns = JSONObject()
                // Keys use the channel's wireName, the same names setChannelOptIns maps back
                // through PlasmaChannel.fromWireName, so the two methods round-trip.
                map.forEach { (channel, state) -> optIns.put(channel.wireName, state) }
                onResponse.invoke(null, optIns.toString())
            }.onFailure { e ->
                onResponse.invoke(e.message ?: "fetchChannelOptIns failed", "{}")
            }
        }
    }

    override fun logEvent(category: String, eventName: String, options: ReadableMap?) {
        if (Plasma.isInitialized()) {
            val map = HashMap<String, Any>()
            // Null option values are skipped because the target map holds non-null Any; options
            // {a: 1, b: null} reach the SDK as just {a}.
            options?.toHashMap()?.forEach { (key, value) ->
                if (value != null) {
                    map[key] = value
                }
            }
            Plasma.getInstance().logEvent(category, eventName, map)
        }
    }

    /**
     * Invoked with a single argument: null on success, otherwise a message.
     */
    override fun markInAppPopupViewed(popupId: String, onResponse: Callback) {
        if (!Plasma.isInitialized()) {
            onResponse.invoke("Plasma SDK is not initialized")
            return
        }

        Plasma.getInstance().markInAppPopupViewed(popupId) { result ->
            result.onSuccess {
                onResponse.invoke(null)
            }.onFailure { e ->
                onResponse.invoke(e.message ?: "Failed to mark popup viewed")
            }
        }
    }

    override fun downloadTranslations(language: String, callback: Callback) {
        if (!Plasma.isInitialized()) {
            callback.invoke("Plasma SDK not initialized")
            return
        }

        // The translations returned on success are not forwarded; JavaScript only learns whether
        // the download succeeded.
        Plasma.getInstance().getTranslations(language) { result ->
            result.onSuccess {
                callback.invoke(null)
            }.onFailure { e ->
                callback.invoke(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * When uninitialized, only onResponse fires and onCacheRetrieved is never called; otherwise
     * the SDK decides when each of the two callbacks runs.
     */
    override fun getBanners(screen: String, onCacheRetrieved: Callback, onResponse: Callback) {
        if (!Plasma.isInitialized()) {
            onResponse.invoke("Plasma SDK is not initialized")
            return
        }

        Plasma.getInstance().getBanners(
            screen = screen,
            onCacheRetrieved = { cached: List<Banner> ->
                val payload = Arguments.createArray()
                cached.forEach { payload.pushMap(Arguments.makeNativeMap(BannerMapper.toMap(it))) }
                onCacheRetrieved.invoke(payload)
            },
            callback = { result: Result<List<Banner>> ->
                result.onSuccess { list ->
                    val array = Arguments.createArray()
                    // Each banner goes through BannerMapper.toMap and then makeNativeMap, giving
                    // JavaScript an array of plain objects.
                    list.forEach { array.pushMap(Arguments.makeNativeMap(BannerMapper.toMap(it))) }
                    onResponse.invoke(null, array)
                }.onFailure { error ->
                    onResponse.invoke(error.message ?: "Failed to fetch banners")
                }
            }
        )
    }

    override fun getInAppPopup(screen: String, onResponse: Callback) {
        if (!Plasma.isInitialized()) {
            onResponse.invoke("Plasma SDK is not initialized", null)
            return
        }

        // A successful call with no popup yields (null, null), so a null second argument without
        // an error means there is nothing to show.
        Plasma.getInstance().getInAppPopup(screen) { result ->
            result.onSuccess { popup ->
                onResponse.invoke(
                    null,
                    popup?.let { Arguments.makeNativeMap(popupToMap(it)) }
                )
            }.onFailure { e ->
                onResponse.invoke(e.message ?: "Failed to fetch popup", null)
            }
        }
    }

    /**
     * Never reports an error; when uninitialized, JavaScript receives two empty arrays.
     */
    override fun getMediaState(onResponse: Callback) {
        val viewedArray = Arguments.createArray()
        val likedArray = Arguments.createArray()
        if (!Plasma.isInitialized()) {
            onResponse.invoke(viewedArray, likedArray)
            return
        }

        val state = Plasma.getInstance().getMediaState()
        // A missing "viewed" or "liked" entry leaves the matching array empty instead of failing.
        state["viewed"]?.forEach { viewedArray.pushString(it) }
        state["liked"]?.forEach { likedArray.pushString(it) }
        onResponse.invoke(viewedArray, likedArray)
    }

    override fun getPollResponses(onResponse: Callback) {
        if (!Plasma.isInitialized()) {
            // The empty-object string keeps the response shape identical to the initialized path.
            onResponse.invoke("{}")
            return
        }

        val payload = JSONObject()
        // Produces a JSON object mapping each pollId to its stored messageId.
        Plasma.getInstance().getPollResponses().forEach { (pollId, messageId) ->
            payload.put(pollId, messageId)
        }
        onResponse.invoke(payload.toString())
    }

    override fun getTranslation(
        language: String,
        key: String,
        dynamicText: ReadableArray?,
        formatterConfigMap: ReadableMap?,
        fallback: String?,
        fontFamily: String?
    ): String? {
        // Synchronous; null here means the SDK was not ready, not that the key is missing.
        if (!Plasma.isInitialized()) return null

        // When the map is null or a field reads back null, that field defaults to INR or en-IN.
        // formatArg repeats the same defaults, so change both together.
        val config = PlasmaFormatterConfig(
            currencyCode = formatterConfigMap?.getString("currencyCode") ?: "INR",
            currencyLocale = formatterConfigMap?.getString("currencyLocale") ?: "en-IN",
            numberLocale = formatterConfigMap?.getString("numberLocale") ?: "en-IN",
            dateTimeLocale = formatterConfigMap?.getString("dateTimeLocale") ?: "en-IN"
        )

        // Each element becomes a tagged segment. For example, ["hi", 3] becomes [{type: STRING,
        // value: "hi"}, {type: NUMBER_RAW, value: 3.0}]. Map elements are copied without an added
        // type tag, so JavaScript must supply any tag itself. Booleans, nulls and arrays become
        // {type: NULL}. A null array sends no segments.
        val segments: List<Map<String, Any?>> = dynamicText?.let { array ->
            (0 until array.size()).map { index ->
                when (array.getType(index)) {
                    ReadableType.String  -> mapOf("type" to "STRING", "value" to array.getString(index))
                    // JavaScript numbers are read as Double, so the integer 3 arrives as 3.0.
                    ReadableType.Number  -> mapOf("type" to "NUMBER_RAW", "value" to array.getDouble(index))
                    ReadableType.Map     -> {
                        // Only primitive values are kept; anything else becomes null
                        val segment = array.getMap(index)!!
                        val values = mutableMapOf<String, Any?>()
                        val iter = segment.keySetIterator()
                        while (iter.hasNextKey()) {
                            val segmentKey = iter.nextKey()
                            values[segmentKey] = when (segment.getType(segmentKey)) {
                                ReadableType.String  -> segment.getString(segmentKey)
                                ReadableType.Number  -> segment.getDouble(segmentKey)
                                ReadableType.Boolean -> segment.getBoolean(segmentKey)
                                else                 -> null
                            }
                        }
                        // Returns a read-only copy of the collected values.
                        values.toMap()
                    }
                    else                 -> mapOf("type" to "NULL")
                }
            }
        } ?: emptyList()

        return Plasma.getInstance().getTranslation(
            language = language,
            key = key,
            args = segments,
            config = config,
            fallback = fallback
        )
    }

    override fun formatArg(dataMap: ReadableMap?, formatterConfigMap: ReadableMap?): String {
        // Returns an empty string rather than null when the SDK is not ready.
        if (!Plasma.isInitialized()) return ""

        val formatterConfig = PlasmaFormatterConfig(
            currencyCode = formatterConfigMap?.getString("currencyCode") ?: "INR",
            currencyLocale = formatterConfigMap?.getString("currencyLocale") ?: "en-IN",
            numberLocale = formatterConfigMap?.getString("numberLocale") ?: "en-IN",
            dateTimeLocale = formatterConfigMap?.getString("dateTimeLocale") ?: "en-IN"
        )

        // Only top-level keys are kept, and each key survives even if its value becomes null. For
        // example, {amount: 12, ok: true, x: [1]} becomes {amount=12.0, ok=true, x=null}.
        val data = mutableMapOf<String, Any?>()
        dataMap?.let {
            val iter = it.keySetIterator()
            while (iter.hasNextKey()) {
                val key = iter.nextKey()
                data[key] = when (it.getType(key)) {
                    ReadableType.String  -> it.getString(key)
                    ReadableType.Number  -> it.getDouble(key)
                    ReadableType.Boolean -> it.getBoolean(key)
                    else                 -> null
                }
            }
        }

        return Plasma.getInstance().formatArg(data, formatterConfig)
    }

    /**
     * This method and the few after it are fire-and-forget; before initialization they do nothing
     * and report nothing.
     */
    override fun hideInAppPopup() {
        if (Plasma.isInitialized()) {
            Plasma.getInstance().hideInAppPopup()
        }
    }

    override fun mediaLike(mediaItemId: String) {
        if (Plasma.isInitialized()) {
            Plasma.getInstance().mediaLike(mediaItemId)
        }
    }

    override fun mediaView(mediaItemId: String) {
        if (Plasma.isInitialized()) {
            Plasma.getInstance().mediaView(mediaItemId)
        }
    }

    override fun plasmaLogout() {
        if (Plasma.isInitialized()) {
            Plasma.getInstance().logout()
        }
    }

    override fun savePollResponse(pollId: String, answerIds: ReadableArray?) {
        if (!Plasma.isInitialized()) return

        // A null array saves the poll with an empty answer list rather than skipping the save.
        val answers = answerIds?.let {
            (0 until it.size()).mapNotNull { index -> it.getString(index) }
        } ?: emptyList()
        Plasma.getInstance().savePollResponse(pollId, answers)
    }

    override fun setChannelOptIns(channels: ReadableMap?) {
        if (!Plasma.isInitialized() || channels == null) {
            return
        }

        val optIns = HashMap<PlasmaChannel, Boolean>()
        val iterator = channels.keySetIterator()
        while (iterator.hasNextKey()) {
            val wireName = iterator.nextKey()
            // Non-boolean values are skipped, and the next line also skips names fromWireName does
            // not recognise, so {knownName: true, other: "yes"} keeps only knownName.
            if (channels.getType(wireName) == ReadableType.Boolean) {
                val channel = PlasmaChannel.fromWireName(wireName) ?: continue
                optIns[channel] = channels.getBoolean(wireName)
            }
        }

        // If no entry survives filtering, the SDK is not called, so an empty or all-invalid map
        // leaves existing opt-ins untouched.
        if (optIns.isNotEmpty()) {
            Plasma.getInstance().setChannelOptIns(optIns)
        }
    }

    override fun setDeviceToken(token: String) {
        if (Plasma.isInitialized()) {
            Plasma.getInstance().setDeviceToken(token)
        }
    }

    override fun setLocation(lat: Double, lng: Double, accuracy: Double?) {
        if (Plasma.isInitialized()) {
            // Accuracy is narrowed to Float; a null accuracy stays null.
            Plasma.getInstance().setLocation(lat, lng, accuracy?.toFloat())
        }
    }

    override fun setPersonId(personId: String) {
        if (Plasma.isInitialized()) {
            Plasma.getInstance().setPersonId(personId)
        }
    }

    override fun setTags(tagMap: ReadableMap?) {
        if (tagMap == null || !Plasma.isInitialized()) return
        val tags = tagMap.toHashMap()

        // Every value is stringified. A null value becomes the text "null", and a nested map
        // becomes its map string form.
        val normalized = tags.mapValues { entry -> entry.value.toString() }
        Plasma.getInstance().setTags(normalized)
    }

    override fun showInAppPopup(screen: String, options: ReadableMap?, onResponse: Callback) {
        if (!Plasma.isInitialized()) {
            onResponse.invoke("Plasma SDK is not initialized")
            return
        }

        // Null option values are dropped the same way as in logEvent.
        val map = mutableMapOf<String, Any>().apply {
            options?.toHashMap()?.forEach { (key, value) ->
                if (value != null) {
                    put(key, value)
                }
            }
        }

        // This can be null when no activity is in the foreground; it is passed to the SDK as is.
        val activity: Activity? = reactApplicationContext.currentActivity
        Plasma.getInstance().showInAppPopup(screen, map, activity) { result ->
            result.onSuccess {
                onResponse.invoke(null)
            }.onFailure { e ->
                onResponse.invoke(e.message ?: "Failed to show in-app popup")
            }
        }
    }

    override fun simulateOverlayPush() = Unit

    /**
     * Builds plain Kotlin values so Arguments.makeNativeMap can turn the popup into a JavaScript
     * object; content is converted key by key.
     */
    private fun popupToMap(popup: InAppPopup): Map<String, Any?> {
        val contentMap = mutableMapOf<String, Any?>()
        // Nested JSON objects and arrays become maps and lists, and JSON null becomes null.
        popup.content.keys().forEach { key ->
            contentMap[key] = jsonToPlain(popup.content.opt(key))
        }
        return mapOf(
            "id" to popup.id,
            "name" to popup.name,
            "screen" to popup.screen,
            "content" to contentMap
        )
    }

    /**
     * NAME is the name JavaScript uses to look the module up.
     */
    companion object {
        const val NAME = "PlasmaBridge"
    }
}
