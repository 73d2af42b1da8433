/*
 * Parses a popup template from a JSON object into an immutable value.
 */
package com.calsatix.sdk.models

import org.json.JSONObject

/**
 * A popup message template from the API.
 */
data class InAppPopup(
    val id: String,
    val name: String,
    val screen: String,
    val content: JSONObject
) {
    companion object {
        /**
         * Only id is required, and getString throws when it is missing; name and screen default to
         * empty strings and content to an empty object.
         */
        fun fromJson(json: JSONObject): InAppPopup {
            return InAppPopup(
                id = json.getString("id"),
                name = json.optString("name", ""),
                screen = json.optString("screen", ""),
                content = json.optJSONObject("content") ?: JSONObject()
            )
        }
    }
}
