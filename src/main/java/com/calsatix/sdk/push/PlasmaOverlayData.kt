/*
 * Holds the settings for an overlay message and converts them to and from org.json objects.
 * fromJson reads each field under a camelCase key, and for most fields falls back to a snake_case
 * key; it uses the private array helpers in the companion to turn nested arrays into lists. toJson
 * writes camelCase keys back, except campaign_id and template_id, so its output can be fed
 * straight back into fromJson. Each nested action and media link is converted by PlasmaFCMAction
 * or PlasmaMediaLink through their own toJson and fromJson.
 */
package com.calsatix.sdk.push

import org.json.JSONArray
import org.json.JSONObject

/**
 * Data class for overlay configuration
 */
data class PlasmaOverlayData(
    val title: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val imageUrl: String? = null,
    val okButtonText: String? = null,
    val cancelButtonText: String? = null,
    val actions: List<String> = emptyList(),
    val actions2: List<PlasmaFCMAction> = emptyList(),
    val secondaryActions: List<String> = emptyList(),
    val secondaryActions2: List<PlasmaFCMAction> = emptyList(),
    val link: String? = null,
    val endPoint: String? = null,
    val method: String? = null,
    val reqBody: JSONObject? = null,
    val titleVisibility: Boolean = true,
    val descriptionVisibility: Boolean = true,
    val buttonOkVisibility: Boolean = true,
    val buttonCancelVisibility: Boolean = false,
    val buttonLayoutVisibility: Boolean = true,
    val imageVisibility: Boolean = false,
    val delay: Int = 0,
    val contactSupportNumber: String? = null,
    val toastMessage: String? = null,
    val socialMediaLinks: List<PlasmaMediaLink> = emptyList(),
    val showPushNotification: Boolean = false,
    val audioUrl: String? = null,
    val ttsText: String? = null,
    val ttsLanguage: String? = null,
    val enableAutoPlay: Boolean = false,
    val enablePause: Boolean = false,
    val campaignId: String? = null,
    val templateId: String? = null,
    val overlayMessageType: String? = null,
    val audioTitle: String? = null,
    val audioDescription: String? = null,
    val audioImageUrl: String? = null,
    val audioOkButtonText: String? = null,
    val audioCancelButtonText: String? = null,
    val lat: Double = 0.0,
    val lon: Double = 0.0
) {
    // Builds a new JSONObject on each call, so callers can change the result without affecting
    // this instance.
    fun toJson(): JSONObject = JSONObject().apply {
        // On the Android org.json object, put with a null value leaves the key out, so a null
        // title, description, image URL or button text is omitted just as the ?.let lines below
        // omit their fields.
        put("title", title)
        put("description", description)
        icon?.let { put("icon", it) }
        put("imageUrl", imageUrl)
        put("okButtonText", okButtonText)
        put("cancelButtonText", cancelButtonText)
        // Both action list pairs are always written, as an empty array [] when the list is empty,
        // so the keys are present even with no actions.
        put("actions", JSONArray(actions))
        val actions2Array = JSONArray()
        for (a in actions2) actions2Array.put(a.toJson())
        put("actions2", actions2Array)
        put("secondaryActions", JSONArray(secondaryActions))
        val secondaryActions2Array = JSONArray()
        for (a in secondaryActions2) secondaryActions2Array.put(a.toJson())
        put("secondaryActions2", secondaryActions2Array)
        put("titleVisibility", titleVisibility)
        put("descriptionVisibility", descriptionVisibility)
        put("buttonOkVisibility", buttonOkVisibility)
        put("buttonCancelVisibility", buttonCancelVisibility)
        put("buttonLayoutVisibility", buttonLayoutVisibility)
        put("imageVisibility", imageVisibility)
        put("delay", delay)
        link?.let { put("link", it) }
        endPoint?.let { put("endPoint", it) }
        method?.let { put("method", it) }
        reqBody?.let { put("reqBody", it) }
        contactSupportNumber?.let { put("contactSupportNumber", it) }
        toastMessage?.let { put("toastMessage", it) }
        // Unlike the action lists, the links key is skipped when the list is empty; fromJson turns
        // a missing key back into an empty list, so a round trip gives the same value.
        if (socialMediaLinks.isNotEmpty()) {
            put("socialMediaLinks", JSONArray().apply { socialMediaLinks.forEach { put(it.toJson()) } })
        }
        put("showPushNotification", showPushNotification)
        audioUrl?.let { put("audioUrl", it) }
        ttsText?.let { put("ttsText", it) }
        ttsLanguage?.let { put("ttsLanguage", it) }
        put("enableAutoPlay", enableAutoPlay)
        put("enablePause", enablePause)
        // These two keys are snake_case, matching the only keys fromJson reads for them; renaming
        // them here would make round-tripped objects lose the campaign and template ids.
        campaignId?.let { put("campaign_id", it) }
        templateId?.let { put("template_id", it) }
        overlayMessageType?.let { put("overlayMessageType", it) }
        audioTitle?.let { put("audioTitle", it) }
        audioDescription?.let { put("audioDescription", it) }
        audioImageUrl?.let { put("audioImageUrl", it) }
        audioOkButtonText?.let { put("audioOkButtonText", it) }
        audioCancelButtonText?.let { put("audioCancelButtonText", it) }
        // The coordinates are always written, including the 0.0 default, so a reader cannot tell a
        // missing location from a real 0.0 position.
        put("lat", lat)
        put("lon", lon)
    }

    // Each helper returns an empty list for a null array, so a key that fromJson does not find
    // gives an empty list rather than a failure.
    companion object {
        /**
         * Keeps the array length, converting each element with optString; for example, ["a", 5]
         * becomes ["a", "5"].
         */
        private fun jsonArrayToStringList(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).map { arr.optString(it) }
        }

        /**
         * mapNotNull drops elements that are not JSON objects, along with any null that fromJson
         * yields, so the list can be shorter than the array; for example, [{...}, "x"] gives at
         * most one action.
         */
        private fun parseFCMActions(arr: JSONArray?): List<PlasmaFCMAction> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { obj -> PlasmaFCMAction.fromJson(obj) } }
        }

        private fun parseMediaLinks(arr: JSONArray?): List<PlasmaMediaLink> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { obj -> PlasmaMediaLink.fromJson(obj) } }
        }

        /**
         * The camelCase key wins when both forms exist; for example, {"titleVisibility": true,
         * "title_visibility": false} gives true, and {"body": "Hi"} sets description to "Hi".
         * Booleans nest the snake_case lookup as the default of the camelCase lookup, falling back
         * to the constructor's default. The campaign, template, message type and audio title,
         * description and image fields read a single key with optString, and an empty string
         * becomes null. Icon, link, method, delay and the coordinates also read only one key.
         */
        fun fromJson(json: JSONObject): PlasmaOverlayData = PlasmaOverlayData(
            title = json.optStringOrNull("title"),
            description = json.optStringOrNull("description") ?: json.optStringOrNull("body"),
            icon = json.optStringOrNull("icon"),
            imageUrl = json.optStringOrNull("imageUrl") ?: json.optStringOrNull("image_url"),
            okButtonText = json.optStringOrNull("okButtonText") ?: json.optStringOrNull("ok_button_text"),
            cancelButtonText = json.optStringOrNull("cancelButtonText") ?: json.optStringOrNull("cancel_button_text"),
            actions = jsonArrayToStringList(json.optJSONArray("actions")),
            actions2 = parseFCMActions(json.optJSONArray("actions2")),
            secondaryActions = jsonArrayToStringList(json.optJSONArray("secondaryActions") ?: json.optJSONArray("secondary_actions")),
            secondaryActions2 = parseFCMActions(json.optJSONArray("secondaryActions2") ?: json.optJSONArray("secondary_actions2")),
            link = json.optStringOrNull("link"),
            endPoint = json.optStringOrNull("endPoint") ?: json.optStringOrNull("end_point"),
            method = json.optStringOrNull("method"),
            reqBody = json.optJSONObject("reqBody") ?: json.optJSONObject("req_body"),
            titleVisibility = json.optBoolean("titleVisibility", json.optBoolean("title_visibility", true)),
            descriptionVisibility = json.optBoolean("descriptionVisibility", json.optBoolean("description_visibility", true)),
            buttonOkVisibility = json.optBoolean("buttonOkVisibility", json.optBoolean("button_ok_visibility", true)),
            buttonCancelVisibility = json.optBoolean("buttonCancelVisibility", json.optBoolean("button_cancel_visibility", false)),
            buttonLayoutVisibility = json.optBoolean("buttonLayoutVisibility", json.optBoolean("button_layout_visibility", true)),
            imageVisibility = json.optBoolean("imageVisibility", json.optBoolean("image_visibility", false)),
            delay = json.optInt("delay", 0),
            contactSupportNumber = json.optStringOrNull("contactSupportNumber") ?: json.optStringOrNull("contact_support_number"),
            toastMessage = json.optStringOrNull("toastMessage") ?: json.optStringOrNull("toast_message"),
            socialMediaLinks = parseMediaLinks(json.optJSONArray("socialMediaLinks") ?: json.optJSONArray("social_media_links")),
            showPushNotification = json.optBoolean("showPushNotification", json.optBoolean("show_push_notification", false)),
            audioUrl = json.optStringOrNull("audioUrl") ?: json.optStringOrNull("audio_url"),
            ttsText = json.optStringOrNull("ttsText") ?: json.optStringOrNull("tts_text"),
            ttsLanguage = json.optStringOrNull("ttsLanguage") ?: json.optStringOrNull("tts_language"),
            enableAutoPlay = json.optBoolean("enableAutoPlay", json.optBoolean("enable_auto_play", false)),
            enablePause = json.optBoolean("enablePause", json.optBoolean("enable_pause", false)),
            campaignId = json.optString("campaign_id").takeIf { it.isNotEmpty() },
            templateId = json.optString("template_id").takeIf { it.isNotEmpty() },
            overlayMessageType = json.optString("overlayMessageType").takeIf { it.isNotEmpty() },
            audioTitle = json.optString("audioTitle").takeIf { it.isNotEmpty() },
            audioDescription = json.optString("audioDescription").takeIf { it.isNotEmpty() },
            audioImageUrl = json.optString("audioImageUrl").takeIf { it.isNotEmpty() },
            audioOkButtonText = json.optStringOrNull("audioOkButtonText") ?: json.optStringOrNull("audio_ok_button_text"),
            audioCancelButtonText = json.optStringOrNull("audioCancelButtonText") ?: json.optStringOrNull("audio_cancel_button_text"),
            lat = json.optDouble("lat", 0.0),
            lon = json.optDouble("lon", 0.0)
        )
    }
}
