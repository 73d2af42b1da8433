/*
 * Tests the handling of FCM data messages. Each message goes straight to
 * PlasmaFirebaseMessagingService.onMessageReceived, and the test inspects the one notification
 * that gets posted. The payload is JSON under "plasma_notification", or gzip then Base64 when
 * plasma_compressed is "gzip". Its fields choose the style: big text, big picture, a custom
 * countdown view, or a chronometer. Taps are replayed through PlasmaNotificationClickActivity,
 * which logs the click, cancels the notification, starts the target and finishes.
 */
package com.calsatix.sdk

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import com.calsatix.sdk.push.PlasmaFirebaseMessagingService
import com.calsatix.sdk.push.PlasmaNotificationClickActivity
import com.google.firebase.messaging.RemoteMessage
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testsupport.Js
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO

class PlasmaPushTest : PlasmaTest() {
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!

    private fun receive(vararg data: Pair<String, String>): Notification? {
        // Cancelling everything first means singleOrNull sees only what this message posted, and
        // null means nothing was posted.
        manager.cancelAll()
        val bundle = Bundle().apply { data.forEach { putString(it.first, it.second) } }
        Robolectric.buildService(PlasmaFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
        return shadowOf(manager).allNotifications.singleOrNull()
    }

    private fun push(data: String) = """{"template_type":"PUSH","campaign_id":"c1","template_id":"t1","template_data":$data}"""

    /**
     * EXTRA_TEMPLATE holds a nested class name such as Notification$BigTextStyle, and only the
     * part after '$' is kept.
     */
    private fun template(n: Notification) = n.extras.getString(Notification.EXTRA_TEMPLATE)!!.substringAfter('$')

    /**
     * Replays the intent saved in the PendingIntent into the click activity, checks that the
     * activity finishes at once, and returns what it started.
     */
    private fun tap(intent: android.app.PendingIntent): Intent? {
        val activity = Robolectric.buildActivity(PlasmaNotificationClickActivity::class.java, shadowOf(intent).savedIntent).create().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun pushIsShownWithButtonsAndItsTapIsLoggedCancelledAndStarted() {
        // Events carry tenant_id, so the test waits until the default route has supplied
        // "tenant-1".
        Js.waitFor { plasma.storageManager.tenantId != null }
        val body = "a body long enough to be shown as big text"
        val n = receive("plasma_notification" to push(
            """{"title":"Sale","body":"$body","click_action":"app://deal","buttons":[{"text":"Open","url":"app://open"},{"text":"Later","url":""}]}"""))!!
        assertEquals("Sale|$body|BigTextStyle", "${n.extras.getString(Notification.EXTRA_TITLE)}|${n.extras.getCharSequence(Notification.EXTRA_TEXT)}|${template(n)}")
        assertEquals(listOf("Open", "Later"), n.actions.map { it.title.toString() })

        val target = tap(n.contentIntent)!!
        assertEquals("app://deal", target.dataString)
        // The content tap removed the notification.
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        assertEquals("app://open", tap(n.actions[0].actionIntent)!!.dataString)
        val ids = mapOf("id" to "c1", "template_id" to "t1", "tenant_id" to "tenant-1")
        // The button tap logs the same ids plus button_index 0 for the first button.
        assertEquals(listOf(Triple("plasma_push", "notification_received", ids), Triple("plasma_push", "notification_shown", ids),
            Triple("plasma_push", "notification_clicked", ids), Triple("plasma_push", "notification_clicked", ids + ("button_index" to 0))),
            events.toList())
        // A message without plasma_notification posts nothing.
        assertEquals(null, receive("title" to "not ours"))
    }

    @Test
    fun gzipPayloadsShowPicturesCountdownsAndTimers() {
        // An 8x8 PNG is served, so the image URL loads and BigPictureStyle is used.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        respond("/img.png", MockResponse().setBody(Buffer().write(png.toByteArray())))
        val zipped = ByteArrayOutputStream().also { out ->
            GZIPOutputStream(out).use { it.write(push("""{"title":"Pic","body":"b","image":"${server.url("/img.png")}"}""").toByteArray()) }
        }
        // Flag 0 is Base64.DEFAULT.
        val picture = receive("plasma_notification" to Base64.encodeToString(zipped.toByteArray(), 0), "plasma_compressed" to "gzip")!!
        assertEquals("Pic|BigPictureStyle", picture.extras.getString(Notification.EXTRA_TITLE) + "|" + template(picture))

        // timer_duration 90 selects the countdown layout. timeoutAfter falls between 89 000 and 90
        // 000 ms, because a little time passes before the notification is posted.
        val countdown = receive("plasma_notification" to push("""{"title":"T","body":"b","timer_duration":90}"""))!!
        assertEquals("DecoratedCustomViewStyle", template(countdown))
        assertEquals(R.layout.plasma_notification_countdown, countdown.contentView.layoutId)
        assertTrue(countdown.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN) && countdown.timeoutAfter in 89_000..90_000)

        // The same local 10:00 gives when = 04:30 UTC with offset +05:30, and 10:00 UTC with no
        // offset.
        listOf("+05:30" to "04:30", "" to "10:00").forEach { (offset, utc) ->
            val zoned = receive("plasma_notification" to push("""{"title":"Z","body":"b","timer_end_time":"2100-01-01T10:00:00$offset"}"""))!!
            assertEquals(Instant.parse("2100-01-01T$utc:00Z").toEpochMilli(), zoned.`when`)
        }

        // With is_chronometer the timer counts up, and timeoutAfter is exactly the duration, 60 s.
        val stopwatch = receive("plasma_notification" to push("""{"title":"S","body":"b","timer_duration":60,"is_chronometer":true}"""))!!
        assertTrue(stopwatch.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER) && stopwatch.timeoutAfter == 60_000L)
        assertTrue(!stopwatch.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
    }
}
