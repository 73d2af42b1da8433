package com.calsatix.sdk.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.calsatix.sdk.Plasma
import kotlin.concurrent.thread

/**
 * Receives OS geofence transition intents.
 *
 * It never performs network I/O inline. It maps each fired geofence back to its zone id, skips
 * geofences that don't map to a zone, and hands off to a background thread via `goAsync` to report
 * every zone to the server.
 */
class PlasmaGeofenceReceiver : BroadcastReceiver() {
    private companion object {
        const val TAG = "PlasmaGeofence"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents that carry no geofencing event are ignored.
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) {
            // The geofence engine is unavailable: the OS geofences are gone, so drop the cached
            // zones too.
            if (event.errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                // If the SDK is not initialized in this process, the persisted zones are cleared
                // straight from storage.
                if (Plasma.isInitialized()) Plasma.handleGeofencesUnavailable()
                else GeofenceStore(context.applicationContext).clearZones()
            }
            return
        }

        val action = GeofenceAction.fromTransition(event.geofenceTransition) ?: return

        val zoneIds = event.triggeringGeofences.orEmpty().mapNotNull { GeofenceAction.zoneIdOf(it.requestId) }
        if (zoneIds.isEmpty()) return

        // Best-effort device-time + last-known location tag, one fix for every zone in this callback.
        val location = event.triggeringLocation
        // A missing fix or a time of 0 falls back to the current device time.
        val occurredAtMs = location?.takeIf { it.time > 0 }?.time ?: System.currentTimeMillis()

        val appContext = context.applicationContext
        // Keep the process alive only long enough to report the (often multiple) zones.
        val pending = goAsync()
        thread(name = "plasma-geofence-report") {
            try {
                // Without a persisted identity nothing is reported, but the finally still releases
                // the broadcast.
                val api = GeofenceApi.fromPersisted(appContext) ?: return@thread
                for (zoneId in zoneIds) {
                    api.reportEvent(zoneId, action, location?.latitude, location?.longitude, occurredAtMs)
                }
            } finally {
                pending.finish()
            }
        }
    }
}
