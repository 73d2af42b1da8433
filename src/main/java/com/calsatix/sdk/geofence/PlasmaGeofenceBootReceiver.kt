package com.calsatix.sdk.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/**
 * Re-registers Plasma merchant geofences after a reboot or app update.
 * Stored zones are cleared when location permission is missing or the
 * restore fails.
 */
class PlasmaGeofenceBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val isBootOrUpdate = intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!isBootOrUpdate) return
        // The worker thread outlives this call, so it holds the application context.
        val appContext = context.applicationContext
        val store = GeofenceStore(appContext)
        if (!store.enabled) return
        val zones = store.zones()
        if (zones.isEmpty()) return

        // Only stored zones are cleared; enabled stays set.
        if (!GeofenceRegistrar.hasLocationPermission(appContext)) {
            store.clearZones()
            return
        }

        // Registration is an async Play Services task; goAsync() keeps this
        // receiver alive until it completes (onReceive itself must return fast).
        val pendingResult = goAsync()
        // Tasks.await throws on the main thread, where onReceive runs.
        thread(name = "plasma-geofence-restore") {
            try {
                GeofenceRegistrar.replaceAll(appContext, zones)
            } catch (e: Exception) {
                // Any exception clears the stored zones. replaceAll may already have removed the
                // registered ones.
                store.clearZones()
            } finally {
                // Must run exactly once, whether or not the restore succeeded.
                pendingResult.finish()
            }
        }
    }

    private companion object {
        const val TAG = "PlasmaGeofence"
    }
}
