/*
 * Holds an action button's label, target URL and optional icon, and builds one from JSON,
 * defaulting missing text and URL to empty strings.
 */
package com.calsatix.sdk.push

import org.json.JSONObject

/**
 * Represents an action button shown below a Plasma notification.
 */
data class PlasmaActionButton(
    val text: String,
    val url: String,
    val icon: String? = null,
) {
    companion object {
        fun fromJson(json: JSONObject): PlasmaActionButton = PlasmaActionButton(
            text = json.optString("text", ""),
            url  = json.optString("url", ""),
            icon = json.optStringOrNull("icon"),
        )
    }
}
