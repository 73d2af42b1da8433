/*
 * A started foreground service that streams GPS fixes for an SOS to a configured URL.
 * onStartCommand either stops the service or posts the foreground notification. On the start path
 * it then reads the SOS id, the token and the config's URL, registers for GPS updates on the main
 * looper, and schedules a self-stop. onLocationChanged turns each fix into a JSON body and sends
 * it on a single background thread, one request at a time. The running flag in the companion is
 * true from a successful start until onDestroy.
 */
package com.dormelor.taldenix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import config.ConfigManager
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Foreground SOS location service. START_LOCATION_UPDATES requests location updates for the SOS and
 * POSTs each fix to the `url` of the config's `sos_location` entry; it stops itself after `duration`
 * seconds. STOP_LOCATION_UPDATES ends it.
 */
class LocationUpdateService : Service(), LocationListener {

    companion object {
        private const val TAG = "LocationUpdateService"
        private const val CHANNEL_ID = "sos_location"
        private const val NOTIFICATION_ID = 7301

        /**
         * Volatile because isServiceRunning may be called from other threads while the main thread
         * writes the flag.
         */
        @Volatile
        private var running = false

        fun isServiceRunning(): Boolean = running
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so POSTs go out in the order the fixes arrived and never overlap.
     */
    private val sender = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient()
    private val locationManager by lazy { getSystemService(LocationManager::class.java)!! }
    private var sosId: String? = null
    private var token: String? = null
    private var url: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is handled the same way as an explicit stop.
        if (intent == null || intent.action == "STOP_LOCATION_UPDATES") {
            stopSelf()
            return START_NOT_STICKY
        }
        // Creating a channel that already exists does not fail, so this can run on every start.
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW))
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .build()
        )
        // Every start replaces the stored id and token; a missing extra becomes null.
        sosId = intent.getStringExtra("SOS_ID")
        token = intent.getStringExtra("REGISTERATION_TOKEN")
        // With no sos_location entry, url stays null and no fixes are sent.
        url = ConfigManager.getInstance(this).getConfig("sos_location", null)?.getString("url")
        try {
            // Clears any earlier registration so that a repeated start applies its own interval
            // and displacement. Missing extras give 0 ms and 0 m.
            locationManager.removeUpdates(this)
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                intent.getLongExtra("UPDATE_INTERVAL", 0L),
                intent.getFloatExtra("MIN_DISPLACEMENT", 0f),
                this,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            Log.e(TAG, "Location permission missing", e)
            stopSelf()
            return START_NOT_STICKY
        }
        running = true
        // Drops any earlier stop timer, so only the latest start's duration counts.
        handler.removeCallbacksAndMessages(null)
        val duration = intent.getIntExtra("duration", 0)
        // Example: duration 120 stops the service 120 × 1000 = 120,000 ms after this start; 0 or
        // an absent extra sets no timer.
        if (duration > 0) handler.postDelayed({ stopSelf() }, duration * 1000L)
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        // Fixes that arrive while url is null are dropped.
        val target = url ?: return
        val body = JSONObject()
            .put("sos_id", sosId)
            .put("lat", location.latitude)
            .put("lon", location.longitude)
            .put("accuracy", location.accuracy.toDouble())
            .put("time", location.time)
            .toString()
        // A missing token is sent as an empty token header rather than omitted.
        val request = Request.Builder()
            .url(target)
            .header("token", token ?: "")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // The call runs off the main thread and its response is closed unread. A failed send is
        // only logged and is not retried.
        sender.execute {
            try {
                client.newCall(request).execute().close()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send location", e)
            }
        }
    }

    /**
     * Location updates and timers stop before the executor shuts down; sends already queued still
     * run after shutdown.
     */
    override fun onDestroy() {
        running = false
        handler.removeCallbacksAndMessages(null)
        locationManager.removeUpdates(this)
        sender.shutdown()
        super.onDestroy()
    }
}
