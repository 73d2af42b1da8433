package com.calsatix.sdk.models

import org.json.JSONObject

/**
 * Represents an in-app message in the Plasma system.
 *
 * @property id Unique identifier for the message
 * @property campaignId Campaign identifier this message belongs to
 * @property content Content of the message
 * @property trigger Trigger configuration for the message
 * @property frequency Frequency rules for the message
 * @property priority Priority of the message
 */
data class InAppMessage(
    val id: String,
    val campaignId: String,
    val content: JSONObject,
    val trigger: Trigger,
    val frequency: Frequency,
    val priority: Int
) {
    /**
     * Defines trigger conditions for an in-app message.
     *
     * @property type Trigger type
     * @property eventName Name of the event to trigger on
     */
    data class Trigger(
        val type: String,
        val eventName: String?
    )

    /**
     * Defines frequency rules for an in-app message.
     *
     * @property type Frequency type
     * @property count Count for the frequency rule
     */
    data class Frequency(
        val type: String,
        val count: Int
    )

    companion object {
        /**
         * Creates an InAppMessage instance from JSON.
         *
         * @param json JSONObject containing the in-app message data
         * @return InAppMessage instance
         */
        fun fromJson(json: JSONObject): InAppMessage {
            // Throws JSONException if id, campaign_id, content, trigger, frequency, trigger.type
            // or frequency.type is missing. A missing event_name comes back from optString as an
            // empty string. count and priority default to 0.
            return InAppMessage(
                id = json.getString("id"),
                campaignId = json.getString("campaign_id"),
                content = json.getJSONObject("content"),
                trigger = Trigger(
                    type = json.getJSONObject("trigger").getString("type"),
                    eventName = json.getJSONObject("trigger").optString("event_name")
                ),
                frequency = Frequency(
                    type = json.getJSONObject("frequency").getString("type"),
                    count = json.getJSONObject("frequency").optInt("count", 0)
                ),
                priority = json.optInt("priority", 0)
            )
        }
    }
}
