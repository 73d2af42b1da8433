/*
 * Holds one process-wide PlasmaInstance: initialize builds it from the application context and
 * replaces any earlier one, and getInstance throws until then.
 */
package com.calsatix.sdk

import android.content.Context
import com.calsatix.sdk.config.PlasmaConfig

object Plasma {

    @Volatile
    private var instance: PlasmaInstance? = null

    fun initialize(context: Context, config: PlasmaConfig) {
        instance = PlasmaInstance(context.applicationContext, config)
    }

    fun isInitialized(): Boolean = instance != null

    fun getInstance(): PlasmaInstance {
        return instance ?: throw IllegalStateException(
            "Plasma SDK not initialized. Call Plasma.initialize() first."
        )
    }

    /** Forwards geofence unavailability to the current instance; no-op before initialize(). */
    internal fun handleGeofencesUnavailable() {
        instance?.handleGeofencesUnavailable()
    }
}
