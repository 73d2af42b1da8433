/*
 * Computes the haversine great-circle distance on a sphere of mean Earth radius.
 */
package com.calsatix.sdk.geofence

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal object Geo {
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Great-circle (haversine) distance in metres between two points given in degrees. */
    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).let { it * it }
        // Example: two points one degree of latitude apart on one meridian give sqrt(a) =
        // sin(0.5°) ≈ 0.0087265, so the result is 2 × 6,371,000 × 0.0087266 ≈ 111,195 m.
        return 2 * EARTH_RADIUS_M * asin(sqrt(a))
    }
}
