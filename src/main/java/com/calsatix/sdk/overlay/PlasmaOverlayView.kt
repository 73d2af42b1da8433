/*
 * Builds the overlay card from a JSON push payload and owns the resources it starts. createView
 * parses the payload into PlasmaOverlayData and configures one PlasmaOverlayActionHandler from it.
 * It then adds only the parts whose data and visibility flags are set, and starts a
 * ProgressCountDownTimer over the progress bar. The audio and TTS rows share playerRow, where a
 * TtsPlayPauseButton's PlayState drives playback; MediaPlayer and TextToSpeech callbacks can
 * arrive before or after a click, so each row checks a prepared or ready flag. destroy releases
 * the timer, player and speech engine, and onDismiss logs the dismissal and calls onKill.
 */
package com.calsatix.sdk.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.calsatix.sdk.PlasmaEventLogger
import com.calsatix.sdk.push.PlasmaOverlayData
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The overlay card that PlasmaOverlayService puts in the window: image, title, description, social
 * links, an audio row and a TTS row, OK and cancel buttons, and a progress bar counting down to
 * the auto-dismiss. Events go to the event logger under "plasma_overlay".
 */
internal class PlasmaOverlayView(
    private val context: Context,
    private val eventLogger: PlasmaEventLogger?,
    private val tenantId: String?,
    private val onKill: () -> Unit,
) {
    /**
     * IDLE covers both never started and paused. In this class only the MediaPlayer completion
     * listener sets COMPLETED, and a click in any state other than PLAYING starts playback again.
     */
    enum class PlayState { IDLE, PLAYING, COMPLETED }

    companion object {
        /** Full bar heights in dp of one waveform pattern. */
        val TTS_WAVEFORM_BARS = intArrayOf(6, 12, 18, 10, 22, 14, 8, 16, 20, 12)

        /** The overlay closes itself after this many seconds. */
        const val AUTO_DISMISS_SECONDS = 30
    }

    /**
     * Set only after a successful createView and cleared by destroy, so null means no card is
     * built.
     */
    var view: View? = null
        private set

    /**
     * Starts as an empty PlasmaOverlayData so that log can read the campaign and template ids even
     * before a payload has been parsed.
     */
    private var data = PlasmaOverlayData()
    private var timer: ProgressCountDownTimer? = null
    private var mediaPlayer: MediaPlayer? = null
    private var tts: TextToSpeech? = null

    /**
     * When the payload is not valid JSON or fromJson throws, this returns null before the
     * assignment. The previous data is then kept, and no view or timer is created.
     */
    fun createView(payload: String): View? {
        data = try {
            PlasmaOverlayData.fromJson(JSONObject(payload))
        } catch (e: Exception) {
            return null
        }
        // One handler serves every button and social link, so all of them share the endpoint,
        // method, body, toast, link, support number and coordinates set here.
        val handler = PlasmaOverlayActionHandler(context, onKill).apply {
            endPoint = data.endPoint
            method = data.method
            reqBody = data.reqBody?.toString()
            toastMessage = data.toastMessage
            link = data.link
            supportPhoneNumber = data.contactSupportNumber
            editLat = data.lat
            editLon = data.lon
        }
        val pad = dpToPx(16)
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dpToPx(12).toFloat() }
        }
        val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = AUTO_DISMISS_SECONDS
            this.progress = AUTO_DISMISS_SECONDS
        }
        card.addView(progress)
        val imageUrl = data.imageUrl
        // The image is added only when both the flag and a URL are set. Glide loads it
        // asynchronously into the fixed 160 dp slot.
        if (data.imageVisibility && imageUrl != null) {
            val image = ImageView(context)
            card.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(160)))
            Glide.with(context).load(imageUrl).centerCrop().into(image)
        }
        // title and description are mutable properties and are not smart-cast, so the !! relies on
        // the null check on the same line.
        if (data.titleVisibility && data.title != null) card.addView(text(data.title!!, 18f, Typeface.BOLD))
        if (data.descriptionVisibility && data.description != null) card.addView(text(data.description!!, 14f, Typeface.NORMAL))
        for (media in data.socialMediaLinks) {
            // Shows linkText when it is present, otherwise the raw link.
            card.addView(text(media.linkText ?: media.link, 14f, Typeface.NORMAL).apply {
                setTextColor(Color.BLUE)
                setOnClickListener { handler.openLink(media.link) }
            })
        }
        data.audioUrl?.let { card.addView(audioRow(it)) }
        data.ttsText?.let { card.addView(ttsRow(it)) }
        if (data.buttonLayoutVisibility) {
            val buttons = LinearLayout(context).apply { gravity = Gravity.END }
            // Cancel runs secondaryActions through performAction, then secondaryActions2 through
            // performAction2, each given the raw payload; button() then calls onDismiss, so every
            // press closes the overlay.
            if (data.buttonCancelVisibility) buttons.addView(button(data.cancelButtonText ?: "Cancel") {
                log("overlay_cancel_clicked")
                data.secondaryActions.forEach { handler.performAction(it, payload) }
                data.secondaryActions2.forEach { handler.performAction2(it, payload) }
            })
            // OK runs actions and then actions2 in list order; with both lists empty it only logs
            // and dismisses.
            if (data.buttonOkVisibility) buttons.addView(button(data.okButtonText ?: "OK") {
                log("overlay_ok_clicked")
                data.actions.forEach { handler.performAction(it, payload) }
                data.actions2.forEach { handler.performAction2(it, payload) }
            })
            card.addView(buttons)
        }
        val root = FrameLayout(context)
        // The card is centered in a full-size FrameLayout with 24 dp side margins and keeps its
        // own content height.
        root.addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            setMargins(dpToPx(24), 0, dpToPx(24), 0)
        })
        // The bar starts full at AUTO_DISMISS_SECONDS and the timer spans 30 × 1000 = 30,000 ms,
        // so one bar unit matches one second of the countdown.
        timer = ProgressCountDownTimer(AUTO_DISMISS_SECONDS * 1000L, progress, this).apply { start() }
        view = root
        log("overlay_shown")
        return root
    }

    /**
     * Every resource is null-checked and then cleared, so a second call has nothing left to
     * release. The TTS engine is stopped before shutdown so that current speech ends first.
     */
    fun destroy() {
        timer?.cancel()
        mediaPlayer?.release()
        tts?.stop()
        tts?.shutdown()
        mediaPlayer = null
        tts = null
        view = null
    }

    /**
     * The result truncates toward zero: 12 dp at density 2.625 gives 31.5, which becomes 31 px.
     */
    fun dpToPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

    /**
     * Logs before calling onKill, so the dismiss event still carries this overlay's ids.
     */
    fun onDismiss() {
        log("overlay_dismissed")
        onKill()
    }

    fun logAudioCompleted(type: String) = log("overlay_audio_completed", "type" to type)

    /**
     * The extra pairs go in first and the ids after, so an extra named id, template_id or
     * tenant_id is overwritten. Ids that are null are left out rather than sent as null.
     */
    private fun log(name: String, vararg extra: Pair<String, Any?>) {
        val params = mutableMapOf<String, Any?>(*extra)
        data.campaignId?.let { params["id"] = it }
        data.templateId?.let { params["template_id"] = it }
        tenantId?.let { params["tenant_id"] = it }
        eventLogger?.addEvent("plasma_overlay", name, params)
    }

    /**
     * setTypeface(typeface, style) keeps the view's current face and applies only the bold or
     * normal style.
     */
    private fun text(value: String, size: Float, style: Int) = TextView(context).apply {
        text = value
        textSize = size
        setTypeface(typeface, style)
        setTextColor(Color.BLACK)
        setPadding(0, dpToPx(8), 0, 0)
    }

    private fun button(label: String, actions: () -> Unit) = Button(context).apply {
        text = label
        setOnClickListener {
            actions()
            onDismiss()
        }
    }

    /** A play/pause button beside a waveform; a click hands the current state to [onClick]. */
    private fun playerRow(onClick: (TtsPlayPauseButton) -> Unit): Pair<LinearLayout, TtsPlayPauseButton> {
        // The waveform is created first because the button takes it. The waveform gets 0 width
        // with weight 1, so it fills the row beside the 40 dp button.
        val waveform = TtsWaveform(this, context)
        val button = TtsPlayPauseButton(waveform, this, context)
        button.setOnClickListener { onClick(button) }
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dpToPx(8), 0, 0)
            addView(button, LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)))
            addView(waveform, LinearLayout.LayoutParams(0, dpToPx(32), 1f).apply { marginStart = dpToPx(12) })
        }
        return row to button
    }

    private fun audioRow(url: String): View {
        // Kept in mediaPlayer so that destroy can release it.
        val player = MediaPlayer()
        mediaPlayer = player
        // Clicks made before the asynchronous prepare finishes only change the button state. The
        // prepared listener then starts playback if the state is still PLAYING.
        var prepared = false
        val (row, button) = playerRow { button ->
            if (button.state != PlayState.PLAYING) {
                button.state = PlayState.PLAYING
                if (prepared) player.start()
            } else if (data.enablePause) {
                // Reached only when enablePause is set; without it, a click during playback does
                // nothing.
                button.state = PlayState.IDLE
                if (prepared) player.pause()
            }
        }
        player.setOnPreparedListener {
            prepared = true
            if (button.state == PlayState.PLAYING) it.start()
        }
        player.setOnCompletionListener {
            button.state = PlayState.COMPLETED
            logAudioCompleted("audio")
        }
        player.setDataSource(url)
        player.prepareAsync()
        // Auto-play only sets the state; playback itself waits for onPrepared, which checks that
        // state.
        if (data.enableAutoPlay) button.state = PlayState.PLAYING
        return row
    }

    private fun ttsRow(text: String): View {
        // The IntRefs let the local speak function and TtsUtteranceListener share mutable
        // positions. For example, with resumeFrom at 12, text.substring(12) is spoken and
        // spokenBase becomes 12.
        val resumeFrom = Ref.IntRef()
        val spokenBase = Ref.IntRef()
        var ready = false
        // lateinit because the init lambda below refers to speaker while speaker is still being
        // constructed.
        lateinit var speaker: TextToSpeech
        fun speak(button: TtsPlayPauseButton) {
            button.state = PlayState.PLAYING
            // Before the engine is ready, this only sets PLAYING and returns; the init callback
            // speaks later if the state is still PLAYING.
            if (!ready) return
            spokenBase.element = resumeFrom.element
            // QUEUE_FLUSH drops any earlier queued speech, so each call leaves a single utterance
            // with the fixed id plasma_tts.
            speaker.speak(text.substring(resumeFrom.element), TextToSpeech.QUEUE_FLUSH, null, "plasma_tts")
        }
        val (row, button) = playerRow { button ->
            if (button.state != PlayState.PLAYING) speak(button)
            else if (data.enablePause) {
                // resumeFrom is not reset on pause, so the next speak starts from whatever
                // position it then holds.
                button.state = PlayState.IDLE
                speaker.stop()
            }
        }
        // When init fails, ready stays false, so every later speak call only sets the state.
        speaker = TextToSpeech(context) { status ->
            if (status != TextToSpeech.SUCCESS) return@TextToSpeech
            // ttsLanguage is read as a BCP 47 tag; without one, the engine keeps its default
            // language.
            data.ttsLanguage?.let { speaker.language = Locale.forLanguageTag(it) }
            ready = true
            if (button.state == PlayState.PLAYING) speak(button)
        }
        speaker.setOnUtteranceProgressListener(TtsUtteranceListener(resumeFrom, spokenBase, button, this))
        tts = speaker
        if (data.enableAutoPlay) button.state = PlayState.PLAYING
        return row
    }
}
