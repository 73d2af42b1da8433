/*
 * Turns a PUSH notification's JSON object into an immutable PlasmaPushData through the companion's
 * fromJson. A missing title or body becomes an empty string, and a missing timer duration becomes
 * null.
 */
package com.calsatix.sdk.push

import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
// PUSH  (template_type == "PUSH")
// ─────────────────────────────────────────────────────────────────────────────

/** Content of a PUSH template notification. */
data class PlasmaPushData(
    val title: String,
    val body: String,
    val icon: String? = null,
    val image: String? = null,
    val clickAction: String? = null,
    val buttons: List<PlasmaActionButton> = emptyList(),
    /** Timer duration; null when absent or JSON null. */
    val timerDuration: Long? = null,
    val timerEndTime: String? = null,
    val isChronometer: Boolean = false,
    /** Custom data object from the payload. */
    val data: JSONObject? = null
) {
    companion object {
        fun fromJson(json: JSONObject): PlasmaPushData {
            val buttonsArr = json.optJSONArray("buttons")
            // Entries that are not JSON objects are dropped by mapNotNull, so an array like [obj,
            // 5, obj] yields two buttons. A missing or non-array "buttons" key gives an empty
            // list.
            val buttons = buttonsArr?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { PlasmaActionButton.fromJson(it) }
                }
            } ?: emptyList()

            // timer_duration is checked with has and isNull first because optLong alone returns 0
            // for a missing or null key, which would look like a real zero duration.
            return PlasmaPushData(
                title = json.optString("title", ""),
                body = json.optString("body", ""),
                icon = json.optStringOrNull("icon"),
                image = json.optStringOrNull("image"),
                clickAction = json.optStringOrNull("click_action"),
                buttons = buttons,
                timerDuration = if (json.has("timer_duration") && !json.isNull("timer_duration"))
                    json.optLong("timer_duration") else null,
                timerEndTime = json.optStringOrNull("timer_end_time"),
                isChronometer = json.optBoolean("is_chronometer", false),
                data = json.optJSONObject("data")
            )
        }
    }
}
