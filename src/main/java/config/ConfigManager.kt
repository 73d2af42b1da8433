/*
 * Reads config.json on every getConfig call, preferring a copy in the files dir over the bundled
 * asset. It converts one top-level object to a React Native map through jsonToPlain. getInstance
 * builds a new, stateless manager each time.
 */
package config

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.io.File
import mapper.jsonToPlain
import org.json.JSONObject

/**
 * The app's config JSON: the one shipped in assets, or a [FILE_NAME] in the app's files dir when
 * present, read on each call.
 */
class ConfigManager private constructor(private val context: Context) {

    /** The key's object as a map, else [defaultValue] parsed as a JSON object, else null. */
    fun getConfig(key: String, defaultValue: String?): WritableMap? {
        // A key whose value isn't a JSON object counts as absent. A defaultValue that isn't valid
        // JSON makes JSONObject throw.
        val value = read().optJSONObject(key) ?: defaultValue?.let { JSONObject(it) } ?: return null
        @Suppress("UNCHECKED_CAST")
        return Arguments.makeNativeMap(jsonToPlain(value) as Map<String, Any?>)
    }

    private fun read(): JSONObject {
        val local = File(context.filesDir, FILE_NAME)
        val text = if (local.exists()) local.readText() else context.assets.open(FILE_NAME).bufferedReader().use { it.readText() }
        return JSONObject(text)
    }

    companion object {
        const val FILE_NAME = "config.json"

        fun getInstance(context: Context) = ConfigManager(context.applicationContext)
    }
}
