package com.calsatix.sdk.geofence

/**
 * The add/remove set between the zones the OS already holds and the zones the server most recently
 * returned, so a refresh only re-registers what changed instead of removing and re-adding every
 * geofence.
 */
data class ZoneDiff(val toAdd: List<GeofenceZone>, val toRemoveIds: List<String>) {
    /**
     * True when the OS already holds exactly the server's zones.
     */
    val isEmpty: Boolean get() = toAdd.isEmpty() && toRemoveIds.isEmpty()
}
