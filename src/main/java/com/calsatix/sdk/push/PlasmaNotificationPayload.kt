package com.calsatix.sdk.push

import org.json.JSONObject

/**
 * Parsed notification payload, discriminated by [templateType].
 *
 * Wire shape:
 * ```json
 * {
 *   "template_type": "PUSH" | "OVERLAY",
 *   "template_data": { ...PlasmaPushData or PlasmaOverlayData fields... }
 * }
 * ```
 * When `template_data` is absent, the fields are read from the top-level object.
 *
 * Usage:
 * ```kotlin
 * val payload = PlasmaNotificationPayload.fromJson(notificationJsonObj)
 * when (payload.templateType) {
 *     PlasmaNotificationPayload.TYPE_OVERLAY -> payload.overlayData?.let { showOverlay(it) }
 *     else                                  -> payload.pushData?.let       { showPush(it) }
 * }
 * ```
 */
data class PlasmaNotificationPayload(
    /** One of [TYPE_PUSH] or [TYPE_OVERLAY]. */
    val templateType: String,

    /** Non-null when [templateType] == [TYPE_PUSH]. */
    val pushData: PlasmaPushData? = null,

    /** Non-null when [templateType] == [TYPE_OVERLAY]. */
    val overlayData: PlasmaOverlayData? = null
) {
    companion object {
        const val TYPE_PUSH = "PUSH"
        const val TYPE_OVERLAY = "OVERLAY"

        /** Parses the notification JSONObject; unknown template types are treated as PUSH. */
        fun fromJson(json: JSONObject): PlasmaNotificationPayload {
            // Kotlin's uppercase() ignores the device locale, so "overlay" or "Overlay" still
            // matches TYPE_OVERLAY. A missing key defaults to PUSH.
            val type = json.optString("template_type", TYPE_PUSH)
                .uppercase()

            // Any other value, including an empty or misspelled one, takes the PUSH branch. Only
            // one of pushData or overlayData is filled.
            return if (type == TYPE_OVERLAY) {
                // template_data is used only when it is a JSON object. Otherwise the whole
                // top-level payload, including template_type, goes to the parser.
                PlasmaNotificationPayload(
                    templateType = TYPE_OVERLAY,
                    overlayData = PlasmaOverlayData.fromJson(
                        json.optJSONObject("template_data") ?: json
                    )
                )
            } else {
                PlasmaNotificationPayload(
                    templateType = TYPE_PUSH,
                    pushData = PlasmaPushData.fromJson(
                        json.optJSONObject("template_data") ?: json
                    )
                )
            }
        }
    }
}
