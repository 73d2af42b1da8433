package com.calsatix.sdk.geofence

import org.json.JSONArray
import org.json.JSONObject

/** The server's zones response. */
data class ZonesResponse(
    val zones: List<GeofenceZone>,
    /** Seconds until the next refresh; falls back below when absent or not positive. */
    val refreshAfterSec: Long,
) {
    companion object {
        const val DEFAULT_REFRESH_AFTER_SEC = 3600L

        fun parse(body: String): ZonesResponse {
            val json = JSONObject(body)
            // A missing "zones" array parses as an empty list.
            val zones = GeofenceZone.listFromJson(json.optJSONArray("zones") ?: JSONArray())
            val refreshAfter = json.optLong("refresh_after_sec", DEFAULT_REFRESH_AFTER_SEC)
            // A missing key, 0 or -5 all become 3600 seconds, so the refresh interval is always
            // positive.
            return ZonesResponse(zones, if (refreshAfter > 0) refreshAfter else DEFAULT_REFRESH_AFTER_SEC)
        }
    }
}
