/*
 * Exercises the app's React Native bridge modules under Robolectric, one test per module, through
 * the same calls JS would make. Each test looks its module up from a React context built over
 * AppPackage and drives it with JsPromise objects, then reads the resolved value or the rejection
 * code. Side effects are checked on Robolectric shadows: started and stopped services, simulated
 * GPS fixes, component enabled states, files on disk and shared preferences. MockWebServer stands
 * in for HTTP endpoints.
 */
package com.dormelor.taldenix

import android.Manifest
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.dormelor.taldenix.reactNativeBridge.AppIconModule
import com.dormelor.taldenix.reactNativeBridge.BlockStoreModule
import com.dormelor.taldenix.reactNativeBridge.ConfigModule
import com.dormelor.taldenix.reactNativeBridge.PdfRasterizerModule
import com.dormelor.taldenix.reactNativeBridge.QuickActionModule
import com.dormelor.taldenix.reactNativeBridge.TrustedTimeModule
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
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
import org.robolectric.util.ReflectionHelpers
import testsupport.Js
import testsupport.JsPromise

@RunWith(RobolectricTestRunner::class)
class AppModulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val js = Js.context(AppPackage())

    /**
     * Runs block with a fresh JsPromise and returns that promise, so a test can read value or code
     * straight after a synchronous call; calls that settle later chain await().
     */
    private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block)

    @Test
    fun sosLocationServicePostsFixesUntilStopped() {
        val server = MockWebServer().apply { enqueue(MockResponse()); start() }
        // The module reads its endpoint from config.json in filesDir, so pointing sos_location.url
        // at the mock server routes posted fixes there.
        File(app.filesDir, "config.json").writeText("""{"sos_location":{"url":"${server.url("/sos")}"}}""")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val module = js.getNativeModule(LocationServiceModule::class.java)!!
        // Arguments by position: the SOS id, 60 (matching the 60 seconds after which the service
        // stops itself below), a 5000 ms update interval, a 10 m minimum distance, and the token
        // later sent in the token header.
        assertEquals(true, call { module.startLocationService("sos-1", 60, 5000, 10.0, "tok-1", it) }.value)

        // Starting only records the intent, so the service is built from that recorded intent and
        // its start command is run by hand.
        val service = Robolectric.buildService(LocationUpdateService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertEquals(true, call { module.isLocationServiceRunning(it) }.value)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        val request = locations.getLocationRequests(LocationManager.GPS_PROVIDER).single()
        assertEquals(5000L, request.intervalMillis)
        assertEquals(10f, request.minUpdateDistanceMeters)
        // A fix at 12.5, 77.5 with time 42 must come back in the posted JSON as sos_id, lat, lon
        // and time; idling the main looper delivers it.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.5; longitude = 77.5; time = 42 })
        shadowOf(Looper.getMainLooper()).idle()
        val posted = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("tok-1", posted.getHeader("token"))
        val fix = JSONObject(posted.body.readUtf8())
        assertEquals(listOf("sos-1", 12.5, 77.5, 42L), listOf(fix["sos_id"], fix["lat"], fix["lon"], fix.getLong("time")))
        server.shutdown()

        // Advancing 60 seconds of looper time lets the service stop itself; stopLocationService
        // still resolves true afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(true, call { module.stopLocationService(it) }.value)
        assertEquals(ComponentName(app, LocationUpdateService::class.java), shadowOf(app).nextStoppedService.component)
        service.destroy()
        assertEquals(false, call { module.isLocationServiceRunning(it) }.value)

        // startForegroundService always throws here, and getApplicationContext returns the wrapper
        // so the module cannot reach the real application; the failure must surface as
        // START_ERROR.
        val refusing = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun startForegroundService(service: Intent) = throw IllegalStateException("not allowed")
        }
        val failing = ReactApplicationContext(refusing).apply { initializeWithPackages(listOf(AppPackage())) }
        val rejected = call { failing.getNativeModule(LocationServiceModule::class.java)!!.startLocationService("s", 1, 1, 1.0, "t", it) }
        assertEquals("START_ERROR", rejected.code)
    }

    @Test
    fun appIconChoiceIsAppliedOnHostPause() {
        val icons = js.getNativeModule(AppIconModule::class.java)!!
        // Only default and dark are offered; an unknown name such as neon is rejected with
        // unknown_icon.
        assertEquals(listOf("default", "dark"), icons.constants["availableIcons"])
        assertEquals(true, call { icons.supportsDynamicIcon(it) }.value)
        assertEquals("default", call { icons.getCurrentIcon(it) }.value)
        assertEquals("unknown_icon", call { icons.changeIcon("neon", it) }.code)

        // changeIcon resolves with the new name at once, but the launcher keeps the default alias
        // until the host pauses; only then is dark enabled and default disabled.
        assertEquals("dark", call { icons.changeIcon("dark", it) }.value)
        val dark = ComponentName(app, "com.dormelor.taldenix.AppIconAlias_dark")
        val default = ComponentName(app, "com.dormelor.taldenix.AppIconAlias_default")
        // single() also proves that exactly one launcher alias is enabled at a time.
        val launcher = {
            val entry = app.packageManager.queryIntentActivities(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, 0).single()
            ComponentName(app, entry.activityInfo.name) to entry.iconResource
        }
        assertEquals(default to R.drawable.app_icon_default, launcher())
        assertFalse(app.packageManager.getComponentEnabledSetting(dark) == COMPONENT_ENABLED_STATE_ENABLED)
        js.onHostPause()
        assertEquals(dark to R.drawable.app_icon_dark, launcher())
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(dark))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(default))
        assertEquals("dark", call { icons.getCurrentIcon(it) }.value)
    }

    @Test
    fun blockStoreKeepsItemsUpToTheSizeLimit() {
        val store = js.getNativeModule(BlockStoreModule::class.java)!!
        // A 4097-character value is rejected with BLOCK_STORE_ERROR and leaves 1234 stored; after
        // removal getItem resolves null rather than rejecting.
        assertEquals(true, call { store.setItem("pin", "1234", it) }.value)
        assertEquals("BLOCK_STORE_ERROR", call { store.setItem("pin", "x".repeat(4097), it) }.code)
        assertEquals("1234", call { store.getItem("pin", it) }.value)
        assertEquals(true, call { store.removeItem("pin", it) }.value)
        assertNull(call { store.getItem("pin", it) }.value)
    }

    @Test
    fun configGivesTheKeyElseTheDefaultElseNull() {
        val config = js.getNativeModule(ConfigModule::class.java)!!
        // For an absent key the default JSON string is parsed into maps and lists, and with no
        // default the result is null.
        assertEquals("http://localhost:8080/sos/location", config.getConfig("sos_location", null)!!.getString("url"))
        assertEquals(mapOf("on" to true, "ids" to listOf(1, 2)), config.getConfig("absent", """{"on":true,"ids":[1,2]}"""))
        assertNull(config.getConfig("absent", null))
    }

    @Test
    fun pdfPagesAreWrittenAsPngs() {
        // Minimal two-page PDF: page 3 inherits the 612 by 792 MediaBox from its Pages parent,
        // page 4 sets its own 300 by 400.
        val pdf = File(app.cacheDir, "bill.pdf").apply {
            writeText(
                "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" +
                    "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n" +
                    "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n" +
                    "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n"
            )
        }
        val rasterizer = js.getNativeModule(PdfRasterizerModule::class.java)!!
        // Each page is scaled to the 600 px width keeping its aspect ratio: 792 × 600 / 612 ≈
        // 776.47 gives 776, and 400 × 600 / 300 gives 800.
        val pages = call { rasterizer.rasterize("file://${pdf.path}", 600.0, it) }.await().value as List<*>
        assertEquals(listOf(600 to 776, 600 to 800), pages.map { (it as Map<*, *>).let { p -> p["width"] to p["height"] } })
        pages.forEach { assertTrue(File((it as Map<*, *>)["uri"].toString().removePrefix("file://")).length() > 0) }
        // A plain path to a file that does not exist rejects with PDF_RASTERIZE_FAILED.
        assertEquals("PDF_RASTERIZE_FAILED", call { rasterizer.rasterize("/no/such.pdf", 0.0, it) }.await().code)
    }

    @Test
    fun quickActionsReachJsOrWaitBriefly() {
        val actions = js.getNativeModule(QuickActionModule::class.java)!!
        // With nothing pending the check resolves null; with the bridge loaded, emitShortcutEvent
        // goes straight to JS as QuickActionTriggered.
        assertNull(call { actions.checkPendingShortcut(it) }.value)
        actions.emitShortcutEvent("sos")
        assertEquals(listOf("QuickActionTriggered" to mapOf("type" to "sos")), Js.events(js))

        // A never-initialized React context stands for JS not running yet: a shortcut emitted
        // through it is stored, handed out once by checkPendingShortcut and then cleared.
        val notLoaded = ReactApplicationContext(app)
        AppPackage().createNativeModules(notLoaded).filterIsInstance<QuickActionModule>().single().emitShortcutEvent("scan")
        assertEquals(mapOf("type" to "scan"), call { actions.checkPendingShortcut(it) }.value)
        assertNull(call { actions.checkPendingShortcut(it) }.value)
        // A pending shortcut stored 11 seconds ago is stale and ignored.
        app.getSharedPreferences("QuickActionPrefs", 0).edit().putString("PENDING_QUICK_ACTION_TYPE", "sos")
            .putLong("PENDING_QUICK_ACTION_TIMESTAMP", System.currentTimeMillis() - 11_000).commit()
        assertNull(call { actions.checkPendingShortcut(it) }.value)
    }

    @Test
    fun trustedTimeAnswersOnceInitialized() {
        // trustedTimeClient is static and outlives a single test, so it is cleared to reach the
        // uninitialized state that rejects with TRUSTED_TIME_UNAVAILABLE.
        ReflectionHelpers.setStaticField(TrustedTimeModule::class.java, "trustedTimeClient", null)
        val time = js.getNativeModule(TrustedTimeModule::class.java)!!
        assertEquals("TRUSTED_TIME_UNAVAILABLE", call { time.getCurrentTime(it) }.code)
        TrustedTimeModule.initTrustedTime(app)
        val now = call { time.getCurrentTime(it) }.value as Double
        // After initTrustedTime the reported epoch milliseconds must lie within 5 seconds of the
        // system clock.
        assertTrue(Math.abs(now - System.currentTimeMillis()) < 5_000)
    }
}
