/*
 * Copies each top-level key of a JSON object into a map of string values.
 */
package com.calsatix.sdk.models

import org.json.JSONObject

object Translation {
    fun mapFromJson(json: JSONObject): Map<String, String> {
        val out = mutableMapOf<String, String>()
        json.keys().forEach { key ->
            out[key] = json.optString(key, key)
        }
        return out
    }
}
