/*
 * Hosts the React Native screen and turns incoming intents into data the JavaScript side can use.
 * On a cold start, geo links and notification taps reach JavaScript as launch options built by the
 * delegate. While the activity is already running, onNewIntent emits LocationShareReceived and
 * onFCMTapped events instead; shortcut types are queued in preferences when no React context
 * exists. A notification tap is marked consumed by storing its id and stripping its data, so a
 * repeated or relaunched intent is not delivered twice. Lifecycle callbacks queue telemetry on a
 * background thread and record the current stage in the key-value store. Notification channels are
 * created on their own thread, and app shortcuts are created after the first resume.
 */
package com.dormelor.taldenix

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.activity.enableEdgeToEdge
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.dormelor.taldenix.reactNativeBridge.QuickActionModule
import com.taldenix.appmonitor.AppMonitor
import `in`.dortarix.airborneplugin.Airborne
import `in`.dortarix.hypersdk.data.KeyValueStore
import `in`.dortarix.hypersdkreact.HyperSdkReactModule
import java.util.concurrent.Executors
import notifications.NotificationChannelHelper
import plugins.ConsumerPlugin
import plugins.PluginRegistry
import telemetry.AppTelemetry

class MainActivity : ReactActivity() {
    /**
     * Set on the first onResume, so app shortcuts are published only once per activity instance.
     */
    private var launchHandled = false

