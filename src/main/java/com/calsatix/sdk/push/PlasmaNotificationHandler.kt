/*
 * Turns an incoming push data map into an Android notification or an on-screen overlay. The
 * payload is JSON stored under one key, optionally as base64 gzip. It is parsed, a received event
 * is logged, and the template type sends it to push or overlay handling. Both paths end in
 * showNotification, which creates the channel, downloads bitmaps synchronously, routes taps and
 * buttons through a click-tracking activity, chooses a countdown view or a standard style, posts
 * the notification and logs it. The object holds only constants, and events are logged only once
 * the SDK is initialized.
 */
package com.calsatix.sdk.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.calsatix.sdk.Plasma
import com.calsatix.sdk.R
import com.calsatix.sdk.overlay.PlasmaOverlayService

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream

import org.json.JSONObject

/**
 * Handles push notifications from the Plasma payload format.
 */
object PlasmaNotificationHandler {

    private const val TAG = "PlasmaNotification"
    private const val CHANNEL_ID = "plasma_notifications"
    private const val CHANNEL_NAME = "Plasma Notifications"
    /**
     * Presence of this key is all that isFromPlasma checks, and without it handleNotification
     * returns before logging anything.
     */
    private const val PLASMA_KEY = "plasma_notification"
    /**
     * When this key holds "gzip", the value under PLASMA_KEY is read as base64 gzip rather than
     * plain JSON.
     */
    private const val PLASMA_COMPRESSED_KEY = "plasma_compressed"

