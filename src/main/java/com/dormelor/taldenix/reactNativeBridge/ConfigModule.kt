/*
 * Serves configuration lookups to JavaScript through the generated NativeConfigModuleSpec, passing
 * each key and default to the ConfigManager instance obtained for the React application context.
 */
package com.dormelor.taldenix.reactNativeBridge

import config.ConfigManager
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.dormelor.taldenix.NativeConfigModuleSpec

@ReactModule(name = ConfigModule.NAME)
class ConfigModule(private val reactContext: ReactApplicationContext) :
  NativeConfigModuleSpec(reactContext) {

  private val TAG = "ConfigModule"

  override fun getName() = NAME

  override fun getConfig(key: String, defaultValue: String?): WritableMap? {
    return try {
      val result = ConfigManager.getInstance(reactContext).getConfig(key, defaultValue)
      result
    } catch (e: Exception) {
      // The key is logged for diagnosis, then the same exception is rethrown so the caller still
      // sees the failure.
      Log.e(TAG, "Error getting config for key: $key", e)
      throw e
    }
  }

  companion object {
    const val NAME = "ConfigModule"
  }
}
