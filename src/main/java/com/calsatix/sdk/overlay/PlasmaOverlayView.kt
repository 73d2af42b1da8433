// Skeleton until issue 3 writes the overlay view.
package com.calsatix.sdk.overlay

import android.content.Context
import android.view.View
import com.calsatix.sdk.PlasmaEventLogger

internal class PlasmaOverlayView(
    private val context: Context,
    private val eventLogger: PlasmaEventLogger?,
    private val tenantId: String?,
    private val onKill: () -> Unit,
) {
    enum class PlayState { IDLE, PLAYING, COMPLETED }

    companion object {
        val TTS_WAVEFORM_BARS = intArrayOf()
    }

    var view: View? = null
        private set

    fun createView(payload: String): View? = null

    fun destroy() {
        view = null
    }

    fun dpToPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

    fun onDismiss() = onKill()

    fun logAudioCompleted(type: String) {}
}
