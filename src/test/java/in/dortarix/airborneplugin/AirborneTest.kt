/*
 * Tests the Airborne bundle updater through its TurboModule and static API against a MockWebServer
 * release feed. The dispatcher serves a release config for the current version, pointing
 * index.android.bundle at /js/<version> and a nested a/b.txt at /b; it answers /bad with text that
 * is not JSON and echoes any other path as the body, so file contents show which version is
 * active. Each namespace keeps its own release, pending and current bundle, and tests walk through
 * download, apply, mark safe and rollback and check what the React host loads.
 */
package `in`.dortarix.airborneplugin

import android.app.Activity
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Promise
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.Js
import testsupport.JsPromise

@RunWith(RobolectricTestRunner::class)
class AirborneTest {
    /**
     * Raising this makes the server advertise a newer release, which is how tests create an
     * update.
     */
    private var version = 1
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(when (request.path) {
                "/release" -> """{"version": $version, "files": {"index.android.bundle": "${url("/js/$version")}", "a/b.txt": "${url("/b")}"}}"""
                "/bad" -> "not json"
                else -> "bundle ${request.path}"
            })
        }
    }
    private val app = RuntimeEnvironment.getApplication()
    private val airborne = Js.context(AirbornePackage()).getNativeModule(AirborneTurboModule::class.java)!!
    private val host = object : AirborneReactNativeHost(app) {
        override fun getPackages() = listOf<ReactPackage>(AirbornePackage())
    }

    @After fun stop() = server.shutdown()

    /**
     * Awaits the promise and requires it to have settled exactly once.
     */
    private fun call(js: (Promise) -> Unit) = JsPromise().also(js).await().also { assertEquals(1, it.settled) }
    /**
     * Asserts there is no rejection code, reporting the rejection message on failure, and returns
     * the resolved value.
     */
    private fun value(js: (Promise) -> Unit) = call(js).also { assertNull(it.message, it.code) }.value
    private fun rejects(js: (Promise) -> Unit) = assertEquals("AIRBORNE_ERROR", call(js).code)
    private fun download(ns: String) {
        assertEquals(true, value { airborne.startBackgroundDownload(ns, server.url("/release").toString(), it) })
        assertEquals(true, value { airborne.hasPendingBundleUpdate(ns, it) }) // runs after the background download
    }

    @Test fun downloadsAReleaseAndChecksForUpdates() {
        download("d")
        assertEquals(1, JSONObject(value { airborne.readReleaseConfig("d", it) } as String).getInt("version"))
        value { airborne.applyPendingBundleUpdate("d", it) }
        // Once applied, checkForUpdate at the same version reports false; after the server moves
        // to 2 it reports true but downloads nothing, so nothing is pending until downloadUpdate.
        assertEquals(false, value { airborne.checkForUpdate("d", it) })
        version = 2
        assertEquals(true, value { airborne.checkForUpdate("d", it) })
        assertEquals(false, value { airborne.hasPendingBundleUpdate("d", it) })
        assertEquals(true, value { airborne.downloadUpdate("d", it) })
        assertEquals(true, value { airborne.hasPendingBundleUpdate("d", it) })
    }

    @Test fun appliesThePendingBundleAndReadsItsFiles() {
        download("r")
        // Before applying there is no current bundle path; a second apply finds nothing pending
        // and resolves false.
        assertNull(value { airborne.getBundlePath("r", it) })
        assertEquals(true, value { airborne.applyPendingBundleUpdate("r", it) })
        assertEquals(false, value { airborne.applyPendingBundleUpdate("r", it) })
        assertTrue((value { airborne.getBundlePath("r", it) } as String).endsWith("/r/current/files/index.android.bundle"))
        assertEquals("bundle /js/1", value { airborne.getFileContent("r", "index.android.bundle", it) })
        // Nested names keep their directory, and a name absent from the release rejects.
        assertEquals("bundle /b", value { airborne.getFileContent("r", "a/b.txt", it) })
        rejects { airborne.getFileContent("r", "missing.js", it) }
    }

    @Test fun rollsBackAStartedBundleNeverMarkedSafe() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        download("s")
        assertTrue(Airborne.applyPendingBundleUpdate(activity, "s"))
        // Building the loader launches the applied version 1, which is then marked safe.
        AirborneReactHostDelegate(app, host).jsBundleLoader
        assertEquals(true, value { airborne.markBundleSafe("s", it) })
        version = 2
        value { airborne.checkForUpdate("s", it) }
        value { airborne.downloadUpdate("s", it) }
        assertTrue(Airborne.applyPendingBundleUpdate(activity, "s"))
        assertTrue(Airborne.applyPendingBundleUpdate(activity, "s").not())
        assertEquals("bundle /js/2", value { airborne.getFileContent("s", "index.android.bundle", it) })
        // Version 2 is launched here without markBundleSafe; afterwards nothing is pending and the
        // files read back as version 1, the last bundle marked safe.
        AirborneReactHostDelegate(app, host).jsBundleLoader
        assertTrue(Airborne.applyPendingBundleUpdate(activity, "s").not())
        assertEquals("bundle /js/1", value { airborne.getFileContent("s", "index.android.bundle", it) })
    }

    @Test fun theHostLoadsTheBundleTheAppLaunchedWith() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With nothing applied the host loads the packaged asset bundle; after an apply it loads
        // from getBundlePath.
        assertEquals("assets://index.android.bundle", AirborneReactHostDelegate(app, host).jsBundleLoader.sourceUrl)
        download("l")
        Airborne.applyPendingBundleUpdate(activity, "l")
        val delegate = AirborneReactHostDelegate(app, host)
        assertEquals(value { airborne.getBundlePath("l", it) }, delegate.jsBundleLoader.sourceUrl)
        val pkg = delegate.reactPackages.single() as AirbornePackage
        // Module lookup is case-sensitive: only Airborne returns the module.
        assertTrue(pkg.getModule("Airborne", airborne.reactApplicationContext) is AirborneTurboModule)
        assertNull(pkg.getModule("airborne", airborne.reactApplicationContext))
    }

    @Test fun failuresReject() {
        // A non-JSON release rejects, and so does reading the release config with nothing
        // downloaded.
        rejects { airborne.startBackgroundDownload("f", server.url("/bad").toString(), it) }
        rejects { airborne.readReleaseConfig("f", it) }
        // After shutdown the URL is unreachable, so downloads and update checks reject, while
        // markBundleSafe resolves false.
        val gone = server.url("/release").toString().also { server.shutdown() }
        rejects { airborne.startBackgroundDownload("f", gone, it) }
        rejects { airborne.checkForUpdate("f", it) }
        rejects { airborne.downloadUpdate("f", it) }
        assertEquals(false, value { airborne.markBundleSafe("f", it) })
    }
}
