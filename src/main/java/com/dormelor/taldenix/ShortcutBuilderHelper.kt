/*
 * Reads the launching intent's shortcut_type extra and reports that id to ShortcutManager. Without
 * the extra or the service, nothing happens.
 */
package com.dormelor.taldenix

import android.app.Activity
import android.content.pm.ShortcutManager

/** Reports the app shortcut that launched the activity (its "shortcut_type" is the shortcut's id) as used. */
class ShortcutBuilderHelper(private val activity: Activity) {
    fun initialize() {
        val id = activity.intent?.getStringExtra("shortcut_type") ?: return
        activity.getSystemService(ShortcutManager::class.java)?.reportShortcutUsed(id)
    }
}
