/*
 * Shows one in-app popup at a time as a native dialog over an activity, choosing a bottom sheet, a
 * fullscreen image or a Lottie animation from the popup's JSON "type". The presenter listens to
 * application lifecycle callbacks to remember the last resumed activity. show() uses that activity
 * when none is passed, and a popup is hidden when its owner activity is destroyed. show() first
 * hides any previous popup, then builds the new dialog, records it as active, and reports through
 * its callbacks and analytics events. A generation counter, bumped by hide(), stops dismissals
 * made by hide() from logging inApp_dismissed or calling onDismissed, so only dismissals from the
 * popup itself report.
 */
package com.calsatix.sdk.ui

import android.animation.Animator
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.toDrawable
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.NestedScrollView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.calsatix.sdk.Plasma
import com.calsatix.sdk.R
import com.calsatix.sdk.models.InAppPopup

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * In-app popup overlay built from native Android views (not a WebView).
 *
 * Supports:
 *   - default (any other type) — modal bottom sheet with image, title, description, OK button
 *   - full_screen_image        — black fullscreen with CENTER_CROP image, close button, optional timer
 *   - lottie                   — translucent modal with a centered animation and no close button
 *
 * Analytics events emitted:
 *   inApp_shown, inApp_dismissed, inApp_button_clicked
 */
class InAppPopupPresenter(context: Context) : Application.ActivityLifecycleCallbacks {
    private companion object {
        const val TAG = "PlasmaInAppPopup"
    }

    /**
     * The dialog currently on screen, or null; show() and hide() keep at most one popup active.
     */
    private var activeDialog: Dialog? = null
    private var activePopupId: String? = null
    /**
     * Bumped by every hide(); a dismiss listener only reports if the value it captured in show()
     * still matches.
     */
    private var dismissGeneration = 0
    /**
     * Held weakly so the presenter does not keep a finished activity alive; cleared in
     * onActivityDestroyed.
     */
    private var currentActivity: WeakReference<Activity> = WeakReference<Activity>(null)

    init {
        // Lifecycle tracking only happens when the application context is an Application;
        // otherwise currentActivity stays empty, and show() needs an explicit activity.
        val app = context.applicationContext as? Application
        app?.registerActivityLifecycleCallbacks(this)
    }

    // ── Public API ──

    fun show(
        popup: InAppPopup,
        activity: Activity? = null,
        positiveButtonColorHex: String? = null,
        buttonTextColorHex: String? = null,
        onShown: () -> Unit,
        onFailure: (String) -> Unit,
        onDismissed: (() -> Unit)? = null,
    ) {
        // An explicit activity wins over the last resumed one; with neither, show() fails at once
        // without touching the UI.
        val act = activity ?: currentActivity.get()
        if (act == null) {
            onFailure("No active activity to display popup")
            return
        }

        // Runs inline when already on the UI thread and is posted otherwise, so onShown and
        // onFailure always run on the UI thread, possibly after show() has returned.
        act.runOnUiThread {
            try {
                // Hiding first bumps the generation, so the previous dialog's dismiss listener
                // stays silent and its onDismissed is not called.
                hide()

                // Captured after hide() so this dialog's listener matches until the next hide().
                val generation = dismissGeneration
                // optString gives an empty string for a missing "type", which falls through to the
                // bottom sheet.
                val type = popup.content.optString("type")

                val dialog = when (type) {
                    "full_screen_image" -> createFullScreenImageDialog(act, popup)
                    "lottie" -> createLottieDialog(act, popup)
                    else -> createBottomSheet(act, popup, positiveButtonColorHex, buttonTextColorHex)
                }

                activeDialog = dialog
                activePopupId = popup.id
                // onActivityDestroyed compares against this owner to decide whether to hide.
                dialog.setOwnerActivity(act)

                dialog.setOnDismissListener {
                    // For example, show() captures generation 3; a user dismissal leaves the
                    // counter at 3 and reports, but hide() raises it to 4 first, so dismissing
                    // through hide() reports nothing.
                    if (generation == dismissGeneration) {
                        activeDialog = null
                        activePopupId = null
                        logInAppEvent("inApp_dismissed", popup.id)
                        onDismissed?.invoke()
                    }
                }

                dialog.show()
                // Applied after show(), so it replaces the black window background set by the
                // fullscreen dialog; that dialog's root view paints black itself.
                dialog.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
                onShown()
                logInAppEvent("inApp_shown", popup.id)
            } catch (e: Exception) {
                // Any exception thrown while building or showing the dialog is reported here, and
                // then neither onShown nor inApp_shown happens.
                onFailure(e.message ?: "Failed to display in-app popup")
            }
        }
    }

