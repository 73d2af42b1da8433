package com.dormelor.taldenix.reactNativeBridge

import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Bridge that lets the JS app switch between the bundled Android activity-alias
 * app icons at runtime.
 *
 * It exposes "availableIcons", "getCurrentIcon", "changeIcon" and
 * "supportsDynamicIcon". Switching icons toggles the bundled activity-alias
 * components so that only the chosen one is enabled. The toggle is deferred
 * until `onHostPause`/`onHostDestroy`; `changeIcon` only records the choice
 * and resolves right away so the UI stays in sync immediately.
 *
 * Alias naming: an activity whose name contains `.AppIconAlias_`, where the
 * part after that marker is the icon key.
 */
class AppIconModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    // Icon identifier whose switch is waiting until the app is paused or destroyed.
    private var pendingIcon: String? = null

    private val defaultKey = "default"
    private val aliasMarker = ".AppIconAlias_"

    init {
        // Without this registration onHostPause never fires and a chosen icon is never applied.
        reactContext.addLifecycleEventListener(this)
    }

    override fun getName(): String = "AppIconModule"

    /**
     * Every activity of this package, disabled ones included, whose name
     * contains [aliasMarker]. Empty if the package info can't be read.
     */
    private fun aliasInfos(): List<ActivityInfo> = try {
        val info = reactApplicationContext.packageManager
            .getPackageInfo(
                reactApplicationContext.packageName,
                PackageManager.GET_ACTIVITIES or PackageManager.MATCH_DISABLED_COMPONENTS
            )
        info.activities?.filter { it.name.contains(aliasMarker) } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * The key of every alias found on this build, with [defaultKey] put
     * first if no alias carries it.
     */
    private fun availableIconKeys(): List<String> {
        val keys = aliasInfos().map { keyOf(it) }.toMutableList()
        // With no aliases at all this still yields ["default"].
        if (!keys.contains(defaultKey)) keys.add(0, defaultKey)
        return keys
    }

    /**
     * For example, "x.AppIconAlias_dark" gives "dark"; the marker is always present because
     * aliasInfos filters on it.
     */
    private fun keyOf(info: ActivityInfo): String =
        info.name.substringAfter(aliasMarker)

    private fun isEnabled(info: ActivityInfo): Boolean {
        val state = reactApplicationContext.packageManager
            .getComponentEnabledSetting(ComponentName(info.packageName, info.name))
        // DEFAULT defers to the manifest's android:enabled value, so an alias never toggled at
        // runtime counts as enabled only if the manifest enables it.
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
            (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && info.enabled)
    }

    private fun applyIcon(key: String) {
        val pm = reactApplicationContext.packageManager
        // Every other alias is disabled, so after a known key at most that one alias stays
        // enabled.
        aliasInfos().forEach { info ->
            val state = if (keyOf(info) == key) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }
            pm.setComponentEnabledSetting(
                ComponentName(info.packageName, info.name),
                state,
                PackageManager.DONT_KILL_APP
            )
        }
    }

    private fun applyPendingIcon() {
        val key = pendingIcon ?: return
        try {
            // Re-validate against the runtime manifest before toggling;
            // an unknown key is simply dropped.
            if (aliasInfos().any { keyOf(it) == key }) {
                applyIcon(key)
            }
            // Cleared after a successful apply and also for a key no longer in the manifest, unless
            // changeIcon recorded a newer choice meanwhile.
            synchronized(this) { if (pendingIcon == key) pendingIcon = null }
        } catch (e: Exception) {
            // No-op on failure; pendingIcon stays so the next lifecycle
            // pause can retry.
        }
    }

    override fun onHostResume() {}

    override fun onHostPause() {
        applyPendingIcon()
    }

    override fun onHostDestroy() {
        applyPendingIcon()
    }

    @ReactMethod
    fun supportsDynamicIcon(promise: Promise) {
        // False both when no alias exists and when the package info can't be read.
        promise.resolve(aliasInfos().isNotEmpty())
    }

    @ReactMethod
    fun getCurrentIcon(promise: Promise) {
        // A recorded but not yet applied choice wins, so the reported icon matches the last
        // changeIcon call before the toggle runs.
        val current = pendingIcon ?: run {
            val enabled = aliasInfos().firstOrNull { isEnabled(it) }
            (enabled?.let { keyOf(it) }) ?: defaultKey
        }
        promise.resolve(current)
    }

    @ReactMethod
    fun changeIcon(name: String, promise: Promise) {
        val known = aliasInfos().any { keyOf(it) == name }
        if (!known) {
            promise.reject("unknown_icon", "No bundled icon alias for '$name'")
            return
        }
        // Defer the component toggle until the app backgrounds; just
        // record the choice and resolve so the UI reflects it now.
        synchronized(this) { pendingIcon = name }
        promise.resolve(name)
    }

    /**
     * Exposes the available icon keys as a constant so the JS side can
     * validate inputs synchronously before reaching the native promise.
     */
    override fun getConstants(): Map<String, Any?> = mapOf(
        "availableIcons" to availableIconKeys()
    )
}
