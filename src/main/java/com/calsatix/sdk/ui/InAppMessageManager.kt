package com.calsatix.sdk.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.calsatix.sdk.models.InAppMessage
import com.calsatix.sdk.storage.StorageManager

import java.lang.ref.WeakReference

class InAppMessageManager internal constructor(private val context: Context, private val storageManager: StorageManager) : Application.ActivityLifecycleCallbacks {
    
    private var currentActivity: WeakReference<Activity?> = WeakReference(null)
    private var appOpenChecked = false

    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    private fun showMessage(activity: Activity, message: InAppMessage) {
        // Posting to the UI thread lets checkTriggers be called from other threads. An activity
        // that has paused meanwhile shows nothing, as its state may already be saved.
        activity.runOnUiThread {
            if (currentActivity.get() != activity) return@runOnUiThread
            val dialog = InAppMessageDialog.newInstance(message)
            dialog.show(activity.fragmentManager, "PlasmaInApp")
        }
    }

    fun checkTriggers(event: String, properties: Map<String, Any>?) {
        val messages = storageManager.getMessages()
        // With no resumed activity the event is dropped, not queued. Only the first matching
        // stored message is shown.
        val activity = currentActivity.get() ?: return

        // Basic matching logic
        val matchingMessage = messages.firstOrNull { msg ->
            msg.trigger.type == "AppOpen" && event == "app_open" ||
            msg.trigger.type == "Event" && msg.trigger.eventName == event
        }

        matchingMessage?.let {
            showMessage(activity, it)
        }
    }

    // Activity Lifecycle Callbacks 
    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
        // Only the first resume counts as app_open, so moving between activities, rotating or
        // returning from a child activity shows an AppOpen message no second time.
        if (!appOpenChecked) {
            appOpenChecked = true
            checkTriggers("app_open", null)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Clear only when the paused activity is the tracked one, so a late pause from a previous
        // activity keeps the newer reference.
        if (currentActivity.get() == activity) {
            currentActivity = WeakReference(null)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