    fun hide() {
        // Fields are cleared before dismiss() so state is already reset when the listener runs,
        // and the bumped generation keeps that listener from reporting.
        dismissGeneration++
        val dialog = activeDialog
        activeDialog = null
        activePopupId = null
        dialog?.dismiss()
    }

    /**
     * False both when no dialog is recorded and when the recorded dialog is no longer showing.
     */
    fun hasActivePopup(): Boolean = activeDialog?.isShowing == true

    // ── ActivityLifecycleCallbacks ──

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        // A popup goes with the activity it shows on, so its window does not outlive it.
        if (activeDialog?.ownerActivity == activity) hide()
        // Dropped so a later show() without an activity fails instead of using a destroyed one.
        if (currentActivity.get() == activity) {
            currentActivity = WeakReference(null)
        }
    }

    // ── Bottom Sheet ──

    private fun createBottomSheet(
        activity: Activity,
        popup: InAppPopup,
        positiveButtonColorHex: String?,
        buttonTextColorHex: String?,
    ): BottomSheetDialog {
        val content = popup.content
        // Blank values fall back: no "title" gives "Plasma", so showTitle depends only on
        // titleVisibility.
        val title = content.optString("title").ifBlank { "Plasma" }
        // Falls back from "description" to "body"; for example {"body":"Hi"} shows "Hi", and with
        // neither key the text is empty and hidden.
        val description = content.optString("description").ifBlank { content.optString("body").ifBlank { "" } }
        val okButtonText = content.optString("okButtonText").ifBlank { content.optString("cta_text").ifBlank { "OK" } }
        val showTitle = content.optBoolean("titleVisibility", true) && title.isNotBlank()
        val showDescription = content.optBoolean("descriptionVisibility", true) && description.isNotBlank()
        val showOkButton = content.optBoolean("buttonOkVisibility", true)
        val deepLink = resolveDeepLink(content)
        val imageUrl = resolveImageUrl(content)
        // An image is shown only when visibility allows it and resolveImageUrl found an http or
        // https URL.
        val showImage = content.optBoolean("imageVisibility", true) && imageUrl != null
        val sheet = EdgeToEdgeBottomSheetDialog(activity)
        sheet.setCancelable(true)
        sheet.behavior.isHideable = true
        // With hideable and skipCollapsed, dragging down dismisses the sheet instead of stopping
        // at a collapsed height.
        sheet.behavior.skipCollapsed = true
        sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheet.window?.let { window ->
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val attrs = window.attributes
                // From API 30 the window is not shrunk to fit the system bars; the insets listener
                // below adds the bottom space instead.
                attrs.setFitInsetsTypes(0)
                window.attributes = attrs
            }
            window.navigationBarColor = Color.TRANSPARENT
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // From API 29 this stops the system from drawing a contrast scrim behind the
                // transparent navigation bar.
                window.isNavigationBarContrastEnforced = false
            }
        }
        val sheetRadius = dp(activity, 16).toFloat()
        val imageRadius = dp(activity, 12).toFloat()

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 24), dp(activity, 16))
            setBackgroundColor(Color.TRANSPARENT)
        }

        if (showImage && imageUrl != null) {
            val imageView = ImageView(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
                adjustViewBounds = true
                contentDescription = title
                // Clips the loaded image to the rounded outline; the outline is computed from the
                // view's current size, so it follows the image once Glide sets it.
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, imageRadius)
                    }
                }
                // Glide loads asynchronously into the view, so the sheet can appear before the
                // image and grow when it arrives.
                Glide.with(activity).load(imageUrl).into(this)
            }
            root.addView(imageView)
        }

        if (showTitle) {
            val titleView = TextView(activity).apply {
                text = title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.parseColor("#111827"))
                gravity = Gravity.CENTER
                setPadding(0, dp(activity, 12), 0, dp(activity, 8))
            }
            root.addView(titleView)
        }

        if (showDescription) {
            val bodyView = TextView(activity).apply {
                text = description
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, dp(activity, 16))
            }
            root.addView(bodyView)
        }

        if (showOkButton) {
            val okButton = Button(activity).apply {
                text = okButtonText
                isAllCaps = false
                setTypeface(typeface, Typeface.BOLD)
                // Invalid or missing hex strings fall back to white text and a blue background.
                setTextColor(parseColorOrDefault(buttonTextColorHex, Color.WHITE))
                setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 16), dp(activity, 10))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(activity, 8).toFloat()
                    setColor(parseColorOrDefault(positiveButtonColorHex, Color.parseColor("#2563EB")))
                }

                // Logs the click before opening the link, then dismisses through activeDialog
                // without hide(), so the dismissal still logs inApp_dismissed and calls
                // onDismissed.
                setOnClickListener {
                    logInAppEvent("inApp_button_clicked", popup.id)
                    openDeepLink(activity, deepLink)
                    activeDialog?.dismiss()
                }
            }
            root.addView(okButton)
        }

        val sheetBackgroundShape = ShapeAppearanceModel.builder()
            .setTopLeftCorner(CornerFamily.ROUNDED, sheetRadius)
            .setTopRightCorner(CornerFamily.ROUNDED, sheetRadius)
            .setBottomLeftCorner(CornerFamily.ROUNDED, 0f)
            .setBottomRightCorner(CornerFamily.ROUNDED, 0f)
            .build()

        // The sheet's white body with rounded top corners; it sits on the scroll view because the
        // Material container is made transparent on show.
        val sheetBackground = MaterialShapeDrawable(sheetBackgroundShape).apply {
            fillColor = ColorStateList.valueOf(Color.WHITE)
        }

        val scrollView = NestedScrollView(activity).apply {
            // Stretches the content to the scroll view's height when it is shorter, and long text
            // scrolls instead of overflowing.
            isFillViewport = true
            background = sheetBackground
            addView(root)
        }

        val closeSize = dp(activity, 40)
        val closeGap = dp(activity, 12)
        val contentWrapper = FrameLayout(activity).apply {
            // Clipping is off here and, on show, on the Material container and its parent, so the
            // close button outside the body is still drawn.
            clipChildren = false
            clipToPadding = false
        }
        val scrollParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            // The sheet body starts 52dp down (12dp gap plus the 40dp button), leaving room for
            // the close button to float above the white area.
            topMargin = closeGap + closeSize
        }
        contentWrapper.addView(scrollView, scrollParams)

        val closeButton = buildCloseButton(activity) { sheet.dismiss() }
        val closeParams = FrameLayout.LayoutParams(closeSize, closeSize).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
        contentWrapper.addView(closeButton, closeParams)
        // Raised and moved to the end of the child list so it draws over the scroll view and
        // receives touches first.
        closeButton.translationZ = dp(activity, 8).toFloat()
        closeButton.bringToFront()

        val sheetInnerBottomPadding = dp(activity, 16)
        // Keep the content clear of the system bars and gesture area at the bottom.
        ViewCompat.setOnApplyWindowInsetsListener(contentWrapper) { _, windowInsets ->
            val systemBottomInset = windowInsets
                .getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.systemGestures(),
                )
                .bottom
            // Bottom padding is the base 16dp plus the larger of the system-bar and gesture
            // insets; at density 2.0 with a 48px inset that is 32 + 48 = 80px.
            root.setPadding(
                root.paddingLeft,
                root.paddingTop,
                root.paddingRight,
                sheetInnerBottomPadding + systemBottomInset,
            )
            // Returned unconsumed so child views still receive the same insets.
            windowInsets
        }

        sheet.setContentView(contentWrapper)

        sheet.setOnShowListener {
            // Material's own sheet container; if it is missing the show-time adjustments are
            // skipped and the defaults remain.
            val bottomSheet = sheet.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                ?: return@setOnShowListener
            bottomSheet.clipChildren = false
            bottomSheet.clipToPadding = false
            (bottomSheet.parent as? ViewGroup)?.apply {
                clipChildren = false
                clipToPadding = false
            }
            // Transparent so only the rounded MaterialShapeDrawable shows, not the container's
            // default background.
            bottomSheet.background = ColorDrawable(Color.TRANSPARENT)
            sheet.window?.let { window ->
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                // White has luminance 1.0, above 0.5, so the status bar gets dark icons to match
                // the white sheet.
                controller.isAppearanceLightStatusBars = ColorUtils.calculateLuminance(Color.WHITE) > 0.5
            }

            // Peek at the full viewport height minus the top inset.
            val decorView = activity.window?.decorView
            val viewportHeight = decorView?.height ?: 0
            // The top edge of the system bar insets (the status bar) is subtracted, for example a
            // 2400px viewport with a 60px status bar gives a 2340px peek.
            val systemInsets = ViewCompat.getRootWindowInsets(bottomSheet)?.getInsets(WindowInsetsCompat.Type.systemBars())
            val safeTopInset = systemInsets?.top ?: 0

            // A decor view not yet laid out reports 0 height, and then the peek height keeps its
            // default.
            if (viewportHeight > safeTopInset) {
                sheet.behavior.peekHeight = viewportHeight - safeTopInset
            }
            // Asks for insets again now that the sheet is attached, so the bottom padding listener
            // runs with real values.
            ViewCompat.requestApplyInsets(contentWrapper)
        }

        return sheet
    }

    // Bottom sheet dialog laid out edge-to-edge so its content can extend behind the system bars.
    private class EdgeToEdgeBottomSheetDialog(
        context: Context,
    ) : BottomSheetDialog(
        context,
        R.style.Plasma_InAppPopup_BottomSheetDialog,
    ) {
        /**
         * The coordinator and container stop padding themselves for system bars, so edge-to-edge
         * layout and the contentWrapper insets listener set the spacing.
         */
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            window?.let { dialogWindow ->
                WindowCompat.setDecorFitsSystemWindows(dialogWindow, false)
            }
            findViewById<View>(com.google.android.material.R.id.coordinator)
                ?.fitsSystemWindows = false
            findViewById<View>(com.google.android.material.R.id.container)
                ?.fitsSystemWindows = false
        }
    }

    // ── Full Screen Image ──

    private fun createFullScreenImageDialog(activity: Activity, popup: InAppPopup): Dialog {
        val content = popup.content
        val imageUrl = resolveImageUrl(content)
        // Seconds until auto-dismiss; 0 or a missing key means the image stays until closed.
        val timerSeconds = content.optInt("timerSeconds", 0)

        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setCancelable(true)
            window?.let {
                // The image is laid out behind the system bars, so CENTER_CROP fills the whole
                // screen.
                WindowCompat.setDecorFitsSystemWindows(it, false)
                it.setBackgroundDrawable(Color.BLACK.toDrawable())
            }
        }

        val root = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
        }

        val imageView = ImageView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = "Plasma popup image"
            if (imageUrl != null) {
                // Without a valid URL the view stays empty over the black background, but the
                // dialog is still shown.
                Glide.with(activity).load(imageUrl).centerCrop().into(this)
            }
        }
        root.addView(imageView)

        val closeSize = dp(activity, 32)
        val closeBtn = buildCloseButton(activity) { dialog.dismiss() }
        val closeParams = FrameLayout.LayoutParams(closeSize, closeSize).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = dp(activity, 20)
            // The 20dp margins are fixed and are not adjusted by window insets.
            rightMargin = dp(activity, 20)
        }
        root.addView(closeBtn, closeParams)

        dialog.setContentView(root)

        if (timerSeconds > 0) {
            // The countdown starts when the dialog appears, not when it is built; for example
            // timerSeconds 5 gives 5000ms, with ticks every 1000ms that do nothing.
            dialog.setOnShowListener {
                object : CountDownTimer(timerSeconds * 1000L, 1000L) {
                    override fun onTick(millisUntilFinished: Long) {}
                    /**
                     * This dismissal does not go through hide(), so it reports inApp_dismissed and
                     * calls onDismissed.
                     */
                    override fun onFinish() { dialog.dismiss() }
                }.start()
            }
        }

        return dialog
    }

    // ── Lottie ──

    private fun createLottieDialog(activity: Activity, popup: InAppPopup): Dialog {
        // A missing key gives an empty string, which the show listener treats as nothing to play.
        val lottieUrl = popup.content.optString("lottieUrl").trim()
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setCancelable(true)
        }
        val lottieView = LottieAnimationView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(dp(activity, 220), dp(activity, 220))
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Plasma popup animation"
            // Plays once; the end listener then closes the dialog, so the popup lasts as long as
            // one run of the animation.
            repeatCount = 0
            // A failed animation load closes the dialog instead of leaving an empty backdrop.
            setFailureListener {
                dialog.dismiss()
            }
            addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    dialog.dismiss()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }

        val root = FrameLayout(activity).apply {
            // A translucent black backdrop over the activity; tapping anywhere on it dismisses the
            // popup, in place of a close button.
            setBackgroundColor(0x99000000.toInt())
            setOnClickListener { dialog.dismiss() }
        }

        val lottieParams = FrameLayout.LayoutParams(dp(activity, 220), dp(activity, 220)).apply {
            gravity = Gravity.CENTER
        }
        root.addView(lottieView, lottieParams)
        dialog.setContentView(root)

        dialog.setOnShowListener {
            // With no URL the dialog closes right after appearing, so inApp_shown and then
            // inApp_dismissed are both logged.
            if (lottieUrl.isEmpty()) {
                dialog.dismiss()
                return@setOnShowListener
            }
            // The animation is fetched only once the dialog is visible, and playback starts after
            // it loads.
            lottieView.setAnimationFromUrl(lottieUrl)
            lottieView.playAnimation()
        }

        return dialog
    }

    // ── Close Button (circle with ✕) ──

    private fun buildCloseButton(activity: Activity, onClick: () -> Unit): View {
        // A semi-transparent grey circle; its size comes from the caller's layout params, 40dp on
        // the sheet and 32dp on the fullscreen image.
        val circleBackground = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#80404040"))
        }

        return TextView(activity).apply {
            text = "✕"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            background = circleBackground
            setOnClickListener { onClick() }
        }
    }

    // ── Analytics ──

    private fun logInAppEvent(name: String, popupId: String) {
        // Each lookup is wrapped separately, so an SDK that is not ready or throws cannot break
        // showing or dismissing a popup.
        val eventLogger = try {
            Plasma.getInstance().eventLogger
        } catch (_: Exception) {
            null
        }
        val tenantId = try {
            Plasma.getInstance().storageManager.tenantId
        } catch (_: Exception) {
            null
        }
        // Without an event logger the event is dropped; without a tenant id it is sent with only
        // the popup id.
        if (eventLogger != null) {
            val params = buildMap {
                put("id", popupId)
                if (tenantId != null) put("tenant_id", tenantId)
            }
            eventLogger.addEvent(
                category = "plasma_inapp",
                action = name,
                params = params,
            )
        }
    }

    // ── Helpers ──

    private fun dp(context: Context, value: Int): Int {
        // The result is truncated, not rounded; 12dp at density 2.625 is 31.5 and becomes 31px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            context.resources.displayMetrics,
        ).toInt()
    }

    private fun parseColorOrDefault(hex: String?, default: Int): Int {
        // Null, empty or blank input returns the default without trying to parse.
        if (hex.isNullOrBlank()) return default
        return try {
            // Trimmed so " #FFFFFF " parses; a malformed string such as "#12" throws and falls
            // back to the default.
            Color.parseColor(hex.trim())
        } catch (_: Exception) {
            default
        }
    }

    private fun openDeepLink(activity: Activity, deepLink: String?) {
        // A missing or blank link makes the OK button only dismiss the sheet.
        if (deepLink.isNullOrBlank()) return
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "Cannot open link", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e(TAG, "Error opening in-app popup link: ${e.message}")
        }
    }

    private fun resolveDeepLink(content: JSONObject): String? {
        for (key in listOf("deepLink", "deep_link", "ctaUrl", "cta_url", "url", "link")) {
            val value = content.optString(key, "").trim()
            if (value.isNotEmpty()) return value
        }
        return null
    }

    private fun resolveImageUrl(content: JSONObject): String? {
        for (key in listOf("imageUrl", "image_url", "image")) {
            val value = content.optString(key, "").trim()
            if (value.isNotEmpty() &&
                (value.startsWith("https://", ignoreCase = true) ||
                 value.startsWith("http://", ignoreCase = true))
            ) return value
        }
        return null
    }
}
