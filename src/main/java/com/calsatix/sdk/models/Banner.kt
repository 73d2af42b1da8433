package com.calsatix.sdk.models

import org.json.JSONObject

/**
 * Banner model with an image, a link and optional extra data.
 */
data class Banner(
    val id: String,
    val imageUrl: String,
    val url: String,
    val dataJson: JSONObject? = null
) {
    /**
     * Throws JSONException if id, image_url or url is missing; a data_json that is not an object
     * becomes null.
     */
    companion object {
        /**
         * Creates a Banner from a JSONObject.
         *
         * @param json The JSON representation of the banner
         * @return A Banner object
         */
        fun fromJson(json: JSONObject) = Banner(
            id = json.getString("id"),
            imageUrl = json.getString("image_url"),
            url = json.getString("url"),
            dataJson = json.optJSONObject("data_json")
        )
    }

    /**
     * Converts this Banner to a Map for serialization.
     *
     * @return A Map representation of this banner
     */
    fun toMap(): Map<String, Any> {
        // Keys are camelCase, unlike the snake_case keys fromJson reads.
        val map = mutableMapOf<String, Any>(
            "id" to id,
            "imageUrl" to imageUrl,
            "url" to url
        )
        // dataJson is left out when null because map values are non-null.
        dataJson?.let { map["dataJson"] = it }
        return map
    }
}
