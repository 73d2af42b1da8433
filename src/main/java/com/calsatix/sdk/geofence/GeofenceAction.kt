package com.calsatix.sdk.geofence

import com.google.android.gms.location.Geofence

/**
 * Pure geofence helpers.
 *
 * Request-id scheme: every geofence is registered with the id
 * `"$REQUEST_ID_PREFIX$zoneId"`, which lets the zone id be recovered from a
 * triggering geofence's request id.
 */
object GeofenceAction {

    /**
     * Changing this prefix stops zoneIdOf from matching geofences already registered under the old
     * one.
     */
    private const val REQUEST_ID_PREFIX = "plasma:"

    /** Namespaced request id for a zone. */
    fun requestId(zoneId: String): String = "$REQUEST_ID_PREFIX$zoneId"

    /**
     * Reverse-maps a triggering geofence's request id back to the zone id.
     * Returns null for any id that did not come from Plasma. Only a
     * well-formed, non-blank `"plasma:<zoneId>"` yields a zone id.
     */
    fun zoneIdOf(requestId: String?): String? {
        if (requestId == null || !requestId.startsWith(REQUEST_ID_PREFIX)) return null
        val zoneId = requestId.removePrefix(REQUEST_ID_PREFIX)
        // A bare "plasma:" or a prefix followed only by whitespace yields null, not a blank zone
        // id.
        return zoneId.takeIf { it.isNotBlank() }
    }

    /**
     * Maps a `Geofence.GEOFENCE_TRANSITION_*` code to the event `action` string.
     * Returns null for any other transition.
     */
    fun fromTransition(transition: Int): String? = when (transition) {
        // Dwell (4) and any other transition code fall through to null.
        Geofence.GEOFENCE_TRANSITION_ENTER -> "enter"
        Geofence.GEOFENCE_TRANSITION_EXIT -> "exit"
        else -> null
    }
}
