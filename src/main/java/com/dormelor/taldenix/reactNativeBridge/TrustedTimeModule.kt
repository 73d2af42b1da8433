/*
 * Gives JavaScript a time reading from the Play services TrustedTime client rather than from the
 * device clock. initTrustedTime must be called first with a Context. It starts creating the client
 * asynchronously and stores the client in a companion field, shared by every module instance, once
 * creation succeeds. Until that happens, or if creation fails, getCurrentTime rejects.
 */
package com.dormelor.taldenix.reactNativeBridge

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.time.TrustedTime
import com.google.android.gms.time.TrustedTimeClient

class TrustedTimeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "TrustedTimeModule"
        private var trustedTimeClient: TrustedTimeClient? = null

        fun initTrustedTime(context: Context) {
            try {
                TrustedTime.createClient(context)
                    .addOnSuccessListener { client -> trustedTimeClient = client }
                    .addOnFailureListener { exception ->
                        Log.e(TAG, "TrustedTime initialization failed: ${exception.message}", exception)
                    }
            } catch (e: Throwable) {
                // Catching Throwable keeps any error from createClient from reaching the caller,
                // and the client then stays null.
                Log.e(TAG, "TrustedTime client creation threw", e)
            }
        }
    }

    override fun getName(): String {
        return "TrustedTimeModule"
    }

    @ReactMethod
    fun getCurrentTime(promise: Promise) {
        try {
            // The safe call leaves the value null when the client is missing, and the null-check
            // below also covers a null return from the compute call, so both cases lead to the
            // same rejection.
            val epochMillis = trustedTimeClient?.computeCurrentUnixEpochMillis()

            if (epochMillis != null) {
                // The value is converted to Double for the bridge; epoch milliseconds stay exact
                // because they are far below 2^53.
                promise.resolve(epochMillis.toDouble())
            } else {
                promise.reject("TRUSTED_TIME_UNAVAILABLE", "TrustedTime client not initialized or time unavailable")
            }
        } catch (e: Exception) {
            promise.reject("TRUSTED_TIME_ERROR", e.message, e)
        }
    }
}
