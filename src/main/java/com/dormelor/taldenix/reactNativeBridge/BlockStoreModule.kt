/*
 * Bridges JavaScript string key/value calls to Google Play services Block Store, encoding each
 * value as UTF-8 bytes and turning each asynchronous Task outcome into a promise result. Each
 * method builds a request, asks a fresh client to run it, and resolves the promise in the success
 * listener. It rejects with BLOCK_STORE_ERROR from the failure listener, or from the catch when
 * building or dispatching throws. Writes are marked not to back up to the cloud.
 */
package com.dormelor.taldenix.reactNativeBridge

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.BlockstoreClient
import com.google.android.gms.auth.blockstore.DeleteBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData

class BlockStoreModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "BlockStoreModule"

    /**
     * A client is fetched from the application context on every call, so the module keeps no
     * client state between calls.
     */
    private fun client(): BlockstoreClient = Blockstore.getClient(reactApplicationContext)

    @ReactMethod
    fun setItem(key: String, value: String, promise: Promise) {
        try {
            val bytes = value.toByteArray(Charsets.UTF_8)
            // The limit applies to encoded bytes, not characters: 2000 characters of three bytes
            // each make 6000 bytes and are rejected.
            if (bytes.size > MAX_VALUE_BYTES) {
                promise.reject(ERROR_CODE, "Value for key $key exceeds $MAX_VALUE_BYTES bytes")
                // Returning here stops storeBytes from running after the promise is already
                // rejected.
                return
            }

            val request = StoreBytesData.Builder()
                .setKey(key)
                .setBytes(bytes)
                .setShouldBackupToCloud(false)
                .build()

            // The promise settles only inside these listeners, and success reports just true.
            client().storeBytes(request).addOnSuccessListener {
                promise.resolve(true)
            }.addOnFailureListener { error ->
                promise.reject(ERROR_CODE, error.message, error)
            }
        } catch (throwable: Throwable) {
            // This catch covers exceptions thrown before a Task exists, such as while building the
            // request.
            promise.reject(ERROR_CODE, throwable.message, throwable)
        }
    }

    @ReactMethod
    fun getItem(key: String, promise: Promise) {
        try {
            val request = RetrieveBytesRequest.Builder()
                .setKeys(listOf(key))
                .build()

            client().retrieveBytes(request).addOnSuccessListener { response ->
                val data = response.blockstoreDataMap[key]?.bytes
                // A missing key and an empty byte array both come back as null, so a stored empty
                // string reads back as null.
                if (data == null || data.isEmpty()) {
                    promise.resolve(null)
                } else {
                    promise.resolve(String(data, Charsets.UTF_8))
                }
            }.addOnFailureListener { error ->
                promise.reject(ERROR_CODE, error.message, error)
            }
        } catch (throwable: Throwable) {
            promise.reject(ERROR_CODE, throwable.message, throwable)
        }
    }

    @ReactMethod
    fun removeItem(key: String, promise: Promise) {
        try {
            val request = DeleteBytesRequest.Builder()
                .setKeys(listOf(key))
                .build()

            // The Boolean result of the delete task is ignored, and the promise resolves true
            // whenever the task succeeds.
            client().deleteBytes(request).addOnSuccessListener {
                promise.resolve(true)
            }.addOnFailureListener { error ->
                promise.reject(ERROR_CODE, error.message, error)
            }
        } catch (throwable: Throwable) {
            promise.reject(ERROR_CODE, throwable.message, throwable)
        }
    }

    companion object {
        private const val ERROR_CODE = "BLOCK_STORE_ERROR"
        private const val TAG = "BlockStoreModule"

        // Values larger than this are rejected before calling Block Store.
        private const val MAX_VALUE_BYTES = 4096
    }
}
