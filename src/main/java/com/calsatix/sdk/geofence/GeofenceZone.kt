package com.calsatix.sdk.geofence

import org.json.JSONArray
import org.json.JSONObject

/**
 * A Plasma-managed merchant zone. Mirrors the zone JSON object shape:
 * {geofence_id, lat, lon, radius_m, priority}.
 */
data class GeofenceZone(
    val id: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Float,
    val priority: Int,
) {
    /**
     * Uses the same keys fromJson reads. The Float radius widens to a double exactly, so it
     * survives a round trip.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("geofence_id", id)
        .put("lat", lat)
        .put("lon", lon)
        .put("radius_m", radiusM)
        .put("priority", priority)

    companion object {
        fun fromJson(json: JSONObject): GeofenceZone? {
            // A missing key gives an empty string. Trimming also rejects ids made only of
            // whitespace.
            val id = json.optString("geofence_id").trim()
            // The NaN default makes a missing or non-numeric value fail the isFinite check below.
            val lat = json.optDouble("lat", Double.NaN)
            val lon = json.optDouble("lon", Double.NaN)
            val radiusM = json.optDouble("radius_m", Double.NaN)
            // Drop entries with a blank id, non-finite or out-of-range
            // coordinates, or a non-positive radius.
            if (id.isEmpty() || !lat.isFinite() || lat !in -90.0..90.0 ||
                !lon.isFinite() || lon !in -180.0..180.0 ||
                !radiusM.isFinite() || radiusM <= 0.0
            ) return null
            // Priority is not validated and defaults to 0.
            return GeofenceZone(id, lat, lon, radiusM.toFloat(), json.optInt("priority", 0))
        }

        // Non-object entries and invalid zones are skipped; the order of valid ones is kept.
        fun listFromJson(arr: JSONArray): List<GeofenceZone> =
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { fromJson(it) } }
    }
}
