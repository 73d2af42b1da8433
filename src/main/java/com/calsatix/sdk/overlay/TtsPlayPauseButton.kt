/*
 * Draws a round play, pause or replay button whose icon follows the playback state, and keeps the
 * waveform's animation in step with that state. Setting state forwards a playing flag to the
 * waveform and requests a redraw, and onDraw then picks one of three icons sized from the view's
 * width and height. TtsUtteranceListener sets the state from TTS callbacks.
 */
package com.calsatix.sdk.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import com.calsatix.sdk.overlay.PlasmaOverlayView.PlayState
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draw-based play/pause circle button for the TTS text card.
 *
 * Shows a triangle (IDLE), pause bars (PLAYING), or a replay icon
 * (COMPLETED) in white on a black circle.
 * Controls [TtsWaveform]'s animation in sync with [state].
 */
internal class TtsPlayPauseButton(
    private val waveform: TtsWaveform,
    private val overlay: PlasmaOverlayView,
    context: Context,
) : View(context) {

    /**
     * Only PLAYING starts the waveform; IDLE and COMPLETED both stop and reset it, and
     * invalidate() is needed for the new icon to appear.
     */
    var state: PlayState = PlayState.IDLE
        set(value) {
            field = value
            waveform.playing = (value == PlayState.PLAYING)
            invalidate()
        }

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.FILL
    }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        val cw = width.toFloat()
        val ch = height.toFloat()
        val cx = cw / 2f; val cy = ch / 2f
        // The radius uses the shorter side so the circle fits a non-square view, while the icon
        // sizes below scale with width or height directly.
        val r = minOf(cw, ch) / 2f

        canvas.drawCircle(cx, cy, r, circlePaint)

        when (state) {
            PlayState.PLAYING -> {
                // Two bars, each 13% of the width wide and 42% of the height tall, sit on either
                // side of a 9% gap centred on cx; a 100 px button gives bars from 32.5 to 45.5 and
                // from 54.5 to 67.5.
                val barW = cw * 0.13f; val barH = ch * 0.42f; val gap = cw * 0.09f
                val top = cy - barH / 2f; val btm = cy + barH / 2f
                canvas.drawRoundRect(RectF(cx - gap / 2f - barW, top, cx - gap / 2f, btm), barW / 2f, barW / 2f, paint)
                canvas.drawRoundRect(RectF(cx + gap / 2f, top, cx + gap / 2f + barW, btm), barW / 2f, barW / 2f, paint)
            }
            PlayState.COMPLETED -> {
                val arcR = cw * 0.27f; val strokeW = cw * 0.09f
                // The shared paint is switched to stroke here and back to fill below, because the
                // IDLE and PLAYING branches draw with whatever style it holds.
                paint.style = Paint.Style.STROKE; paint.strokeWidth = strokeW; paint.strokeCap = Paint.Cap.BUTT
                // The arc starts at 30° and sweeps 300° clockwise from the positive x axis,
                // leaving a 60° opening on the right around 0°.
                canvas.drawArc(RectF(cx - arcR, cy - arcR, cx + arcR, cy + arcR), 30f, 300f, false, paint)
                // 330° is where the sweep ends, so the arrowhead sits on the arc's end; since y
                // points down, sin gives a negative offset and the tip lands above and right of
                // the centre.
                val angleRad = Math.toRadians(330.0)
                val tipX = cx + (arcR * cos(angleRad)).toFloat()
                val tipY = cy + (arcR * sin(angleRad)).toFloat()
                paint.style = Paint.Style.FILL; paint.strokeWidth = 0f
                val s = strokeW * 1.5f
                // Translating then rotating lets the triangle be defined around the origin at the
                // arc tip, and save/restore keeps this transform from affecting later drawing.
                canvas.save(); canvas.translate(tipX, tipY); canvas.rotate(60f)
                val path = Path()
                path.moveTo(0f, s * 0.8f); path.lineTo(-s * 0.65f, -s * 0.5f); path.lineTo(s * 0.65f, -s * 0.5f)
                path.close(); canvas.drawPath(path, paint); canvas.restore()
                paint.strokeCap = Paint.Cap.ROUND
            }
            else -> { // IDLE
                // The triangle is 46% of the height tall and 0.87 of that wide; putting the left
                // edge at cx - tW/3 and the tip at cx + 2tW/3 places its centroid on cx, and the 1
                // dp shift nudges it slightly right.
                val tH = ch * 0.46f; val tW = tH * 0.87f; val path = Path()
                path.moveTo(cx - tW / 3f + overlay.dpToPx(1), cy - tH / 2f)
                path.lineTo(cx + tW * 2f / 3f + overlay.dpToPx(1), cy)
                path.lineTo(cx - tW / 3f + overlay.dpToPx(1), cy + tH / 2f)
                path.close(); canvas.drawPath(path, paint)
            }
        }
    }
}
