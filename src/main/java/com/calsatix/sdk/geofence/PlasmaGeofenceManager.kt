package com.calsatix.sdk.geofence

import android.content.Context
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import com.calsatix.sdk.config.PlasmaConfig
import com.calsatix.sdk.storage.StorageManager
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Orchestrates one geofencing session on behalf of the [com.calsatix.sdk.Plasma] facade.
 *
 * It owns the threading (one background worker), the concurrency guard, the install-marker that
 * un-arms geofences after a reinstall, and the refresh throttle. The actual fetch + register + diff
 * lives in [refresh]'s worker, kept as one linear sequence.
 */
internal class PlasmaGeofenceManager(
    context: Context,
    private val config: PlasmaConfig,
    private val storage: StorageManager,
) {
    private companion object {
        const val TAG = "PlasmaGeofence"

        /** How long to wait for the device's last-known fix. */
        const val LAST_LOCATION_TIMEOUT_S = 5L

        /**
         * Minimum interval between two location-triggered refresh attempts. Bounds geofence re-arm
         * churn and fetch load when location fixes arrive often.
         */
        const val MIN_RETRY_MS = 60_000L

        /**
         * A location-triggered refresh refetches the server only after the device has moved farther
         * than this from the point it last fetched from.
         */
        const val MOVE_REFRESH_M = 5_000.0
    }

    /** The on-disk zone cache + settings. */
    private val store = GeofenceStore(context.applicationContext)
    private val appContext = context.applicationContext

    /**
     * A single worker runs the install-marker check, teardowns and refreshes strictly in
     * submission order, so none of them overlap.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "plasma-geofence") }
    private val refreshInFlight = AtomicBoolean(false)

    /** Timestamp of the last refresh *attempt* (success or not) — paces [MIN_RETRY_MS]. */
    @Volatile private var lastAttemptAt: Long = 0

    init {
        // Queued first, so the marker check and its wipe finish before any refresh submitted later
        // runs.
        executor.execute { checkInstallMarker() }
    }

    /** Fresh-install detection: wipes zone state from a prior install of the same package. */
    private fun checkInstallMarker() {
        val markerFile = File(appContext.noBackupFilesDir, "plasma_geofence_install_marker")
        // noBackupFilesDir is left out of Android backup, so a restored install has no marker and
        // gets its old zones wiped.
        if (markerFile.exists()) return
        // First run after a (re)install: clear persisted zones.
        store.clearZones()
        try {
            markerFile.createNewFile()
        } catch (e: Exception) {
            // Best effort: the marker is written again on the next start.
        }
    }

    // ---- public session API ------------------------------------------------------------------

    /**
     * Start geofencing: mark it enabled, record the base URL, then fetch + register just like a
     * refresh. The seed is optional; without it the device's last known location is used.
     */
    fun start(
        latitude: Double?,
        longitude: Double?,
        onResult: (Result<Int>) -> Unit,
    ) {
        // Set on the caller's thread, so onLocation fixes arriving before the queued refresh runs
        // are not dropped.
        store.enabled = true
        store.baseUrl = config.baseUrl
        refresh(latitude, longitude, onResult)
    }

    /** Stop geofencing and drop all registered zones. */
    fun stop(onResult: () -> Unit = {}) {
        // Set at once, so onLocation stops triggering even before the queued teardown runs.
        store.enabled = false
        executor.execute {
            store.clearZones()
            try {
                GeofenceRegistrar.removeAll(appContext)
            } catch (e: Exception) {
                // Teardown is best effort; geofencing is disabled regardless.
            }
            // Runs on the worker thread, after the teardown.
            onResult()
        }
    }

    /**
     * The person changed: drop everything geofence-related, then re-fetch if geofencing is
     * enabled.
     */
    fun onPersonChanged() {
        executor.execute {
            store.clearZones()
            try {
                GeofenceRegistrar.removeAll(appContext)
            } catch (e: Exception) {
                // Teardown is best effort; the zones are dropped regardless.
            }
            // Read on the worker after teardown, so a stop() issued before this task ran prevents
            // the refetch.
            if (store.enabled) {
                // Queued behind this task, without a seed, so the refetch uses the last-known fix.
                refresh(null, null) {}
            }
        }
    }

    /**
     * PlasmaInstance.setLocation feeds location fixes here. Refreshes on time-expiry, when no fetch
     * point is known yet, or when the device has moved farther than [MOVE_REFRESH_M] from the last
     * fetch. Throttled; never fires while disabled.
     */
    fun onLocation(latitude: Double, longitude: Double) {
        if (!store.enabled) return
        val now = System.currentTimeMillis()
        // Paced by the last attempt, not the last success: a fix 30 s after any attempt is
        // ignored.
        if (now - lastAttemptAt < MIN_RETRY_MS) return
        // refreshAfterSec is in seconds: 3600 means an expiry 3,600,000 ms after lastRefreshAt.
        val expired = now - store.lastRefreshAt > store.refreshAfterSec * 1000
        val reference = store.lastRefreshLocation
        val referenceDistance = reference?.let { Geo.distanceM(
            it.first, it.second, latitude, longitude
        )}
        // No stored fetch point counts as moved far, so the first fix after a wipe refreshes.
        val movedFar = referenceDistance == null || referenceDistance > MOVE_REFRESH_M
        if (expired || movedFar) refresh(latitude, longitude) {}
    }

    /**
     * OS signalled the geofence engine is gone: drop the cached zones without touching the
     * registry.
     */
    fun handleGeofencesUnavailable() {
        executor.execute { store.clearZones() }
    }

    // ---- refresh pipeline -------------------------------------------------------------------

    private fun refresh(
        latitude: Double?,
        longitude: Double?,
        onResult: (Result<Int>) -> Unit,
    ) {
        // Single-flight. A rejected attempt does NOT update lastAttemptAt, so the next location fix
        // still gets a chance.
        if (!refreshInFlight.compareAndSet(false, true)) {
            // This failure is delivered on the caller's thread; results of a run refresh arrive on
            // the worker thread.
            onResult(Result.failure(IllegalStateException("a geofence refresh is already running")))
            return
        }
        // Stamped before queueing, so fixes arriving while this refresh waits or runs are
        // throttled.
        lastAttemptAt = System.currentTimeMillis()
        executor.execute {
            val result = runCatching { doRefresh(latitude, longitude) }
            // Cleared before onResult, so the callback may start another refresh. runCatching
            // guarantees this line runs even when doRefresh throws.
            refreshInFlight.set(false)
            onResult(result)
        }
    }

    /**
     * The fetch + register sequence: guards, seed location, fetch with ETag, apply the diff via the
     * OS, persist + stamp.
     */
    private fun doRefresh(latitude: Double?, longitude: Double?): Int {
        if (!GeofenceRegistrar.hasLocationPermission(appContext)) {
            throw IllegalStateException(
                "ACCESS_FINE_LOCATION is not granted; the host app must request it before starting geofencing"
            )
        }
        // Rebuild the API from the PERSISTED identity/token. Absent => no identified person: bail.
        val api = checkNotNull(GeofenceApi.fromPersisted(appContext)) {
            "Plasma has no person id yet; call setPersonId() before starting geofencing"
        }

        // Seed from the caller's location, else the device's last-known fix, else nothing.
        val (lat, lng) = if (latitude != null && longitude != null) {
            latitude to longitude
        } else {
            // May yield null coordinates, which are passed on to fetchZones as they are.
            lastKnownLocation()
        }

        // The zones currently registered with the OS per our cache. On a 304 these are kept;
        // otherwise this is what we diff against.
        val currentZones = store.zones()
        val fetch = api.fetchZones(lat, lng, store.etag)
        val response = fetch.response
        if (response == null) {
            // 304: the server's view is unchanged. Keep the cached zones and restamp them.
            store.saveZones(currentZones, store.refreshAfterSec, lat, lng)
            store.etag = fetch.etag
            return currentZones.size
        }

        // The store and ETag are written only after sync returns. If it throws, the old cache and
        // ETag stay for the next attempt.
        val applied = GeofenceRegistrar.sync(appContext, currentZones, response.zones)
        store.saveZones(response.zones, response.refreshAfterSec, lat, lng)
        store.etag = fetch.etag
        return applied
    }

    /** Synchronously read the device's last-known fix, degrading to null on any failure/timeout. */
    private fun lastKnownLocation(): Pair<Double?, Double?> = try {
        // Blocks the worker thread for up to LAST_LOCATION_TIMEOUT_S seconds.
        val fix = Tasks.await(
            LocationServices.getFusedLocationProviderClient(appContext).lastLocation,
            LAST_LOCATION_TIMEOUT_S,
            TimeUnit.SECONDS,
        )
        fix?.let { it.latitude to it.longitude } ?: (null to null)
    } catch (e: Exception) {
        null to null
    }
}
