/*
 * Handles a notification tap without showing any UI. The extras of each incoming intent are read,
 * a notification_clicked event is logged, the notification is cancelled and the wrapped target
 * intent is started. onCreate and onNewIntent run the same handling, so a running instance handles
 * a repeat tap too. Each step catches its own exceptions, so a failure in logging or cancelling
 * does not block the launch.
 */
package com.calsatix.sdk.push

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.calsatix.sdk.Plasma

/**
 * Activity used as the target of notification clicks.
 *
 * It logs the notification_clicked event, cancels the notification, starts
 * the target intent passed in the extras, then immediately finishes itself.
 */
class PlasmaNotificationClickActivity : Activity() {

    companion object {
        private const val TAG = "PlasmaClickActivity"
        const val EXTRA_TARGET_INTENT = "plasma_target_intent"
        const val EXTRA_NOTIFICATION_ID = "plasma_notification_id"
        const val EXTRA_CAMPAIGN_ID = "plasma_campaign_id"
        const val EXTRA_TEMPLATE_ID = "plasma_template_id"
        const val EXTRA_BUTTON_INDEX = "plasma_button_index"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleClick(intent)
        // Finishing right after handling keeps this invisible activity out of the back stack.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleClick(intent)
        finish()
    }

    private fun handleClick(intent: Intent) {
        // -1 marks a missing extra: it skips cancelling below and keeps button_index out of the
        // event.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
        val campaignId = intent.getStringExtra(EXTRA_CAMPAIGN_ID)
        val templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID)
        val buttonIndex = intent.getIntExtra(EXTRA_BUTTON_INDEX, -1)

        // Resolve tenant id, if available
        val tenantId = try {
            // Any exception here, such as from getInstance, leaves tenantId null, and the key is
            // then omitted from the event.
            Plasma.getInstance().storageManager.tenantId
        } catch (e: Exception) { null }

        // Log notification_clicked; failures are ignored.
        try {
            Plasma.getInstance().eventLogger?.let { logger ->
                logger.addEvent("plasma_push", "notification_clicked", buildMap {
                    campaignId?.let { put("id", it) }
                    templateId?.let { put("template_id", it) }
                    // Only a non-negative index is sent, so the -1 default leaves the key out.
                    if (buttonIndex >= 0) put("button_index", buttonIndex)
                    tenantId?.let { put("tenant_id", it) }
                })
            }
        } catch (e: Exception) { /* ignore */ }

        // Cancel the notification
        if (notificationId != -1) {
            try {
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId)
            } catch (e: Exception) { /* ignore */ }
        }

        // Launch the target intent, if any
        val targetIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed getParcelableExtra exists from Android 13, and older versions use the
            // deprecated untyped overload.
            intent.getParcelableExtra(EXTRA_TARGET_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(EXTRA_TARGET_INTENT)
        }
        if (targetIntent != null) {
            // This activity finishes at once, so NEW_TASK lets the target run in its own task
            // rather than in this short-lived one.
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(targetIntent)
            } catch (e: Exception) {
                Log.e(TAG, "Could not start target activity: ${e.message}")
            }
        }
    }
}
