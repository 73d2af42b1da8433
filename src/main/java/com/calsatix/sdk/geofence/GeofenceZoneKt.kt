@file:JvmName("GeofenceZoneKt")

package com.calsatix.sdk.geofence

/**
 * Compute the incremental registration diff between two zone sets.
 *
 * "Changed" means: same [GeofenceZone.id] but different lat, lon, or radiusM.
 * A changed zone appears only in [ZoneDiff.toAdd] — it is NOT added to
 * [ZoneDiff.toRemoveIds], since re-adding a geofence with an already
 * registered request ID replaces it.
 *
 * Zones in [zones] that are identical to [previous]: excluded from [ZoneDiff.toAdd]
 * so we never re-register them in the common stable-zone-set case.
 *
 * Zones in [previous] absent from [zones] (by ID): emitted in [ZoneDiff.toRemoveIds].
 * These are the geofences that must be explicitly removed from Play Services — they
 * are NEVER removed when they are still present in the new set.
 */
fun diffZones(previous: List<GeofenceZone>, zones: List<GeofenceZone>): ZoneDiff {
    val previousById = LinkedHashMap<String, GeofenceZone>(previous.size.coerceAtLeast(16))
    // If previous has duplicate ids, the last entry wins.
    for (zone in previous) previousById[zone.id] = zone
    val serverIdSet = zones.map { it.id }.toSet()
    // Follows the order of previous, one entry per id.
    val toRemoveIds = previousById.keys.filter { it !in serverIdSet }
    val toAdd = ArrayList<GeofenceZone>()
    for (zone in zones) {
        // Example: previous A(1,1,100), B; zones A(1,1,150), C gives toAdd [A, C] and toRemoveIds
        // [B].
        val prev = previousById[zone.id]
        // Include in toAdd if: (1) no prior entry, or (2) coordinates/radius changed.
        // Skip identical entries — they are already registered with Play Services.
        if (prev == null || !sameRegistration(prev, zone)) toAdd.add(zone)
    }
    return ZoneDiff(toAdd, toRemoveIds)
}

/** True when lat, lon, and radius are all exactly equal (re-registration unnecessary). */
private fun sameRegistration(a: GeofenceZone, b: GeofenceZone): Boolean =
    a.lat == b.lat && a.lon == b.lon && a.radiusM == b.radiusM