    companion object {
        /**
         * Returns the companion's JVM class name, ending in $Companion, which every log call here
         * uses as its tag.
         */
        fun getClassName(): String {
            return MainActivity.Companion::class.java.name
        }

        /**
         * A single daemon thread runs channel creation tasks one after another and does not keep
         * the process alive.
         */
        private val channelExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "notification-channels").apply {
                isDaemon = true
            }
        }

        /**
         * Creates channels at most once per installed build by comparing the package's
         * lastUpdateTime with the value stored after the last successful run. With nothing stored,
         * the default -1 differs, so a first launch creates them; after an update the time changes
         * and they are created again. The time is stored only after every channel is created, so
         * an exception part way through leaves it unchanged and the next launch retries.
         */
        private fun createNotificationChannels(context: Context) {
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val lastUpdateTime = packageInfo.lastUpdateTime

                val prefs = context.getSharedPreferences("notification_channels", Context.MODE_PRIVATE)
                val lastCreatedTime = prefs.getLong("created_for_install", -1)

                if (lastCreatedTime == lastUpdateTime) {
                    return
                }

                val channelIds = listOf(
                    "DRIVER_QUOTE_INCOMING_NEW",
                    "DRIVER_ASSIGNMENT_NEW",
                    "REALLOCATE_PRODUCT_NEW",
                    "GENERAL_NOTIFICATION_NEW",
                    "RIDE_STARTED_NEW",
                    "CANCELLED_PRODUCT_NEW",
                    "DRIVER_HAS_REACHED_NEW",
                    "SOS_TRIGGERED_NEW",
                    "SOS_RESOLVED_NEW",
                    "NOSOUND_NOTIFICATION"
                )

                for (channelId in channelIds) {
                    NotificationChannelHelper.createChannel(context, channelId)
                }

                prefs.edit().putLong("created_for_install", lastUpdateTime).apply()
            } catch (e: Exception) {
                Log.e(getClassName(), "Failed to create notification channels", e)
            }
        }

        /**
         * These static wrappers forward to the private instance helpers and are what the
         * delegate's getLaunchOptions calls.
         */
        @JvmStatic
        fun locationFromIntent(activity: MainActivity, intent: android.content.Intent?): Pair<Double, Double>? {
            return activity.parseGeoLocation(intent)
        }

        @JvmStatic
        fun consumeNotificationIntent(activity: MainActivity, intent: android.content.Intent?) {
            activity.consumeNotificationTap(intent)
        }

        @JvmStatic
        fun getNotificationData(activity: MainActivity, intent: android.content.Intent?): String? {
            return activity.getUnconsumedNotificationData(intent)
        }

        /**
         * Runs at minimum thread priority as a daemon, so telemetry work yields to other threads
         * and does not hold the process open.
         */
        private val telemetryExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "lifecycle-telemetry").apply { priority = Thread.MIN_PRIORITY; isDaemon = true }
        }

        /**
         * The stage, for example onResume, goes into the metadata as event, while eventName names
         * the recorded flow event. When AppMonitor returns no instance, the call does nothing.
         */
        private fun sendLifecycleEvent(event: String, timestamp: Long, context: Context, eventName: String) {
            try {
                val metadata = mapOf("event" to event, "timestamp" to timestamp)
                AppMonitor.getInstance(context)?.apply {
                    addEvent("flow_event", eventName, metadata)
                }
            } catch (e: Exception) {
                Log.e(getClassName(), "logLifecycleEvent failed for $eventName", e)
            }
        }
    }

    /**
     * Captures the application context rather than the activity, so the queued task does not hold
     * on to the activity after it is destroyed.
     */
    private fun createNotificationChannelsAsync() {
        val appContext = applicationContext
        channelExecutor.execute {
            createNotificationChannels(appContext)
        }
    }

    private fun initTelemetry() {
        AppTelemetry.getInstance().initialize("", "", "", "")
    }

    /**
     * The timestamp is taken on the calling thread, so it records when the callback ran rather
     * than when the queued task executes. A rejected submission is logged instead of throwing out
     * of the lifecycle callback.
     */
    private fun logLifecycleEvent(eventName: String, stage: String) {
        val now = System.currentTimeMillis()
        val appContext = applicationContext
        try {
            telemetryExecutor.execute {
                sendLifecycleEvent(stage, now, appContext, eventName)
            }
        } catch (e: Exception) {
            Log.e(getClassName(), "logLifecycleEvent could not be queued for $eventName", e)
        }
    }

    /**
     * Reads the registry on every access, so plugins registered after creation are still handed
     * later intents.
     */
    private val consumerPlugins: List<ConsumerPlugin>
        get() = PluginRegistry.getPlugins()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passes null instead of the saved bundle, so no saved instance state is restored into the
        // activity.
        super.onCreate(null)
        
        // When a pending bundle update is applied, the activity finishes at once and none of the
        // setup below runs.
        if (Airborne.applyPendingBundleUpdate(this, resources.getString(AppStrings.app_id))) {
            finish()
            return
        }

        logLifecycleEvent("activity_created", "onCreate")

        // Edge-to-edge is turned on only for API 31 through 34.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            enableEdgeToEdge()
        }

        // setHideOverlayWindows throws SecurityException when the app lacks the permission to hide
        // overlays. That case is ignored so launch continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                window.setHideOverlayWindows(true)
            } catch (e: SecurityException) {
            }
        }

        KeyValueStore.write(this, "godel", "ACTIVITY_STATUS", "onCreate")

        val shortcutBuilderHelper = ShortcutBuilderHelper(this)
        shortcutBuilderHelper.initialize()

        // The frame callback fires at the start of the next frame. Posting again defers
        // onFirstFrame to a later turn of the main looper, after that frame's work.
        val choreographer = android.view.Choreographer.getInstance()
        choreographer.postFrameCallback {
            Handler(mainLooper).post { MainAppUtils.onFirstFrame(this) }
        }

        initTelemetry()
        createNotificationChannelsAsync()
        // Intent handlers run in the same order here and in onNewIntent: shortcut, plugins, then
        // SOS. Geo and notification data are not handled here; on a cold start they reach
        // JavaScript through getLaunchOptions.
        handleShortcutIntent(intent)
        consumerPlugins.forEach { it.onIntent(this, intent) }
        handleSosIntent(intent)
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        handleShortcutIntent(intent)
        consumerPlugins.forEach { it.onIntent(this, intent) }
        handleSosIntent(intent)
        
        // A geo link arriving while the activity runs is emitted as LocationShareReceived only if
        // a React context exists; otherwise it is logged and dropped.
        val geo = parseGeoLocation(intent)
        if (geo != null) {
            try {
                val reactApplication = (application as? ReactApplication)
                val reactHost = reactApplication?.reactHost
                val reactContext = reactHost?.currentReactContext
                if (reactContext != null) {
                    val payload = Arguments.createMap().apply {
                        putDouble("lat", geo.first)
                        putDouble("lon", geo.second)
                    }
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("LocationShareReceived", payload)
                } else {
                    Log.e(getClassName(), "[GeoShare] Error emitting event reactContext")
                }
            } catch (e: Exception) {
                Log.e(getClassName(), "[GeoShare] Error emitting event", e)
            }
        }
        // Runs after the other handlers, so a notification tap is emitted once shortcut, plugin,
        // SOS and geo handling are done.
        handleFcmTap(intent)
    }

    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return object : AppReactActivityDelegate(this, mainComponentName, true) {
            /**
             * Builds the initial props for the React root: appId always, a lat/lon bundle when the
             * launching intent is a usable geo link, and the raw notification data when an
             * unconsumed tap is present. Adding the data also marks it consumed, so a later
             * handleFcmTap on the same intent finds nothing.
             */
            override fun getLaunchOptions(): Bundle {
                val props = Bundle().apply {
                    putString("appId", resources.getString(AppStrings.app_id))
                }
                val geo = locationFromIntent(this@MainActivity, intent)
                if (geo != null) {
                    val locationBundle = Bundle().apply {
                        putDouble("lat", geo.first)
                        putDouble("lon", geo.second)
                    }
                    props.putBundle("locationFromIntent", locationBundle)
                }

                val notificationData = getNotificationData(this@MainActivity, intent)
                if (notificationData != null) {
                    props.putString("notificationDataFromIntent", notificationData)
                    consumeNotificationIntent(this@MainActivity, intent)
                }
                return props
            }
        }
    }

    /**
     * Accepts only ACTION_VIEW intents with a geo URI, and a ?q= value wins over the path. For
     * geo:0,0?q=12.97,77.59(Home), the text after ?q= is cut at the parenthesis to 12.97,77.59,
     * giving (12.97, 77.59). The query is found only when q is the first parameter; otherwise the
     * part before ? is split on commas, so geo:12.9,77.6 gives (12.9, 77.6). A 0,0 pair counts as
     * no location, so geo:0,0?q=Some+Place returns null.
     */
    private fun parseGeoLocation(intent: android.content.Intent?): Pair<Double, Double>? {
        if (intent == null || intent.action != android.content.Intent.ACTION_VIEW) return null
        val uri = intent.data ?: return null
        if (uri.scheme != "geo") return null
        
        val payload = uri.toString()
        val content = payload.removePrefix("geo:")
        
        val qIndex = content.indexOf("?q=")
        if (qIndex != -1) {
            val qValue = content.substring(qIndex + 3).split("(")[0].trim()
            val parts = qValue.split(",")
            if (parts.size >= 2) {
                val lat = parts[0].trim().toDoubleOrNull()
                val lng = parts[1].trim().toDoubleOrNull()
                if (lat != null && lng != null && !(lat == 0.0 && lng == 0.0)) {
                    return Pair(lat, lng)
                }
            }
        }
        
        val coordinates = content.split("?")[0].split(",")
        if (coordinates.size >= 2) {
            val lat = coordinates[0].trim().toDoubleOrNull()
            val lng = coordinates[1].trim().toDoubleOrNull()
            if (lat != null && lng != null && !(lat == 0.0 && lng == 0.0)) {
                return Pair(lat, lng)
            }
        }
        return null
    }

    /**
     * Emits the tap only when a React context exists, and marks it consumed only after emitting.
     * With no context, the data stays on the intent unconsumed.
     */
    private fun handleFcmTap(intent: android.content.Intent?) {
        val payload = getUnconsumedNotificationData(intent) ?: return
        try {
            val reactApplication = application as? ReactApplication
            val reactHost = reactApplication?.reactHost
            val reactContext = reactHost?.currentReactContext
            if (reactContext != null) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("onFCMTapped", payload)
                consumeNotificationTap(intent)
            } else {
                Log.e(getClassName(), "[FCMTap] reactContext null, cannot emit onFCMTapped")
            }
        } catch (e: Exception) {
            Log.e(getClassName(), "[FCMTap] Error emitting onFCMTapped", e)
        }
    }

    /**
     * Records the tap's id as the last consumed one and strips the data from the intent, so both
     * the stored id and the intent block a second delivery. Only one id is kept, so an older tap's
     * intent can be delivered again once a newer tap has been consumed.
     */
    private fun consumeNotificationTap(intent: android.content.Intent?) {
        val data = intent?.getStringExtra("NOTIFICATION_DATA") ?: return
        getSharedPreferences("FCMTapPrefs", Context.MODE_PRIVATE)
            .edit()
            .putString("LAST_CONSUMED_TAP", getNotificationMessageId(intent, data))
            .apply()
        intent.removeExtra("NOTIFICATION_DATA")
    }

    /**
     * Returns the raw data only when it is non-empty, the intent was not relaunched from history,
     * and its id differs from the last consumed one.
     */
    private fun getUnconsumedNotificationData(intent: android.content.Intent?): String? {
        if (intent == null) return null
        // Intents relaunched from recents carry stale notification data
        if ((intent.flags and android.content.Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return null
        
        val data = intent.getStringExtra("NOTIFICATION_DATA")
        if (data.isNullOrEmpty()) return null
        
        val lastConsumedTap = getSharedPreferences("FCMTapPrefs", Context.MODE_PRIVATE)
            .getString("LAST_CONSUMED_TAP", null)
            
        return if (lastConsumedTap == getNotificationMessageId(intent, data)) {
            null
        } else {
            data
        }
    }

    /**
     * Uses the message_id extra when it is non-empty, otherwise the data's hashCode. Two taps with
     * identical data and no id therefore count as the same tap.
     */
    private fun getNotificationMessageId(intent: android.content.Intent, data: String): String {
        return intent.getStringExtra("message_id")?.takeIf { it.isNotEmpty() } ?: data.hashCode().toString()
    }

    /**
     * Records the trigger flag and its type in the key-value store; a missing trigger_type
     * defaults to power_button.
     */
    private fun handleSosIntent(intent: android.content.Intent?) {
        if (intent?.action == "com.nammayatri.sos.SOS_TRIGGERED") {
            KeyValueStore.write(this, "godel", "SOS_TRIGGERED", "true")
            val triggerType = intent.getStringExtra("trigger_type") ?: "power_button"
            KeyValueStore.write(this, "godel", "SOS_TRIGGER_TYPE", triggerType)
        }
    }

    /**
     * With a live React context, the shortcut type is sent straight through QuickActionModule, and
     * nothing happens if that module is absent. Without a context, the type is saved with a
     * timestamp under QuickActionPrefs, overwriting any earlier pending type, so only the latest
     * is kept.
     */
    private fun handleShortcutIntent(intent: android.content.Intent?) {
        intent?.getStringExtra("shortcut_type")?.let { shortcutType ->
            try {
                val reactContext = reactHost?.currentReactContext
                if (reactContext != null) {
                    reactContext.getNativeModule(QuickActionModule::class.java)?.emitShortcutEvent(shortcutType)
                } else {
                    val prefs = getSharedPreferences("QuickActionPrefs", Context.MODE_PRIVATE)
                    val timestamp = System.currentTimeMillis()
                    prefs.edit().apply {
                        putString("PENDING_QUICK_ACTION_TYPE", shortcutType)
                        putLong("PENDING_QUICK_ACTION_TIMESTAMP", timestamp)
                        apply()
                    }
                }
            } catch (e: Exception) {
                Log.e(getClassName(), "[MainActivity] Error handling shortcut", e)
            }
        }
    }

    override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean {
        // Drop touches delivered while another window obscures this one
        return if ((ev.flags and android.view.MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
            // Shows the toast only on ACTION_DOWN, so one blocked gesture produces a single
            // message rather than one per move event.
            if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                android.widget.Toast.makeText(this, getString(AppStrings.overlay_touch_blocked, getString(AppStrings.app_name)), android.widget.Toast.LENGTH_SHORT).show()
            }
            false
        } else {
            // An IllegalArgumentException raised while dispatching is caught and the event is
            // reported as unhandled.
            try {
                super.dispatchTouchEvent(ev)
            } catch (e: IllegalArgumentException) {
                false
            }
        }
    }

    override fun onStart() {
        super.onStart()
        logLifecycleEvent("activity_started", "onStart")
    }

    override fun onResume() {
        super.onResume()
        logLifecycleEvent("activity_resumed", "onResume")
        KeyValueStore.write(this, "godel", "ACTIVITY_STATUS", "onResume")
        // Posting defers shortcut creation until after onResume returns, and the flag limits it to
        // the first resume of this instance.
        if (!launchHandled) {
            launchHandled = true
            Handler(mainLooper).post {
                createShortcutsDeferred(this)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        logLifecycleEvent("activity_paused", "onPause")
        KeyValueStore.write(this, "godel", "ACTIVITY_STATUS", "onPause")
    }

    override fun onStop() {
        super.onStop()
        logLifecycleEvent("activity_stopped", "onStop")
    }

    override fun onDestroy() {
        // Logging and the status write run before super.onDestroy, unlike the other callbacks,
        // which call super first.
        logLifecycleEvent("activity_destroyed", "onDestroy")
        KeyValueStore.write(this, "godel", "ACTIVITY_STATUS", "onDestroy")
        super.onDestroy()
    }

    override fun onRestart() {
        super.onRestart()
        logLifecycleEvent("activity_restarted", "onRestart")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The permission result is forwarded to HyperSdkReactModule before the framework's own
        // handler sees it.
        HyperSdkReactModule.onRequestPermissionsResult(requestCode, permissions, grantResults)
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun createShortcutsDeferred(activity: MainActivity) {
        try {
            activity.createAppShortcuts()
        } catch (e: Exception) {
            Log.e(getClassName(), "Deferred createAppShortcuts failed", e)
        }
    }

    /**
     * setDynamicShortcuts replaces the whole dynamic set, so calling this again does not duplicate
     * entries. Each intent uses NEW_TASK with CLEAR_TASK, restarting the task with a fresh
     * MainActivity. giveUsAnotherTry sets no shortcut_type, so it opens like a normal launch and
     * handleShortcutIntent ignores it.
     */
    private fun createAppShortcuts() {
        try {
            val bookRideShortcut = ShortcutInfoCompat.Builder(this, "bookRide")
                .setShortLabel(getString(AppStrings.book_ride_title))
                .setLongLabel(getString(AppStrings.book_ride_subtitle))
                .setIcon(IconCompat.createWithResource(this, AppDrawables.ic_book_ride))
                .setIntent(android.content.Intent(this, MainActivity::class.java).apply {
                    action = android.content.Intent.ACTION_MAIN
                    putExtra("shortcut_type", "bookRide")
                    flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                .build()

            val giveUsAnotherTryShortcut = ShortcutInfoCompat.Builder(this, "giveUsAnotherTry")
                .setShortLabel(getString(AppStrings.give_us_another_try))
                .setLongLabel(getString(AppStrings.give_us_another_try))
                .setIcon(IconCompat.createWithResource(this, AppDrawables.ic_give_us_another_try))
                .setIntent(android.content.Intent(this, MainActivity::class.java).apply {
                    action = android.content.Intent.ACTION_MAIN
                    flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                .build()

            val reportBugsShortcut = ShortcutInfoCompat.Builder(this, "reportBugs")
                .setShortLabel(getString(AppStrings.report_bugs_title))
                .setLongLabel(getString(AppStrings.report_bugs_subtitle))
                .setIcon(IconCompat.createWithResource(this, AppDrawables.ic_report_bugs))
                .setIntent(android.content.Intent(this, MainActivity::class.java).apply {
                    action = android.content.Intent.ACTION_MAIN
                    putExtra("shortcut_type", "reportBugs")
                    flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                .build()

            ShortcutManagerCompat.setDynamicShortcuts(this, listOf(bookRideShortcut, reportBugsShortcut, giveUsAnotherTryShortcut))
        } catch (e: Exception) {
            Log.e(getClassName(), "[MainActivity] Error creating shortcuts", e)
        }
    }

    /**
     * Must match the component name registered on the JavaScript side, because the delegate mounts
     * the root view by this name.
     */
    override fun getMainComponentName(): String {
        return "Nammayatri"
    }
}
