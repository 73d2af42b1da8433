@file:JvmName("PlasmaNotificationDataKt")

package com.calsatix.sdk.push

import org.json.JSONObject

/**
 * Returns the string value for [key], or null when the key is missing,
 * holds JSON null, or holds the literal string "null".
 */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key) || optString(key) == "null") null else optString(key)
