/*
 * Keeps the geofence SDK's state in one private SharedPreferences file: an enabled flag, base URL,
 * ETag, the last saved zone list, its refresh interval, and the time and place of the last save.
 * `saveZones` writes the zones and refresh metadata in a single editor batch, so they are
 * committed together. `zones()` reads the list back, and `clearZones` drops it along with the
 * refresh metadata. All writes use `apply()`, so they are asynchronous.
 */
package com.calsatix.sdk.geofence

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Persists server-assigned geofence zones so they survive app kills and device
 * reboots ([PlasmaGeofenceBootReceiver] re-registers from here). Geofence
 * registration itself is handled by [GeofenceRegistrar]; this is just state.
 */
class GeofenceStore(context: Context) {

    private val prefs = context.getSharedPreferences("com.calsatix.sdk.geofence", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    var baseUrl: String?
        get() = prefs.getString(KEY_BASE_URL, null)
        set(value) = prefs.edit().putString(KEY_BASE_URL, value).apply()

    /**
     * Returns the default until `saveZones` has stored a value; `clearZones` does not remove it.
     */
    val refreshAfterSec: Long
        get() = prefs.getLong(KEY_REFRESH_AFTER_SEC, ZonesResponse.DEFAULT_REFRESH_AFTER_SEC)

    val lastRefreshAt: Long
        get() = prefs.getLong(KEY_LAST_REFRESH_AT, 0L)

    /**
     * SharedPreferences has no double type, so each coordinate is stored as its raw 64-bit
     * pattern. Both keys must be present, otherwise the result is null.
     */
    val lastRefreshLocation: Pair<Double, Double>?
        get() = if (prefs.contains(KEY_LAST_LAT) && prefs.contains(KEY_LAST_LON)) {
            prefs.getLong(KEY_LAST_LAT, 0L).let { Double.fromBits(it) } to
                prefs.getLong(KEY_LAST_LON, 0L).let { Double.fromBits(it) }
        } else null

    var etag: String?
        get() = prefs.getString(KEY_ETAG, null)
        set(value) = prefs.edit().putString(KEY_ETAG, value).apply()

    fun saveZones(
        zones: List<GeofenceZone>,
        refreshAfterSec: Long,
        lat: Double?,
        lon: Double?,
    ) {
        val json = JSONArray().apply { zones.forEach { put(it.toJson()) } }.toString()
        prefs.edit().apply {
            putString(KEY_ZONES, json)
            putLong(KEY_REFRESH_AFTER_SEC, refreshAfterSec)
            // Stored in epoch milliseconds, whereas the refresh interval is in seconds.
            putLong(KEY_LAST_REFRESH_AT, System.currentTimeMillis())
            // A location is kept only when both coordinates are given. If either is null, both
            // keys are removed, so a stale location never sits beside a fresh zone list.
            if (lat != null && lon != null) {
                putLong(KEY_LAST_LAT, lat.toRawBits())
                putLong(KEY_LAST_LON, lon.toRawBits())
            } else {
                remove(KEY_LAST_LAT)
                remove(KEY_LAST_LON)
            }
        }.apply()
    }

    /**
     * A missing key reads as an empty JSON array. Malformed JSON yields an empty list, and
     * `listFromJson` drops individual invalid entries.
     */
    fun zones(): List<GeofenceZone> = try {
        GeofenceZone.listFromJson(JSONArray(prefs.getString(KEY_ZONES, "[]") ?: "[]"))
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * Leaves `enabled`, `baseUrl` and the stored refresh interval untouched.
     */
    fun clearZones() {
        prefs.edit()
            .remove(KEY_ZONES)
            .remove(KEY_LAST_REFRESH_AT)
            .remove(KEY_LAST_LAT)
            .remove(KEY_LAST_LON)
            .remove(KEY_ETAG)
            .apply()
    }

    private companion object {
        const val KEY_ZONES = "zones"
        const val KEY_ENABLED = "enabled"
        const val KEY_BASE_URL = "base_url"
        const val KEY_REFRESH_AFTER_SEC = "refresh_after_sec"
        const val KEY_LAST_REFRESH_AT = "last_refresh_at"
        const val KEY_LAST_LAT = "last_refresh_lat"
        const val KEY_LAST_LON = "last_refresh_lon"
        // Cleared together with zones in `clearZones`.
        const val KEY_ETAG = "etag"
    }
}
