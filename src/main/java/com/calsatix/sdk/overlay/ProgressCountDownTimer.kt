/*
 * Counts down in one-second ticks, writing the whole seconds left into the progress bar, turning
 * it red from eight seconds down, and dismissing the overlay when time runs out.
 */
package com.calsatix.sdk.overlay

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.CountDownTimer
import android.widget.ProgressBar

/**
 * CountDownTimer subclass that drives the overlay's timer progress bar.
 * Ticks at 1-second intervals.
 */
internal class ProgressCountDownTimer(
    duration: Long,
    private val progressBar: ProgressBar,
    private val overlay: PlasmaOverlayView,
) : CountDownTimer(duration, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        // Division truncates, so 8,999 ms left gives 8 and already triggers the red tint.
        val secondsLeft = (millisUntilFinished / 1000).toInt()
        progressBar.progress = secondsLeft
        if (secondsLeft <= 8) {
            progressBar.progressDrawable?.setColorFilter(Color.parseColor("#E55454"), PorterDuff.Mode.SRC_IN)
        }
    }

    override fun onFinish() = overlay.onDismiss()
}
