/*
 * Reports app start milestones to AppMonitor. The event is always stored, but it is queued for
 * upload only once AppMonitor has been initialized.
 */
package com.dormelor.taldenix

import android.content.Context
import com.taldenix.appmonitor.AppMonitor

object MainAppUtils {
    /** The first frame is drawn: a "first_frame" flow event. */
    fun onFirstFrame(context: Context) {
        AppMonitor.getInstance(context)?.addEvent("flow_event", "first_frame", mapOf("timestamp" to System.currentTimeMillis()))
    }
}
