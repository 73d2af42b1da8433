/*
 * Turns TTS progress callbacks into UI and position updates: completion and errors are posted to
 * the main thread to change the button and reset the resume position to zero, while range
 * callbacks record how far speech has got.
 */
package com.calsatix.sdk.overlay

import android.os.Handler
import android.os.Looper
import android.speech.tts.UtteranceProgressListener
import com.calsatix.sdk.overlay.PlasmaOverlayView.PlayState
import kotlin.jvm.internal.Ref

/**
 * Receives TTS progress callbacks on an arbitrary thread; posts UI updates to the main thread.
 */
internal class TtsUtteranceListener(
    private val resumeFrom: Ref.IntRef,
    private val spokenBase: Ref.IntRef,
    private val playPauseButton: TtsPlayPauseButton,
    private val view: PlasmaOverlayView,
) : UtteranceProgressListener() {

    override fun onStart(utteranceId: String?) = Unit

    override fun onDone(utteranceId: String?) {
        Handler(Looper.getMainLooper()).post {
            playPauseButton.state = PlayState.COMPLETED
            resumeFrom.element = 0
            view.logAudioCompleted("tts")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        Handler(Looper.getMainLooper()).post {
            resumeFrom.element = 0
            playPauseButton.state = PlayState.IDLE
        }
    }

    override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
        // This runs on the callback thread without posting; start counts from the current
        // utterance's text, so adding spokenBase gives a position in the full text, e.g. base 120
        // plus start 15 gives 135.
        resumeFrom.element = spokenBase.element + start
    }
}
