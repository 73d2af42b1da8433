package com.dormelor.taldenix.reactNativeBridge

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class QuickActionModule internal constructor(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Preferences outlive the bridge, so a shortcut stored before JS loads can still be read
     * later.
     */
    private val sharedPrefs: SharedPreferences = reactContext.getSharedPreferences("QuickActionPrefs", Context.MODE_PRIVATE)

    override fun getName(): String {
        return "QuickActionModule"
    }

    companion object {
        private var instance: QuickActionModule? = null
    }


    // Metodo per memorizzare una shortcut pending
    fun storePendingShortcut(shortcutType: String) {
        // Captura el tiempo actual
        val timestamp = System.currentTimeMillis()

        // Guarda el shortcut y el timestamp
        val editor = sharedPrefs.edit()
        editor.putString("PENDING_QUICK_ACTION_TYPE", shortcutType)
        editor.putLong("PENDING_QUICK_ACTION_TIMESTAMP", timestamp)
        // apply writes to disk in the background, but reads in this process see the new values at
        // once.
        editor.apply()
    }


    @ReactMethod
    fun checkPendingShortcut(promise: Promise) {
        try {
            // Verifica si hay un shortcut pendiente
            val shortcutType = sharedPrefs.getString("PENDING_QUICK_ACTION_TYPE", null)
            if (shortcutType != null) {
                val timestamp = sharedPrefs.getLong("PENDING_QUICK_ACTION_TIMESTAMP", 0)

                // Verifica si han pasado más de 10 segundos desde que se registró el shortcut
                val currentTime = System.currentTimeMillis()

                // Si el tiempo transcurrido es mayor a 10 segundos, borra el shortcut y resuelve sin datos.
                if (currentTime - timestamp > 10000) {
                    // Cleared on both paths, so a stored shortcut is returned at most once.
                    clearPendingShortcut()
                    promise.resolve(null)
                } else {
                    // Si han pasado menos de 10 segundos, limpia el shortcut y lo resuelve con los datos.
                    clearPendingShortcut()

                    val result: WritableMap = Arguments.createMap()
                    result.putString("type", shortcutType)
                    promise.resolve(result)
                }
            } else {
                // No hay un shortcut pendiente, resuelve sin datos
                promise.resolve(null)
            }
        } catch (e: Exception) {
            Log.e("QuickActionModule", "[QuickActionModule] Error checking pending shortcut", e)
            promise.reject("ERROR", "Failed to check pending shortcut", e)
        }
    }

    private fun clearPendingShortcut() {
        // Limpia el shortcut y el timestamp después de procesarlos
        val editor = sharedPrefs.edit()
        editor.remove("PENDING_QUICK_ACTION_TYPE")
        editor.remove("PENDING_QUICK_ACTION_TIMESTAMP")
        editor.apply()
    }

    fun emitShortcutEvent(shortcutType: String) {
        // Without an active instance nobody receives the event, so it is stored for
        // checkPendingShortcut to pick up.
        if (reactApplicationContext.hasActiveReactInstance()) {
            val params: WritableMap = Arguments.createMap()
            params.putString("type", shortcutType)
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("QuickActionTriggered", params)
        } else {
            // Si la app no ha cargado el bridge, guarda el shortcut
            storePendingShortcut(shortcutType)
        }
    }
}