    /**
     * Handle a push notification.
     * @param context Android context
     * @param data push data dictionary
     */
    @JvmStatic
    fun handleNotification(context: Context, data: Map<String, String>) {
        // Any exception from decoding, JSON parsing or posting is logged and swallowed, so callers
        // never see a failure.
        try {
            val rawJson = data[PLASMA_KEY] ?: return
            val jsonString = if (data[PLASMA_COMPRESSED_KEY] == "gzip") {
                decompressGzip(rawJson)
            } else rawJson
            val jsonData = JSONObject(jsonString)
            
            val payload = PlasmaNotificationPayload.fromJson(jsonData)
            // optString gives "" for a missing key, and takeIf turns that into null, so absent IDs
            // are left out of event params instead of being sent as empty strings.
            val campaignId = jsonData.optString("campaign_id").takeIf { it.isNotEmpty() }
            val templateId = jsonData.optString("template_id").takeIf { it.isNotEmpty() }
            val templateType = payload.templateType

            // Log notification_received
            val receivedParams = mutableMapOf<String, Any>()
            campaignId?.let { receivedParams["id"] = it }
            templateId?.let { receivedParams["template_id"] = it }
            // The tenant is added only when the SDK is initialized; otherwise the event is still
            // passed to logPushEvent, which drops it.
            plasmaTenantId()?.let { receivedParams["tenant_id"] = it }
            logPushEvent("notification_received", receivedParams)
            
            // Any template type other than push or overlay goes down the push path.
            when (templateType) {
                PlasmaNotificationPayload.TYPE_PUSH -> handlePush(context, payload.pushData, data, campaignId, templateId)
                PlasmaNotificationPayload.TYPE_OVERLAY -> handleOverlay(context, payload.overlayData, data, campaignId, templateId)
                else -> {
                    // Default to PUSH handling
                    handlePush(context, payload.pushData, data, campaignId, templateId)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling Plasma notification: ${e.message}", e)
        }
    }

    private fun handlePush(
        context: Context, 
        pushData: PlasmaPushData?, 
        originalData: Map<String, String>,
        campaignId: String? = null,
        templateId: String? = null
    ) {
        // A payload without a push section shows nothing, although notification_received has
        // already been logged.
        if (pushData == null) return
        
        // Payload fields win and the raw map is the fallback: an empty payload title with no
        // "title" entry in the map becomes "Notification".
        val title = pushData.title.ifEmpty { originalData["title"] ?: "Notification" }
        val body = pushData.body.ifEmpty { originalData["body"] ?: "" }
        
        showNotification(context, title, body, pushData, originalData, campaignId, templateId)
    }

    private fun handleOverlay(
        context: Context, 
        overlayData: PlasmaOverlayData?, 
        originalData: Map<String, String>,
        campaignId: String? = null,
        templateId: String? = null
    ) {
        // A missing overlay section shows nothing and also skips the simultaneous push below.
        if (overlayData == null) return

        // Stamp campaign/template IDs onto overlay data if not already set
        val enrichedOverlay = overlayData.copy(
            campaignId = campaignId ?: overlayData.campaignId,
            templateId = templateId ?: overlayData.templateId
        )
        // Root-level campaign and template IDs override those inside the overlay section. Only
        // this JSON for the system window carries the merged IDs; the listener below receives the
        // unmerged overlayData.
        val overlayJson = enrichedOverlay.toJson().toString()
        // The delay is in seconds, so a delay of 2 becomes 2000 ms. A result of 0 or less runs the
        // overlay immediately.
        val delayMs = (overlayData.delay * 1000).toLong()

        val showRunnable = Runnable {
            // Try system overlay window (requires SYSTEM_ALERT_WINDOW)
            var handled = false
            // The system window is tried only when draw-over-apps permission is granted, and show
            // reports whether it took the overlay.
            if (PlasmaOverlayService.canDrawOverlays(context)) {
                handled = PlasmaOverlayService.show(context, overlayJson)
            }

            if (!handled) {
                try {
                    // If getInstance throws IllegalStateException, the listener step is skipped
                    // and the fallback notification below may run. Only this path logs
                    // overlay_shown.
                    Plasma.getInstance().overlayListener?.let {
                        it.onOverlayNotification(context, overlayData)
                        handled = true
                        logOverlayEvent("overlay_shown", campaignId, templateId)
                    }
                } catch (_: IllegalStateException) {}
            }

            // The push below already posts this notification when showPushNotification is set.
            if (!handled && !overlayData.showPushNotification) {
                val title = overlayData.title ?: ""
                val body = overlayData.description ?: ""
                // The fallback notification takes only the title, description, icon and image from
                // the overlay.
                val pushData = PlasmaPushData(
                    title = title, body = body,
                    icon = overlayData.icon, image = overlayData.imageUrl
                )
                showNotification(context, title, body, pushData, originalData, campaignId, templateId)
            }
        }

        // With a delay the overlay is timed on the main looper and then runs on its own thread, as
        // the fallback notification downloads its images. Otherwise it runs on the calling thread
        // before the simultaneous push below.
        if (delayMs > 0) {
            // A new Handler is created on each call and the posted callback is not kept, so a
            // pending overlay cannot be cancelled from here.
            Handler(Looper.getMainLooper()).postDelayed({ Thread(showRunnable).start() }, delayMs)
        } else {
            // Without a delay, any fallback image downloads block the calling thread.
            showRunnable.run()
        }

        // Show push notification simultaneously
        if (overlayData.showPushNotification) {
            val title = overlayData.title ?: ""
            val body = overlayData.description ?: ""
            val pushData = PlasmaPushData(
                title = title, body = body,
                icon = overlayData.icon, image = overlayData.imageUrl
            )
            // Runs on the calling thread whether or not the overlay is shown, so with a delay this
            // notification appears before the overlay.
            showNotification(context, title, body, pushData, originalData, campaignId, templateId)
        }
    }

    private fun showNotification(
        context: Context,
        title: String,
        body: String,
        pushData: PlasmaPushData,
        originalData: Map<String, String>,
        campaignId: String? = null,
        templateId: String? = null
    ) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create channel (Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call; creating a channel whose ID already exists
            // keeps the existing channel.
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Notifications from Plasma"
                enableVibration(true)
            }.also { notificationManager.createNotificationChannel(it) }
        }

        // The ID depends only on the text, so a repeat of the same title and body replaces the
        // earlier notification. Different texts can also collide: title "Hi" with body "" and
        // title "H" with body "i" both hash "Hi".
        val notificationId = (title + body).hashCode()

        // Wrap click intent in tracking PendingIntent
        val contentPendingIntent = buildClickPendingIntent(
            context, buildContentIntent(context, pushData.clickAction, originalData, notificationId),
            notificationId, notificationId, campaignId, templateId
        )

        val smallIconRes = getSmallIconRes(context)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIconRes)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentPendingIntent)

        // Set large icon from push icon or fall back to image
        val iconBitmap = downloadBitmap(pushData.icon)
        // The image is downloaded here only when there is no icon bitmap. largeBitmap also becomes
        // the icon of the countdown card.
        val largeBitmap = iconBitmap ?: downloadBitmap(pushData.image)
        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap)
        } else if (largeBitmap != null) {
            builder.setLargeIcon(largeBitmap)
        }

        // Action buttons (max 3) — wrapped with tracking
        val buttons = pushData.buttons.take(3)
        for ((index, button) in buttons.withIndex()) {
            // Each button gets its own target intent, tagged with its index.
            val actionIntent = buildActionIntent(context, button.url, originalData, notificationId, index)
            // Request code notificationId + index + 1 keeps each button's PendingIntent apart from
            // the content one (code notificationId). Under FLAG_UPDATE_CURRENT, a shared code
            // would overwrite the extras.
            val trackedActionIntent = buildClickPendingIntent(
                context, actionIntent, notificationId + index + 1, notificationId,
                campaignId, templateId, index
            )
            // This addAction overload is deprecated; an icon of 0 shows the button without an
            // icon.
            @Suppress("DEPRECATION")
            builder.addAction(0, button.text, trackedActionIntent)
        }

        // A countdown only applies to a future end time that is not a stopwatch
        val endTimeMs = resolveEndTimeMs(pushData)
            ?.takeIf { !pushData.isChronometer && it > System.currentTimeMillis() }
        // Downloaded again for the content area on both paths, so one notification can make up to
        // three blocking fetches.
        val contentImageBitmap = downloadBitmap(pushData.image)

        // endTimeMs is null when there is no timer, the ISO time fails to parse or is already
        // past, or the timer is a stopwatch.
        if (endTimeMs != null) {
            // Countdown path — custom RemoteViews content
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            // The custom view replaces the standard content layout, so the big picture and big
            // text styles below do not apply to countdowns.
            builder.setCustomContentView(
                buildCountdownRemoteViews(context, title, body, largeBitmap, endTimeMs, contentImageBitmap)
            )
            // The header chronometer and auto-timeout are set alongside the chronometer inside the
            // custom view.
            applyCountdown(builder, endTimeMs)
        } else {
            if (contentImageBitmap != null) {
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(centerBigPicture(contentImageBitmap))
                        .setSummaryText(body)
                )
            } else if (body.isNotEmpty() && body.length > 40) {
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
            }
            // Here applyTimer can only add a stopwatch, because future countdowns were handled
            // above, and a past ISO end time sets nothing.
            applyTimer(builder, pushData)
        }

        // Runs only after every download has finished or timed out.
        notificationManager.notify(notificationId, builder.build())

        // Log notification_shown
        val shownParams = mutableMapOf<String, Any>()
        campaignId?.let { shownParams["id"] = it }
        templateId?.let { shownParams["template_id"] = it }
        plasmaTenantId()?.let { shownParams["tenant_id"] = it }
        logPushEvent("notification_shown", shownParams)
    }

    // ── Countdown helpers ────────────────────────────────────────────────

    /** Configures the builder as a countdown chronometer ending at [endTimeMs]. */
    private fun applyCountdown(builder: NotificationCompat.Builder, endTimeMs: Long) {
        // Time spent on downloads after resolveEndTimeMs has already shortened this remaining
        // time.
        val countdownMs = endTimeMs - System.currentTimeMillis()
        builder.setUsesChronometer(true)
        builder.setChronometerCountDown(true)
        builder.setWhen(endTimeMs)
        builder.setShowWhen(true)
        // The notification is removed when the countdown reaches its end time.
        builder.setTimeoutAfter(countdownMs)
    }

    /** Relative / ISO timer — offset or absolute endTime. */
    private fun applyTimer(builder: NotificationCompat.Builder, pushData: PlasmaPushData) {
        val duration     = pushData.timerDuration    // nullable seconds
        val endTimeIso   = pushData.timerEndTime     // nullable ISO-8601

        // A positive duration takes precedence over an ISO end time; for example, 90 seconds
        // becomes 90000 ms.
        if (duration != null && duration > 0) {
            val durationMs = duration * 1000L

            // The stopwatch starts at zero now and, through the timeout below, disappears after
            // the duration.
            if (pushData.isChronometer) {
                // Stopwatch — counts UP from 0
                builder.setUsesChronometer(true)
                builder.setWhen(System.currentTimeMillis())
                builder.setShowWhen(true)
            } else {
                // Countdown — counts DOWN to the end of the timer
                builder.setUsesChronometer(true)
                builder.setChronometerCountDown(true)
                builder.setWhen(System.currentTimeMillis() + durationMs)
                builder.setShowWhen(true)
            }
            builder.setTimeoutAfter(durationMs)

        } else if (!endTimeIso.isNullOrEmpty()) {
            // An unparsable end time is swallowed and leaves the notification without any timer.
            try {
                val endMs = parseIsoTimestamp(endTimeIso)
                val now = System.currentTimeMillis()
                val countdownMs = endMs - now
                // An end time at or before now sets no timer at all.
                if (countdownMs > 0) {
                    if (pushData.isChronometer) {
                        builder.setUsesChronometer(true)
                        builder.setWhen(now)
                        builder.setShowWhen(true)
                    } else {
                        builder.setUsesChronometer(true)
                        builder.setChronometerCountDown(true)
                        builder.setWhen(endMs)
                        builder.setShowWhen(true)
                    }
                    builder.setTimeoutAfter(countdownMs)
                }
            } catch (_: Exception) {
            }
        }
    }

    /** Parses an ISO-8601 timestamp to epoch milliseconds. */
    private fun parseIsoTimestamp(iso: String): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A time that ends in Z or an offset (+05:30, -03:00) is read with it; a bare local
            // time such as 2030-01-01T10:00:00 gets a Z appended and is read as UTC.
            val normalized = if (iso.endsWith("Z") || Regex("[+-]\\d{2}:\\d{2}$").containsMatchIn(iso)) iso else "${iso}Z"
            // For example, "2030-01-01T10:00:00+05:30" becomes 04:30 UTC. Unparsable text throws,
            // and callers turn that into no timer.
            OffsetDateTime.parse(normalized).toInstant().toEpochMilli()
        } else {
            // Before API 26, any text after the seconds, such as Z or an offset, is not read, so
            // every time is taken as UTC.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // A format mismatch throws ParseException, and a null result becomes
            // IllegalArgumentException.
            fmt.parse(iso)?.time ?: throw IllegalArgumentException("Cannot parse: $iso")
        }
    }

    /** Returns the countdown end time in epoch ms, or null if no timer is set. */
    private fun resolveEndTimeMs(pushData: PlasmaPushData): Long? {
        // Uses the same precedence as applyTimer, but does not check whether the end time is in
        // the past; the caller does that.
        val duration = pushData.timerDuration
        if (duration != null && duration > 0) {
            return System.currentTimeMillis() + duration * 1000L
        }
        val iso = pushData.timerEndTime
        if (!iso.isNullOrEmpty()) {
            // A parse failure returns null, and the caller falls back to the standard style.
            return try { parseIsoTimestamp(iso) } catch (_: Exception) { null }
        }
        return null
    }

    /** Builds a custom RemoteViews countdown card with a native chronometer. */
    private fun buildCountdownRemoteViews(
        context: Context,
        title: String?,
        body: String?,
        icon: Bitmap?,
        endTimeMs: Long,
        image: Bitmap? = null
    ): RemoteViews {
        // The layout and the view IDs below come from the SDK's own resources.
        val rv = RemoteViews(context.packageName, R.layout.plasma_notification_countdown)
        rv.setTextViewText(R.id.plasma_cd_title, title)
        rv.setTextViewText(R.id.plasma_cd_body, body)
        if (icon != null) {
            rv.setImageViewBitmap(R.id.plasma_cd_icon, icon)
        } else {
            // Without a downloaded icon, the card shows the small icon resource.
            rv.setImageViewResource(R.id.plasma_cd_icon, getSmallIconRes(context))
        }
        if (image != null) {
            rv.setImageViewBitmap(R.id.plasma_cd_image, image)
            rv.setViewVisibility(R.id.plasma_cd_image, android.view.View.VISIBLE)
        } else {
            rv.setViewVisibility(R.id.plasma_cd_image, android.view.View.GONE)
        }
        // The chronometer runs on the elapsedRealtime clock, so the wall-clock remaining time is
        // moved onto it: 60000 ms remaining at elapsedRealtime 1000000 gives a base of 1060000. An
        // end time in the past counts from zero.
        val remainingMs = (endTimeMs - System.currentTimeMillis()).coerceAtLeast(0L)
        val base = SystemClock.elapsedRealtime() + remainingMs
        // The countdown flag can only be set on API 24 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rv.setChronometerCountDown(R.id.plasma_cd_chronometer, true)
        }
        rv.setChronometer(R.id.plasma_cd_chronometer, base, null, true)
        return rv
    }

    private fun getSmallIconRes(context: Context): Int {
        // Prefer the app's own small icon
        val appIcon = context.resources.getIdentifier("ic_launcher_small_icon", "drawable", context.packageName)
        if (appIcon != 0) return appIcon
        return android.R.drawable.ic_dialog_info // last-resort fallback
    }

    private fun centerBigPicture(bitmap: Bitmap): Bitmap {
        val canvasW = bitmap.width
        // The target canvas is twice as wide as it is high. Coercing the height to 1 keeps a
        // 1-pixel-wide image valid.
        val canvasH = (canvasW / 2f).toInt().coerceAtLeast(1)
        // An image that is already 2:1 is returned unchanged.
        if (bitmap.height == canvasH) return bitmap
        val result = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // Area not covered by the scaled image is left white.
        canvas.drawColor(Color.WHITE)
        // The image is fitted inside the canvas: 1000x800 gives scale min(1, 0.625) = 0.625, so
        // 625x500 is drawn at left 187.5, top 0.
        val scale = minOf(canvasW.toFloat() / bitmap.width, canvasH.toFloat() / bitmap.height)
        val scaledW = bitmap.width * scale
        val scaledH = bitmap.height * scale
        val left = (canvasW - scaledW) / 2f
        val top  = (canvasH - scaledH) / 2f
        canvas.drawBitmap(bitmap, null, RectF(left, top, left + scaledW, top + scaledH), null)
        return result
    }

    private fun decompressGzip(encoded: String): String {
        // Invalid base64 throws IllegalArgumentException, which handleNotification catches.
        val compressed = Base64.decode(encoded, Base64.DEFAULT)
        // Kotlin's bufferedReader reads the decompressed bytes as UTF-8.
        return GZIPInputStream(compressed.inputStream()).use { gz ->
            gz.bufferedReader().readText()
        }
    }

    /**
     * Blocks the calling thread with 5-second connect and read timeouts. A null or empty URL
     * returns null without any network access.
     */
    private fun downloadBitmap(url: String?): Bitmap? {
        if (url.isNullOrEmpty()) return null
        
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.connect()
            
            // A non-success response throws when the stream is read, and data that cannot be
            // decoded makes decodeStream return null; both give no bitmap.
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    private fun buildContentIntent(
        context: Context, 
        clickAction: String?, 
        data: Map<String, String>,
        notificationId: Int
    ): Intent {
        // Without a click action, the app's launch intent is used, or an empty Intent when the app
        // has no launcher entry.
        val intent = if (clickAction.isNullOrEmpty()) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent()
        } else {
            try {
                Intent(Intent.ACTION_VIEW, Uri.parse(clickAction)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            } catch (e: Exception) {
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?: Intent()
            }
        }
        
        // SINGLE_TOP is added on top of any flags the launch intent already has.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_SINGLE_TOP
        
        // Add original data
        intent.putExtra("PLASMA_NOTIFICATION_DATA", JSONObject(data).toString())
        // The full raw push map travels as a JSON string, so the opened screen can read every
        // original field along with the notification ID.
        intent.putExtra("PLASMA_NOTIFICATION_ID", notificationId)
        
        return intent
    }

    private fun buildActionIntent(
        context: Context, 
        url: String, 
        data: Map<String, String>,
        notificationId: Int,
        buttonIndex: Int
    ): Intent {
        // An empty button URL opens the app, the same as a tap with no click action.
        val intent = if (url.isNotEmpty()) {
            try {
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            } catch (e: Exception) {
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?: Intent()
            }
        } else {
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent()
        }
        
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("PLASMA_NOTIFICATION_DATA", JSONObject(data).toString())
        intent.putExtra("PLASMA_NOTIFICATION_ID", notificationId)
        // The index lets the receiver tell which of the up to three buttons was pressed.
        intent.putExtra("PLASMA_BUTTON_INDEX", buttonIndex)
        
        return intent
    }

    /**
     * Wraps an intent in a PendingIntent that routes through [PlasmaNotificationClickActivity]
     * with the target intent as an extra.
     */
    private fun buildClickPendingIntent(
        context: Context,
        targetIntent: Intent,
        requestCode: Int,
        notificationId: Int,
        campaignId: String? = null,
        templateId: String? = null,
        buttonIndex: Int? = null
    ): PendingIntent {
        // The PendingIntent opens the click activity, not the target. The target intent and
        // tracking IDs travel as extras, and optional IDs are added only when present.
        val clickIntent = Intent(context, PlasmaNotificationClickActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(PlasmaNotificationClickActivity.EXTRA_TARGET_INTENT, targetIntent)
            putExtra(PlasmaNotificationClickActivity.EXTRA_NOTIFICATION_ID, notificationId)
            campaignId?.let { putExtra(PlasmaNotificationClickActivity.EXTRA_CAMPAIGN_ID, it) }
            templateId?.let { putExtra(PlasmaNotificationClickActivity.EXTRA_TEMPLATE_ID, it) }
            buttonIndex?.let { putExtra(PlasmaNotificationClickActivity.EXTRA_BUTTON_INDEX, it) }
        }
        // FLAG_IMMUTABLE is required from API 31. Because of FLAG_UPDATE_CURRENT, a later
        // notification with the same request code replaces these extras.
        return PendingIntent.getActivity(
            context,
            requestCode,
            clickIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Null before SDK initialization, so the tenant is simply left out of event params.
     */
    private fun plasmaTenantId(): String? =
        if (Plasma.isInitialized()) Plasma.getInstance().storageManager.tenantId else null

    private fun logPushEvent(name: String, params: Map<String, Any?>) = logEvent("plasma_push", name, params)

    private fun logOverlayEvent(name: String, campaignId: String?, templateId: String?) =
        logEvent("plasma_overlay", name, buildMap {
            // Absent IDs are left out of the map rather than stored as null.
            campaignId?.let { put("id", it) }
            templateId?.let { put("template_id", it) }
        })

    private fun logEvent(category: String, name: String, params: Map<String, Any?>) {
        // Events raised before the SDK is initialized are dropped without any trace.
        if (Plasma.isInitialized()) Plasma.getInstance().logEvent(category, name, params)
    }

    /**
     * Checks only that the key exists; the content is validated only when handleNotification
     * parses it.
     */
    @JvmStatic
    fun isFromPlasma(data: Map<String, String>): Boolean = data.containsKey(PLASMA_KEY)
}
