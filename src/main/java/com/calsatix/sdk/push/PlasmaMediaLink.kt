/*
 * Models a link with optional prefix and suffix images, link text and size strings, and converts
 * it to and from JSON. toJson writes camelCase keys, which fromJson reads first before falling
 * back to snake_case spellings.
 */
package com.calsatix.sdk.push

import org.json.JSONObject

/**
 * A link with optional prefix/suffix images shown inside a push notification.
 */
data class PlasmaMediaLink(
    val prefixImage: String? = null,
    val suffixImage: String? = null,
    val link: String,
    val linkText: String? = null,
    val height: String? = null,
    val width: String? = null
) {
    /**
     * Null fields are skipped rather than written as JSON null, so their keys are absent; link is
     * always written.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        if (prefixImage != null) json.put("prefixImage", prefixImage)
        if (suffixImage != null) json.put("suffixImage", suffixImage)
        json.put("link", link)
        if (linkText != null) json.put("linkText", linkText)
        if (height != null) json.put("height", height)
        if (width != null) json.put("width", width)
        return json
    }

    companion object {
        /**
         * A missing link becomes an empty string rather than an error, and only height and width
         * have no snake_case fallback.
         */
        fun fromJson(json: JSONObject): PlasmaMediaLink {
            return PlasmaMediaLink(
                prefixImage = json.optStringOrNull("prefixImage") ?: json.optStringOrNull("prefix_image"),
                suffixImage = json.optStringOrNull("suffixImage") ?: json.optStringOrNull("suffix_image"),
                link = json.optString("link", ""),
                linkText = json.optStringOrNull("linkText") ?: json.optStringOrNull("link_text"),
                height = json.optStringOrNull("height"),
                width = json.optStringOrNull("width")
            )
        }
    }
}
