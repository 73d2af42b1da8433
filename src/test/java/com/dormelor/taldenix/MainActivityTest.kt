/*
 * Drives MainActivity through Robolectric launches and new intents and checks what reaches the
 * React Native side: launch options handed to JS as props, events emitted to JS, and values kept
 * in the godel shared preferences. launch() runs the full create, start and resume setup and then
 * idles the main looper, so work the activity posts has run before any assertion. Further tests
 * cover notification channels and shortcuts, overlay protection, lifecycle reporting to
 * AppMonitor, permission results for HyperSdkReactModule, pending Airborne bundles and deferred
 * AppLinkData links.
 */
package com.dormelor.taldenix

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import com.dormelor.taldenix.reactNativeBridge.QuickActionModule
import com.facebook.applinks.AppLinkData
import com.facebook.react.ReactApplication
import com.facebook.reactnative.androidsdk.FBSDKPackage
import com.taldenix.appmonitor.AppMonitor
import com.taldenix.appmonitor.EventStore
import `in`.dortarix.airborneplugin.Airborne
import `in`.dortarix.hypersdkreact.HyperSdkReactModule
import java.io.File
import java.util.concurrent.ExecutorService
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testsupport.Js
import testsupport.JsPromise

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val godel = app.getSharedPreferences("godel", 0)
    /**
     * Getters, so each use reads the React context current at that moment; props are its launch
     * options and events are what Js has recorded for it.
     */
    private val js get() = (app as ReactApplication).reactHost.currentReactContext!!
    private val props: Bundle get() = js.launchOptions
    private val events get() = Js.events(js)

    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun intent(action: String = Intent.ACTION_MAIN, data: String? = null, vararg extras: Pair<String, String>) =
        Intent(action, data?.let(Uri::parse), app, MainActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }

    /**
     * Reads the static channelExecutor by reflection and blocks on an empty task, used as a
     * barrier so channel creation submitted earlier has finished before channels are counted.
     */
    private fun drainChannelWork() = (MainActivity::class.java.getDeclaredField("channelExecutor")
        .apply { isAccessible = true }.get(null) as ExecutorService).submit {}.get()

    @Test fun launchHandsPropsToJsAndPostsChannelsOnceAndShortcuts() {
        val activity = launch()
        assertEquals("taldenix", props.getString("appId"))
        assertEquals("onResume", godel.getString("ACTIVITY_STATUS", null))
        assertEquals(setOf("bookRide", "reportBugs", "giveUsAnotherTry"), app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.map { it.id }.toSet())
        drainChannelWork()
        val channels = app.getSystemService(NotificationManager::class.java)!!
        // The first launch creates 10 channels; after one is deleted a second launch leaves 9, so
        // channels are created only once and not on every launch.
        assertEquals(10, channels.notificationChannels.size)
        assertNull(channels.getNotificationChannel("NOSOUND_NOTIFICATION").sound)
        channels.deleteNotificationChannel("SOS_TRIGGERED_NEW")
        launch()
        drainChannelWork()
        assertEquals(9, channels.notificationChannels.size)
        activity.pause().stop().destroy()
        assertEquals("onDestroy", godel.getString("ACTIVITY_STATUS", null))
    }

    @Test fun geoLinksReachJsAtLaunchAndWhileRunning() {
        // A geo URI at launch arrives as locationFromIntent in the props; while running, geo:0,0
        // with no query emits nothing, and a q holding coordinates emits LocationShareReceived
        // with them, the (Home) label dropped.
        val activity = launch(intent(Intent.ACTION_VIEW, "geo:12.9,77.6?z=10"))
        assertEquals(12.9, props.getBundle("locationFromIntent")!!.getDouble("lat"), 0.0)
        activity.newIntent(intent(Intent.ACTION_VIEW, "geo:0,0"))
        activity.newIntent(intent(Intent.ACTION_VIEW, "geo:0,0?q=12.97,77.59(Home)"))
        assertEquals(listOf("LocationShareReceived" to mapOf("lat" to 12.97, "lon" to 77.59)), events)
    }

    @Test fun notificationTapsReachJsOnceAndNotFromHistory() {
        // The tap carries NOTIFICATION_DATA and message_id m1; relaunching with the same
        // message_id yields no data, and neither does a launch flagged as coming from history.
        val tap = intent(extras = arrayOf("NOTIFICATION_DATA" to "{\"ride\":1}", "message_id" to "m1"))
        val activity = launch(Intent(tap))
        assertEquals("{\"ride\":1}", props.getString("notificationDataFromIntent"))
        launch(Intent(tap))
        assertNull(props.getString("notificationDataFromIntent"))
        launch(intent(extras = arrayOf("NOTIFICATION_DATA" to "{\"ride\":2}")).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertNull(props.getString("notificationDataFromIntent"))
        // Two identical new intents produce a single onFCMTapped event.
        repeat(2) { activity.newIntent(intent(extras = arrayOf("NOTIFICATION_DATA" to "{\"ride\":3}"))) }
        assertEquals(listOf("onFCMTapped" to "{\"ride\":3}"), events)
    }

    @Test fun shortcutLaunchIsStoredBeforeJsRunsAndEmittedAfter() {
        // At this launch the shortcut is only stored for checkPendingShortcut; at the next launch,
        // with the React context running, it is emitted as QuickActionTriggered.
        launch(intent(extras = arrayOf("shortcut_type" to "reportBugs")))
        val pending = JsPromise().also { js.getNativeModule(QuickActionModule::class.java)!!.checkPendingShortcut(it) }
        assertEquals(mapOf("type" to "reportBugs"), pending.value)
        launch(intent(extras = arrayOf("shortcut_type" to "bookRide")))
        assertEquals(listOf("QuickActionTriggered" to mapOf("type" to "bookRide")), events)
    }

    @Test fun sosIntentStoresItsFactsWithADefaultTriggerType() {
        // The SOS action is taken from the first action == "..." comparison in MainActivity's
        // source, so the test follows whatever action the activity checks; the path is relative to
        // the working directory.
        val sos = Regex("action == \"([^\"]+)\"").find(File("src/main/java/com/dormelor/taldenix/MainActivity.kt").readText())!!.groupValues[1]
        val activity = launch(intent(sos))
        assertEquals("true", godel.getString("SOS_TRIGGERED", null))
        // Without a trigger_type extra the type is stored as power_button; a later intent's extra
        // replaces it.
        assertEquals("power_button", godel.getString("SOS_TRIGGER_TYPE", null))
        activity.newIntent(intent(sos, null, "trigger_type" to "shake"))
        assertEquals("shake", godel.getString("SOS_TRIGGER_TYPE", null))
    }

    @Test fun obscuredTouchesAreDroppedWithAToast() {
        // The installer grants the normal permission that the manifest declares.
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        // The permission is granted only if the manifest requests it, so the window flag check
        // below depends on that declaration.
        shadowOf(app).grantPermissions(*declared.filter { it == Manifest.permission.HIDE_OVERLAY_WINDOWS }.toTypedArray())
        val activity = launch().get()
        assertTrue(activity.window.attributes.privateFlags and WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS != 0)
        // A down event carrying FLAG_WINDOW_IS_OBSCURED must be refused by dispatchTouchEvent and
        // explained in a toast.
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, arrayOf(MotionEvent.PointerProperties()),
            arrayOf(MotionEvent.PointerCoords()), 0, 0, 1f, 1f, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED)
        assertFalse(activity.dispatchTouchEvent(touch))
        assertEquals("Another app is drawn over Taldenix, so this touch was blocked.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun lifecycleReachesAppMonitorAndPermissionsReachTheHyperSdkFirst() {
        // Clears the AppMonitor singleton so this launch's lifecycle events go to a fresh
        // instance.
        AppMonitor::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val activity = launch()
        // The result must reach HyperSdkReactModule, recorded as request code, permissions and
        // grant results.
        activity.get().onRequestPermissionsResult(7, arrayOf("android.permission.CAMERA"), intArrayOf(0))
        assertEquals("7 [android.permission.CAMERA] [0]", HyperSdkReactModule.getPermissionResults().last())
        activity.pause()
        // Lifecycle events reach EventStore asynchronously, so the test polls until
        // activity_paused appears, then checks the earlier ones.
        val names = { EventStore(app).all().second.let { e -> (0 until e.length()).map { e.getJSONObject(it).getString("name") } } }
        Js.waitFor { "activity_paused" in names() }
        assertTrue(names().containsAll(listOf("activity_created", "activity_started", "activity_resumed")))
    }

    @Test fun aPendingBundleIsAppliedAtLaunchAndTheActivityRestarts() {
        // Version 2 of the release config and its bundle are downloaded into the taldenix
        // namespace before the activity exists; use shuts the server down afterwards.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"version": 2, "files": {"index.android.bundle": "${server.url("/js")}"}}"""))
            server.enqueue(MockResponse().setBody("bundle 2"))
            Airborne.fetchReleaseConfig(app, "taldenix", server.url("/release").toString())
            Airborne.downloadUpdate(app, "taldenix")
        }
        // Creating the activity with a bundle pending applies it, finishes the activity and starts
        // a new MainActivity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("bundle 2", Airborne.getFileContent(app, "taldenix", "index.android.bundle"))
    }

    @Test fun facebookPluginStartsInTheBackgroundAndStoresDeferredUtmParameters() {
        // A deferred link with no utm parameters stores nothing; the lookup runs on threads named
        // AppLinkData, which are joined before checking.
        AppLinkData.setDeferredAppLink(Uri.parse("mailto:someone@example.test"))
        val activity = launch()
        Thread.getAllStackTraces().keys.filter { it.name == "AppLinkData" }.forEach { it.join() }
        assertFalse(godel.contains("UTM_PARAMS"))
        assertTrue((app as ReactApplication).reactNativeHost.packages.any { it is FBSDKPackage })
        AppLinkData.setDeferredAppLink(Uri.parse("https://example.test/open?utm_source=fb&utm_campaign=spring"))
        // The new intent fetches the deferred link again; the stored JSON has 7 keys, absent
        // parameters such as utm_medium kept as null.
        activity.newIntent(intent())
        AppLinkData.setDeferredAppLink(null)
        Js.waitFor { godel.contains("UTM_PARAMS") }
        val utm = JSONObject(godel.getString("UTM_PARAMS", null)!!)
        assertEquals(7, utm.length())
        assertEquals("fb", utm.getString("utm_source"))
        assertTrue(utm.isNull("utm_medium"))
    }
}
