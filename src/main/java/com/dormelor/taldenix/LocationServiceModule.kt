/*
 * Bridges JavaScript to the location service: each React method either builds an intent for
 * LocationUpdateService or asks it for its status, then settles the caller's promise. A resolve
 * with true only means the system accepted the request, not that the service is running. Any
 * exception thrown while building or sending the intent is logged under the module tag. The
 * promise is then rejected with START_ERROR, STOP_ERROR or STATUS_ERROR.
 */
package com.dormelor.taldenix

import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LocationServiceModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val MODULE_NAME = "LocationServiceModule"
        private const val TAG = "LocationServiceModule"
    }

    override fun getName(): String = MODULE_NAME

    /**
     * duration stays an Int extra, but updateInterval is widened to Long and minDisplacement
     * narrowed to Float. The service must read each extra with the matching typed getter, or it
     * gets the getter's default instead.
     */
    @ReactMethod
    fun startLocationService(
        sosId: String,
        duration: Int,
        updateInterval: Int,
        minDisplacement: Double,
        registrationToken: String,
        promise: Promise
    ) {
        try {
            val context = reactApplicationContext
            val serviceIntent = Intent(context, LocationUpdateService::class.java).apply {
                action = "START_LOCATION_UPDATES"
                putExtra("SOS_ID", sosId)
                putExtra("duration", duration)
                putExtra("UPDATE_INTERVAL", updateInterval.toLong())
                putExtra("MIN_DISPLACEMENT", minDisplacement.toFloat())
                putExtra("REGISTERATION_TOKEN", registrationToken)
            }

            // From Android O, startForegroundService requires the started service to call
            // startForeground shortly after starting. Older versions accept a plain startService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting location service", e)
            promise.reject("START_ERROR", "Failed to start location service: ${e.message}", e)
        }
    }

    @ReactMethod
    fun stopLocationService(promise: Promise) {
        try {
            val context = reactApplicationContext
            val serviceIntent = Intent(context, LocationUpdateService::class.java).apply {
                action = "STOP_LOCATION_UPDATES"
            }
            context.stopService(serviceIntent)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping location service", e)
            promise.reject("STOP_ERROR", "Failed to stop location service: ${e.message}", e)
        }
    }

    /**
     * Returns whatever LocationUpdateService.isServiceRunning() reports, without asking the system
     * which services are alive.
     */
    @ReactMethod
    fun isLocationServiceRunning(promise: Promise) {
        try {
            promise.resolve(LocationUpdateService.isServiceRunning())
        } catch (e: Exception) {
            Log.e(TAG, "Error checking service status", e)
            promise.reject("STATUS_ERROR", "Failed to check service status: ${e.message}", e)
        }
    }
}
