/*
 * Tests overlay pushes end to end. An FCM message with template_type OVERLAY goes to the messaging
 * service, which starts PlasmaOverlayService. show() starts that service as Android would, with
 * the recorded intent, idles the main looper and takes the last window added through the
 * WindowManager. The tests cover the fallbacks when overlays cannot be drawn, what the buttons do,
 * the countdown that closes the overlay, audio and text-to-speech controls, and the permission
 * request. Overlay events are kept as "action" or "action:type".
 */
package com.calsatix.sdk.overlay

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import com.calsatix.sdk.Plasma
import com.calsatix.sdk.PlasmaEventLogger
import com.calsatix.sdk.PlasmaInstance
import com.calsatix.sdk.config.PlasmaConfig
import com.calsatix.sdk.overlay.PlasmaOverlayView.PlayState
import com.calsatix.sdk.push.PlasmaFirebaseMessagingService
import com.calsatix.sdk.push.PlasmaOverlayData
import com.calsatix.sdk.push.PlasmaOverlayListener
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import testsupport.Js

@RunWith(RobolectricTestRunner::class)
class PlasmaOverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Views added through the WindowManager, read from Robolectric's shadow.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    @Before
    fun init() {
        val logger = object : PlasmaEventLogger {
            override fun addEvent(category: String, action: String, params: Map<String, Any?>) {
                // Keeps only overlay events and appends the type parameter when one is given.
                if (category == "plasma_overlay") events += action + (params["type"]?.let { ":$it" } ?: "")
            }
        }
        Plasma.initialize(app, PlasmaConfig("key", "tkey", server.url("").toString().trimEnd('/'), eventLogger = logger))
        // Overlays are allowed by default, so show() finds a window.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Wraps the overlay JSON as template_data of an OVERLAY message and delivers it as FCM would.
     */
    private fun push(overlay: JSONObject) = Robolectric.setupService(PlasmaFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(
        Bundle().apply { putString("plasma_notification", JSONObject().put("template_type", "OVERLAY").put("template_data", overlay).toString()) }))

    /** An overlay push from FCM, then the overlay service as Android starts it, and its window. */
    private fun show(overlay: JSONObject): Pair<PlasmaOverlayService, View> {
        push(overlay)
        // nextStartedService takes the intent the messaging service started, so the service runs
        // with the push's data.
        val service = Robolectric.buildService(PlasmaOverlayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        idle(100)
        return service to windows.last()
    }

    /**
     * Flattens the view tree depth-first, including the root.
     */
    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Clicks the first TextView whose text matches exactly, and throws if there is none.
     */
    private fun click(view: View, text: String) = all(view).filterIsInstance<TextView>().first { it.text == text }.performClick()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun overlayShowsInWindowElseByListenerElseAsNotification() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val (_, view) = show(JSONObject().put("title", "Hi").put("showPushNotification", true))
        assertTrue(all(view).any { it is TextView && it.text == "Hi" })
        assertEquals(listOf("overlay_shown"), events)
        // showPushNotification also posts a notification next to the window.
        assertEquals(1, notifications.size())

        // Without overlay permission, a set listener receives the data instead of a window.
        ShadowSettings.setCanDrawOverlays(false)
        val heard = mutableListOf<String?>()
        Plasma.getInstance().overlayListener = object : PlasmaOverlayListener {
            override fun onOverlayNotification(context: Context, data: PlasmaOverlayData) { heard += data.title }
        }
        push(JSONObject().put("title", "Two"))
        assertEquals(listOf("Two"), heard)
        Plasma.getInstance().overlayListener = null
        // With no listener, the data becomes a notification, posted only after the two-second
        // delay.
        push(JSONObject().put("title", "Three").put("delay", 2))
        assertEquals(1, notifications.size())
        idle(2000)
        Js.waitFor { notifications.size() == 2 }
        // None of the fallbacks started the overlay service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun okRunsActionsThenClosesAndCancelRunsSecondaryActions() {
        // The responses queue in arrival order for the two API calls and the tenant fetch.
        repeat(3) { server.enqueue(MockResponse()) }
        val main = ComponentName(app, "Main")
        // Registers a launcher activity, so OPEN_APP can resolve one and start it as "Main".
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val actions = listOf("CALL_API", "OPEN_LINK", "NAVIGATE", "CALL_SUPPORT", "SET_DRIVER_ONLINE", "OPEN_SUBSCRIPTION", "EDIT_LOCATION", "OPEN_APP")
        // OK runs all eight actions, then the chained actions2: a GET to /api2 and its dependent
        // link. CALL_API posts reqBody to endPoint.
        val overlay = JSONObject().put("actions", JSONArray(actions)).put("endPoint", server.url("/api")).put("method", "POST")
            .put("reqBody", JSONObject().put("a", 1)).put("link", "https://x.test/").put("contactSupportNumber", "123").put("lat", 12.5).put("lon", 77.5)
            .put("actions2", JSONArray("""[{"primaryAction": {"actionName": "CALL_API", "actionDetails": {"endPoint": "${server.url("/api2")}", "method": "GET"}},
                "dependentActions": [{"primaryAction": {"actionName": "OPEN_LINK", "actionDetails": {"link": "https://dep.test/"}}}]}]"""))
            .put("buttonCancelVisibility", true).put("cancelButtonText", "Later").put("secondaryActions", JSONArray().put("CALL_SUPPORT"))
        val (ok, view) = show(overlay)
        click(view, "OK")
        val bodies = mutableMapOf<String?, String>()
        // Reads requests until both API calls are in, skipping the tenant fetch, and keys the
        // bodies by path. The GET body is empty.
        while (bodies.size < 2) server.takeRequest(10, TimeUnit.SECONDS)!!.let { if (!it.path!!.contains("tenant")) bodies[it.path] = it.body.readUtf8() }
        assertEquals(mapOf("/api" to "{\"a\":1}", "/api2" to ""), bodies)
        val started = mutableListOf<String>()
        Js.waitFor {
            // Drains every started activity on each poll and labels it by data URI, else by the
            // notification_type extra, else by component class. It stops once seven are collected.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { started += it.dataString ?: it.getStringExtra("notification_type") ?: it.component!!.className }
            started.size == 7
        }
        val nav = "google.navigation:q=12.5,77.5"
        // The expected seven hold the navigation URI twice and, apart from one URI, the "Main"
        // launcher. SET_DRIVER_ONLINE sends a broadcast, not an activity.
        assertEquals(listOf("https://x.test/", nav, "tel:123", "PAYMENT_MODE_MANUAL", nav, "Main", "https://dep.test/").sorted(), started.sorted())
        assertEquals("com.calsatix.sdk.ACTION_SET_DRIVER_ONLINE", shadowOf(app).broadcastIntents.single().action)
        // After the actions run, the service stops itself.
        assertTrue(shadowOf(ok).isStoppedBySelf)

        val (cancel, second) = show(overlay)
        // Cancel runs only secondaryActions, here CALL_SUPPORT, and then stops the service.
        click(second, "Later")
        assertEquals("tel:123", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(shadowOf(cancel).isStoppedBySelf)
        assertEquals(listOf("overlay_shown", "overlay_ok_clicked", "overlay_dismissed", "overlay_shown", "overlay_cancel_clicked"), events.take(5))
    }

    @Test
    fun progressCountsDownAndOverlayClosesItself() {
        val (service, view) = show(JSONObject().put("title", "T"))
        val bar = all(view).filterIsInstance<ProgressBar>().single()
        idle(10_000)
        // After 10 s the bar reads 19 or 20, and the service is still running.
        assertTrue(bar.progress in 19..20)
        assertFalse(shadowOf(service).isStoppedBySelf)
        idle(20_000)
        // Once 30 s have passed in all, the service has stopped itself and logged the dismissal.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("overlay_dismissed", events.last())
        service.onDestroy()
        // Destroying the service removes its window.
        assertTrue(windows.isEmpty())
    }

    @Test
    fun audioAndTtsPlayPauseAndReplay() {
        val url = "http://localhost/a"
        // The clip lasts 5000 ms with no preparation delay, so idling 6 s below plays it to
        // completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(5000, 0))
        lateinit var player: ShadowMediaPlayer
        // Captures the shadow of the player the overlay creates.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val (_, view) = show(JSONObject().put("audioUrl", url).put("ttsText", "Hello there").put("enablePause", true))
        // The view tree holds the audio controls first, then the speech controls.
        val (audio, speech) = all(view).filterIsInstance<TtsPlayPauseButton>()
        val (audioWave, ttsWave) = all(view).filterIsInstance<TtsWaveform>()
        audio.performClick()
        assertEquals(State.STARTED, player.state)
        assertTrue(audioWave.playing)
        // Pausing puts the button back to IDLE and pauses the player.
        audio.performClick()
        assertEquals(PlayState.IDLE, audio.state)
        assertEquals(State.PAUSED, player.state)
        audio.performClick()
        idle(6000)
        assertEquals(PlayState.COMPLETED, audio.state)
        assertFalse(audioWave.playing)
        // A click after completion starts playback again.
        audio.performClick()
        assertEquals(State.STARTED, player.state)

        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Initialization is signalled by hand, so the engine is ready before speaking.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        speech.performClick()
        assertEquals("Hello there", tts.lastSpokenText)
        assertTrue(ttsWave.playing)
        // Marks characters 6 to 11 ("there") as being spoken, so resuming after the pause speaks
        // from that offset.
        tts.utteranceProgressListener.onRangeStart("u", 6, 11, 0)
        speech.performClick()
        assertEquals(PlayState.IDLE, speech.state)
        assertFalse(ttsWave.playing)
        speech.performClick()
        assertEquals("there", tts.lastSpokenText)
        // Idling completes the resumed utterance.
        idle(100)
        assertEquals(PlayState.COMPLETED, speech.state)
        // A click after completion speaks the whole text again.
        speech.performClick()
        assertEquals("Hello there", tts.lastSpokenText)
        // Each kind of playback logs its own completion type.
        assertEquals(listOf("overlay_shown", "overlay_audio_completed:audio", "overlay_audio_completed:tts"), events.distinct())
    }

    @Test
    fun permissionIsRequestedOnlyWhenMissing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Plasma.getInstance().requestOverlayPermission(activity)
        // While the permission is held, nothing is started.
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowSettings.setCanDrawOverlays(false)
        Plasma.getInstance().requestOverlayPermission(activity)
        // When the permission is missing, the settings screen for this package opens with the
        // SDK's request code.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.action)
        assertEquals("package:${app.packageName}", started.intent.dataString)
        assertEquals(PlasmaInstance.OVERLAY_PERMISSION_REQUEST_CODE, started.requestCode)
    }
}
