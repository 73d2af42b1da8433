/*
 * Tests in-app popups from /api/sdk/in-app and stored messages that fire on triggers. show() asks
 * for a popup on screen "Home" with a style override and waits for the callback. A fetched popup
 * shows as a bottom sheet, as an image that closes itself, or as a Lottie dialog, and each showing
 * and dismissal is logged under plasma_inapp. The second test puts messages straight into
 * storageManager and checks that app-open and event triggers raise alert dialogs.
 */
package com.calsatix.sdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Looper
import com.calsatix.sdk.models.InAppMessage
import com.calsatix.sdk.models.InAppPopup
import com.google.android.material.bottomsheet.BottomSheetDialog
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import testsupport.Js
import java.time.Duration

class PlasmaInAppTest : PlasmaTest() {
    private val inApp = "/api/sdk/in-app"

    private fun show(): Result<Unit> {
        var result: Result<Unit>? = null
        plasma.showInAppPopup("Home", mapOf("buttonBackgroundColor" to "#00FF00")) { result = it }
        Js.waitFor { result != null }
        return result!!
    }

    private fun popup(id: String, content: String) = json("""{"id":"$id","name":"n","content":$content}""")

    /**
     * Reduces the logged events to "action:id" strings, so the order of showings and dismissals
     * can be compared as one list.
     */
    private fun inAppEvents() = events.filter { it.first == "plasma_inapp" }.map { it.second + ":" + it.third["id"] }

    @Test
    fun popupsAreFetchedShownOneAtATimeHiddenAndMarkedViewed() {
        identify()
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        respond(inApp, popup("p0", "{}"))
        var got: Result<InAppPopup?>? = null
        // A blank screen name still fetches and returns a popup through the callback.
        plasma.getInAppPopup(" ") { got = it }
        Js.waitFor { got != null }
        assertEquals("p0", got!!.getOrThrow()!!.id)

        respond(inApp, popup("p1", """{"title":"Hi","body":"Body"}"""))
        assertTrue(show().isSuccess)
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        // A second show while the sheet is open still succeeds. It sends no request, because only
        // two in-app requests exist: the earlier get and the first show.
        assertTrue(show().isSuccess)
        assertEquals(2, waitSent(inApp, 2).size)
        // Index 1 is the first show's request, and it carries the screen as a query parameter.
        assertEquals("screen=Home", sent(inApp)[1].requestUrl!!.encodedQuery)
        waitSent("$inApp/p1/viewed", 1)
        plasma.hideInAppPopup()
        assertFalse(sheet.isShowing)
        assertEquals(listOf("inApp_shown:p1"), inAppEvents())

        // The queue is used in order. First a 204, which gives the failure "No popup available".
        // Then an image popup with a one-second timer that closes after the looper idles two
        // seconds. Then a Lottie popup whose animation is fetched from the server.
        respond(inApp, MockResponse().setResponseCode(204), popup("p3", """{"type":"full_screen_image","timerSeconds":1}"""),
            popup("p4", """{"type":"lottie","lottieUrl":"${server.url("/anim.json")}"}"""))
        // The animation has 5 frames (op 5 minus ip 0) at 10 fps, so it lasts 0.5 s, and the loop
        // below idles a second at a time until the dialog closes.
        respond("/anim.json", json("""{"fr":10,"ip":0,"op":5}"""))
        assertEquals("No popup available", show().exceptionOrNull()!!.message)
        assertTrue(show().isSuccess)
        val image = ShadowDialog.getLatestDialog()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(image.isShowing)
        assertTrue(show().isSuccess)
        val lottie: Dialog = ShadowDialog.getLatestDialog()
        Js.waitFor { sent("/anim.json").isNotEmpty() }
        Js.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); !lottie.isShowing }
        assertEquals(listOf("inApp_shown:p1", "inApp_shown:p3", "inApp_dismissed:p3", "inApp_shown:p4", "inApp_dismissed:p4"), inAppEvents())
        waitSent("$inApp/p4/viewed", 1)

        // A popup goes with the activity that it shows on.
        respond(inApp, popup("p5", "{}"))
        assertTrue(show().isSuccess)
        // Destroying the host activity closes the popup shown on it.
        host.pause().stop().destroy()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun trackSendsTheEventAndShowsAStoredMessageWhoseTriggerMatches() {
        identify()
        // Builds a stored message whose body is the title followed by "!", so the assertions can
        // tell which message is shown.
        fun message(id: String, trigger: String, event: String?, title: String) = InAppMessage(id, "c", JSONObject().put("title", title).put("body", "$title!"),
            InAppMessage.Trigger(trigger, event), InAppMessage.Frequency("always", 0), 1)
        plasma.storageManager.saveMessages(listOf(message("m1", "Event", "purchase", "Thanks"), message("m2", "AppOpen", null, "Welcome")))
        // Resuming the first activity counts as an app open and shows the AppOpen message m2.
        Robolectric.buildActivity(Activity::class.java).setup()
        Js.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Another activity's resume is no second app open.
        val next = Robolectric.buildActivity(Activity::class.java).setup()
        // The second activity's resume adds no dialog, so only one has been shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // Tracking "purchase" sends the event and also shows m1, whose Event trigger names that
        // event.
        plasma.track("purchase", mapOf("sku" to "x"))
        Js.waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Thanks" }
        assertEquals("Thanks!", shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message)
        val tracked = body(waitSent("/userengage/sdk/track", 1).single())
        assertEquals("purchase", tracked.getString("event"))
        assertEquals("x", tracked.getJSONObject("properties").getString("sku"))
        // An event tracked on another thread just before the activity pauses shows nothing on it.
        Thread { plasma.track("purchase") }.apply { start(); join() }
        // After the pause, idling the looper still leaves two dialogs, so the purchase tracked on
        // the other thread showed nothing.
        next.pause().stop().saveInstanceState(Bundle())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }
}
