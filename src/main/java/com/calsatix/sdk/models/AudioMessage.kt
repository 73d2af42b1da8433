/*
 * Models audio-message entries and converts them to and from org.json objects, either one at a
 * time or as a JSON object that maps each trigger name to an array of entries. parseByTrigger
 * passes each array element through fromJson, and the companion toJson passes each entry through
 * the instance toJson, so the two directions mirror each other. Optional fields that are absent or
 * empty are read as null, and null fields are left out on write.
 */
package com.calsatix.sdk.models

import org.json.JSONArray
import org.json.JSONObject

/**
 * An audio-message library entry associated with a trigger.
 *
 * @property key        Lookup key of the entry.
 * @property condition  Optional free-form condition.
 * @property priority   Priority of the entry.
 * @property text       Optional human-readable text.
 * @property url        Optional play URL.
 * @property language   Optional language code (e.g. "en").
 */
data class AudioMessage(
    val key: String,
    val condition: Any?,
    val priority: Int,
    val text: String?,
    val url: String?,
    val language: String?
) {
    companion object {
        private fun JSONObject.optStringOrNull(name: String): String? {
            // A missing key or an explicit JSON null counts as absent before any string is read.
            if (isNull(name)) return null
            val v = optString(name)
            // An empty string also becomes null, so "" and a missing field read back the same way.
            return if (v.isNotEmpty()) v else null
        }

        /**
         * getString throws JSONException when "key" is missing; priority falls back to 0.
         */
        fun fromJson(json: JSONObject): AudioMessage = AudioMessage(
            key = json.getString("key"),
            condition = when (val c = json.opt("condition")) {
                // opt gives JSONObject.NULL for an explicit null and null for a missing key, and
                // both become Kotlin null; any other value, such as a string, number or object, is
                // kept as it is.
                JSONObject.NULL, null -> null
                else -> c
            },
            priority = json.optInt("priority", 0),
            text = json.optStringOrNull("text"),
            url = json.optStringOrNull("url"),
            language = json.optStringOrNull("language")
        )

        fun parseByTrigger(json: JSONObject): Map<String, List<AudioMessage>> {
            val result = mutableMapOf<String, MutableList<AudioMessage>>()
            json.keys().asSequence().forEach { trigger ->
                val arr = json.optJSONArray(trigger) ?: JSONArray()
                val items = mutableListOf<AudioMessage>()
                for (i in 0 until arr.length()) {
                    // Elements that are not objects are skipped, so [{"key":"a"}, 5] yields one
                    // entry.
                    val obj = arr.optJSONObject(i) ?: continue
                    items.add(fromJson(obj))
                }
                // A trigger whose value is not an array still gets an entry, holding an empty
                // list.
                result[trigger] = items
            }
            return result
        }

        fun toJson(byTrigger: Map<String, List<AudioMessage>>): JSONObject {
            val root = JSONObject()
            byTrigger.forEach { (trigger, list) ->
                val arr = JSONArray()
                list.forEach { entry -> arr.put(entry.toJson()) }
                root.put(trigger, arr)
            }
            return root
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("key", key)
        put("priority", priority)
        // Null optional fields are omitted, so fromJson on this output reads them back as null.
        condition?.let { put("condition", it) }
        text?.let { put("text", it) }
        url?.let { put("url", it) }
        language?.let { put("language", it) }
    }
}
