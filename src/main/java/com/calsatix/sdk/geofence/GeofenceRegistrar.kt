package com.calsatix.sdk.geofence

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

/**
 * Registers / clears Plasma merchant zones with Google Play Services geofencing.
 */
object GeofenceRegistrar {

    private const val TAG = "PlasmaGeofence"
    /**
     * Applies to each Tasks.await separately, so replaceAll can block for up to 30 s (one remove
     * plus one add). A timeout throws while the Play Services task keeps running.
     */
    private const val TASK_TIMEOUT_S = 15L

    /**
     * Action of the transition broadcast; part of the identity of the
     * [PendingIntent] from [PendingIntent.getBroadcast], so every registration
     * from this SDK replaces/cancels the same intent.
     */
    private const val ACTION = "com.calsatix.sdk.GEOFENCE_TRANSITION"

    /** True when ACCESS_FINE_LOCATION has been granted. */
    fun hasLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Android 10+ requires ACCESS_BACKGROUND_LOCATION for geofencing that can
     * react while the app/device is not in the foreground. A previously granted
     * foreground-only permission is therefore insufficient for this capability.
     */
    private fun hasBackgroundPermission(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Replaces all geofences registered with our broadcast intent by [zones]
     * (removes the previously registered set first, then adds). Returns the
     * number registered.
     */
    fun replaceAll(context: Context, zones: List<GeofenceZone>): Int {
        val client = LocationServices.getGeofencingClient(context)
        val pending = pendingIntent(context)
        // Clears everything registered with this PendingIntent, so zones not in the list are
        // dropped. Tasks.await throws if called on the main thread, so every caller needs a worker
        // thread.
        Tasks.await(client.removeGeofences(pending), TASK_TIMEOUT_S, TimeUnit.SECONDS)
        // An empty list only clears. GeofencingRequest cannot be built with no geofences.
        if (zones.isEmpty()) return 0
        // Result is not acted on; registration proceeds either way.
        hasBackgroundPermission(context)
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(0)
            .addGeofences(zones.map { geofenceFor(it) })
            .build()
        // The caller must hold location permission, or addGeofences fails with a
        // SecurityException. If this add fails or times out, the removal above has already run and
        // no zones are left registered.
        @Suppress("MissingPermission")
        Tasks.await(
            client.addGeofences(request, pending),
            TASK_TIMEOUT_S,
            TimeUnit.SECONDS,
        )
        return zones.size
    }

    /**
     * Reconciles Google Play Services with a new zone set incrementally.
     *
     * Computes the diff between [previous] and [zones] (keyed on
     * [GeofenceZone.id]) and only removes zones that are leaving the set,
     * adding only zones that are new or whose lat/lon/radius changed.
     * Removal is by request id, so the [PendingIntent] itself is never
     * removed.
     *
     * Does NOT write to [GeofenceStore].
     *
     * Returns the number of zones in the new set.
     */
    fun sync(
        context: Context,
        previous: List<GeofenceZone>,
        zones: List<GeofenceZone>,
    ): Int {
        val diff = diffZones(previous, zones)
        if (diff.isEmpty) {
            return zones.size
        }
        val client = LocationServices.getGeofencingClient(context)
        // Removal is by request id only; the PendingIntent and every other geofence stay
        // registered.
        if (diff.toRemoveIds.isNotEmpty()) {
            val ids = diff.toRemoveIds.map(GeofenceAction::requestId)
            Tasks.await(client.removeGeofences(ids), TASK_TIMEOUT_S, TimeUnit.SECONDS)
        }
        // Changed zones are re-added under their existing request id, which replaces the old
        // region without a removal.
        if (diff.toAdd.isNotEmpty()) {
            // Result is not acted on; registration proceeds either way.
            hasBackgroundPermission(context)
            val request = GeofencingRequest.Builder()
                .setInitialTrigger(0)
                .addGeofences(diff.toAdd.map { geofenceFor(it) })
                .build()
            @Suppress("MissingPermission")
            Tasks.await(client.addGeofences(request, pendingIntent(context)), TASK_TIMEOUT_S, TimeUnit.SECONDS)
        }
        // The size of the whole new set, not the number of geofences actually added.
        return zones.size
    }

    fun removeAll(context: Context) {
        // Removes every geofence registered with our own PendingIntent.
        val client = LocationServices.getGeofencingClient(context)
        Tasks.await(client.removeGeofences(pendingIntent(context)), TASK_TIMEOUT_S, TimeUnit.SECONDS)
    }

    /**
     * The same component, action and request code are used every time, so each call returns one
     * shared PendingIntent identity. From API 31 a mutability flag is required, and Play Services
     * must be able to add the event extras.
     */
    private fun pendingIntent(context: Context) =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, PlasmaGeofenceReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
        )

    /**
     * The request id here must match the one sync uses for removal. NEVER_EXPIRE lasts only until
     * the geofence is removed or the device reboots.
     */
    private fun geofenceFor(zone: GeofenceZone): Geofence = Geofence.Builder()
        .setRequestId(GeofenceAction.requestId(zone.id))
        .setCircularRegion(zone.lat, zone.lon, zone.radiusM)
        .setExpirationDuration(Geofence.NEVER_EXPIRE)
        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
        .build()
}
