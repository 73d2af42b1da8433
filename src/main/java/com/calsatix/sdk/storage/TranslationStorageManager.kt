/*
 * Caches translation maps per language in the same preferences file name that StorageManager uses.
 * Each language gets three keys, each a prefix plus the language code: the map as JSON text, its
 * etag, and its last-modified value. saveTranslations writes all three in a single edit, and the
 * getters read each one back independently.
 */
package com.calsatix.sdk.storage

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Manages local persistence of translations.
 * Uses SharedPreferences for storing translations per language.
 */
internal class TranslationStorageManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("com.calsatix.sdk.prefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_TRANSLATIONS_PREFIX = "translations_"
        // The base prefix "translations_" also begins this key and the last-modified key; for
        // example, "translations_etag_en" is both the etag key for "en" and the map key for a
        // language named "etag_en".
        private const val KEY_TRANSLATIONS_ETAG_PREFIX = "translations_etag_"
        private const val KEY_TRANSLATION_API_KEY = "translation_api_key"
        private const val KEY_TRANSLATIONS_LAST_MODIFIED_PREFIX = "translations_last_modified_"
    }

    fun saveTranslations(
        language: String,
        translations: Map<String, String>,
        etag: String?,
        lastModified: String? = null
    ) {
        val json = JSONObject()
        for ((k, v) in translations) {
            json.put(k, v)
        }
        // SharedPreferences treats putString with null as a removal, so passing a null etag or
        // lastModified erases any stored value for that language.
        prefs.edit()
            .putString("$KEY_TRANSLATIONS_PREFIX$language", json.toString())
            .putString("$KEY_TRANSLATIONS_ETAG_PREFIX$language", etag)
            .putString("$KEY_TRANSLATIONS_LAST_MODIFIED_PREFIX$language", lastModified)
            .apply()
    }

    fun getTranslations(language: String): Map<String, String>? {
        val jsonStr = prefs.getString("$KEY_TRANSLATIONS_PREFIX$language", null) ?: return null
        return try {
            val json = JSONObject(jsonStr)
            val map = mutableMapOf<String, String>()
            for (key in json.keys()) {
                // Values that are not strings come back in their string form; a JSON null falls
                // back to the key itself.
                map[key] = json.optString(key, key)
            }
            map
        } catch (e: Exception) {
            // Unparseable JSON returns null, the same result as having nothing cached, so callers
            // cannot tell the two cases apart.
            null
        }
    }

    fun getTranslationsETag(language: String): String? {
        return prefs.getString("$KEY_TRANSLATIONS_ETAG_PREFIX$language", null)
    }

    fun getTranslationsLastModified(language: String): String? {
        return prefs.getString("$KEY_TRANSLATIONS_LAST_MODIFIED_PREFIX$language", null)
    }

    // MARK: - Translation API Key

    fun saveTranslationApiKey(apiKey: String) {
        prefs.edit().putString(KEY_TRANSLATION_API_KEY, apiKey).apply()
    }

    fun getSavedTranslationApiKey(): String? {
        return prefs.getString(KEY_TRANSLATION_API_KEY, null)
    }

    fun clearLastModified() {
        val editor = prefs.edit()
        // all lists every key in the shared file, but only last-modified keys match the prefix, so
        // cached maps and etags stay in place.
        val allKeys = prefs.all.keys
        for (key in allKeys) {
            if (key.startsWith(KEY_TRANSLATIONS_LAST_MODIFIED_PREFIX)) {
                editor.remove(key)
            }
        }
        editor.apply()
    }
}
