/*
 * A process-wide singleton that holds telemetry settings until both the application context and
 * usable settings are known. attach and initialize may come in either order, and each one tries
 * the hand-off.
 */
package telemetry

import android.content.Context
import com.taldenix.appmonitor.AppMonitor

/** The app's telemetry settings; once the application is attached, non-blank ones are handed to AppMonitor. */
class AppTelemetry private constructor() {
    @Volatile private var context: Context? = null
    /**
     * These stay blank until initialize is called, so attach alone hands nothing on.
     */
    @Volatile private var settings = listOf("", "", "", "")

    /** The application whose AppMonitor receives the settings. */
    fun attach(context: Context) {
        this.context = context.applicationContext
        handOn()
    }

    fun initialize(endpoint: String, apiKey: String, userId: String, appVersion: String) {
        settings = listOf(endpoint, apiKey, userId, appVersion)
        handOn()
    }

    private fun handOn() {
        // appVersion is kept but never handed on.
        val (endpoint, apiKey, userId) = settings
        val context = context ?: return
        // An endpoint paired with a blank API key, for example, is held and not passed on.
        if (endpoint.isNotBlank() && apiKey.isNotBlank() && userId.isNotBlank()) {
            AppMonitor.getInstance(context)?.initialize(endpoint, apiKey, userId)
        }
    }

    companion object {
        private val instance = AppTelemetry()

        @JvmStatic
        fun getInstance(): AppTelemetry = instance
    }
}
