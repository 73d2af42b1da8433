/*
 * Draws a row of rounded black bars from a fixed height pattern repeated across the width, and
 * scrolls it left while playing. A looping 3.5-second linear animator moves phase from 0 to 1,
 * shifting the row by one full pattern width per cycle. Stopping cancels the animator, sets phase
 * back to zero and redraws.
 */
package com.calsatix.sdk.overlay

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Animated vertical-bar waveform.
 *
 * Bar heights are fixed [TTS_WAVEFORM_BARS] proportions; the pattern scrolls
 * horizontally when [playing] is true and stops and resets when false.
 */
internal class TtsWaveform(
    private val overlay: PlasmaOverlayView,
    context: Context,
) : View(context) {

    private val barW = overlay.dpToPx(2).toFloat()
    /**
     * Each bar takes 2 dp plus a 2 dp gap before the next.
     */
    private val step = barW * 2f
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.FILL
    }
    private var phase = 0f // scroll position 0..1

    /** Starts or stops the scrolling animation. */
    var playing: Boolean = false
        set(value) {
            // Ignoring repeated identical values avoids restarting a running animator.
            if (field == value) return
            field = value
            if (value) animator.start()
            else { animator.cancel(); phase = 0f; invalidate() }
        }

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 3500L
        interpolator = LinearInterpolator()
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener { phase = it.animatedValue as Float; invalidate() }
    }

    /**
     * Cancelling here stops the infinite animation from continuing to update phase and invalidate
     * a view that has left the window.
     */
    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val pattern = PlasmaOverlayView.TTS_WAVEFORM_BARS
        val patternW = pattern.size * step
        val cy = height / 2f
        // Starting up to one pattern width left of zero makes phase 1 look the same as phase 0, so
        // the loop wraps seamlessly; e.g. 10 bars at an 8 px step give an 80 px pattern, and phase
        // 0.5 starts drawing at -40 px.
        var x = -phase * patternW
        while (x < width) {
            for (h in pattern) {
                // Bars wholly off either edge are skipped, since the outer loop only checks x
                // between whole passes of the pattern.
                if (x + barW > 0f && x < width) {
                    // Pattern values are heights in dp, halved so each bar reaches equally above
                    // and below the vertical centre.
                    val bh = overlay.dpToPx(h) / 2f
                    canvas.drawRoundRect(
                        RectF(x, cy - bh, x + barW, cy + bh), barW / 2f, barW / 2f, barPaint,
                    )
                }
                x += step
            }
        }
    }
}
