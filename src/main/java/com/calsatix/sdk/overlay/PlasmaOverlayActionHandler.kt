/*
 * Carries out the buttons of an overlay: each action name becomes an HTTP call, an app launch, a
 * browser or map intent, a dialer, or a broadcast within this package. performAction reads its
 * inputs from the mutable fields, which the caller must set first, while performAction2 reads them
 * from a PlasmaFCMAction's primary action JSON and then runs that action's dependents. Network
 * work runs on a new thread, and its outcome is posted to the main looper through mainHandler, so
 * toasts and follow-up actions run on the main thread. Every activity starts with
 * FLAG_ACTIVITY_NEW_TASK, because context need not be an Activity.
 */
package com.calsatix.sdk.overlay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.calsatix.sdk.push.PlasmaFCMAction
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Helper class for handling actions from overlay view.
 */
class PlasmaOverlayActionHandler(
    private val context: Context,
    private val onServiceKill: () -> Unit
) {
    companion object {
        private const val TAG = "PlasmaOverlayAction"
    }

    /**
     * One client per handler, shared by every background thread that callApi starts.
     */
    private val httpClient = OkHttpClient()
    /**
     * Moves callApi results back to the main thread, where the toasts and the follow-up callback
     * run.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * These fields feed performAction only; performAction2 reads its values from JSON, except
     * toastMessage, which it takes from here for CALL_API.
     */
    var endPoint: String? = null
    var method: String? = null
    var reqBody: String? = null
    var toastMessage: String? = null
    var link: String? = null
    /**
     * Both default to 0.0, so NAVIGATE before they are set targets 0.0,0.0.
     */
    var editLat: Double = 0.0
    var editLon: Double = 0.0
    var supportPhoneNumber: String? = null

    /**
     * Dispatches on the action name using the fields above; unknown names do nothing, and no
     * follow-up actions run. For EDIT_LOCATION the coordinates come from data instead, a JSON
     * object such as {"lat":"12.5","lon":"77.1"}.
     */
    fun performAction(action: String, data: String? = null) {
        when (action) {
            "CALL_API" -> callApi(endPoint, method, reqBody, toastMessage)
            "OPEN_APP" -> openApplication()
            "OPEN_LINK" -> openLink(link)
            "NAVIGATE" -> openNavigation(editLat, editLon)
            "CALL_SUPPORT" -> callSupport(supportPhoneNumber)
            "SET_DRIVER_ONLINE" -> broadcastAction("com.calsatix.sdk.ACTION_SET_DRIVER_ONLINE")
            "OPEN_SUBSCRIPTION" -> openAppWithExtra("notification_type", "PAYMENT_MODE_MANUAL")
            "EDIT_LOCATION" -> {
                data?.let {
                    try {
                        val json = JSONObject(it)
                        val lat = json.optString("lat", "0.0").toDouble()
                        val lon = json.optString("lon", "0.0").toDouble()
                        openNavigation(lat, lon)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing EDIT_LOCATION data: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Runs the primary action described by plasmaAction, then its dependent actions with the same
     * data. Any exception thrown while reading the JSON or dispatching is logged here and not
     * rethrown.
     */
    fun performAction2(plasmaAction: PlasmaFCMAction, data: String? = null) {
        try {
            val primaryAction = plasmaAction.primaryAction
            // A missing actionName becomes an empty string, which matches no branch, so neither
            // the action nor its dependents run.
            val action = primaryAction.optString("actionName", "")
            val actionDetails = primaryAction.optJSONObject("actionDetails")

            when (action) {
                "CALL_API" -> {
                    // A missing endPoint or method becomes null, and callApi then reports failure
                    // without sending anything. toastMessage is not read from the JSON; the value
                    // set on this handler is used.
                    val endPoint = actionDetails?.optString("endPoint", null)
                    val reqBody = actionDetails?.optString("reqBody", null)
                    val method = actionDetails?.optString("method", null)
                    val toastMessage = this.toastMessage
                    
                    // Dependents run only after a 2xx response, later and on the main thread; a
                    // failed or unsent request drops the whole chain.
                    callApi(endPoint, method, reqBody, toastMessage) { success ->
                        if (success) {
                             executeDependentActions(plasmaAction, data)
                        }
                    }
                }
                "OPEN_APP" -> {
                    openApplication()
                    executeDependentActions(plasmaAction, data)
                }
                "OPEN_LINK" -> {
                    val link = actionDetails?.optString("link", null)
                    openLink(link)
                    executeDependentActions(plasmaAction, data)
                }
                "NAVIGATE" -> {
                    // Longitude is read from the key long, not lon; a missing key or a missing
                    // actionDetails gives 0.0.
                    val lat = actionDetails?.optDouble("lat", 0.0) ?: 0.0
                    val lon = actionDetails?.optDouble("long", 0.0) ?: 0.0
                    openNavigation(lat, lon)
                    executeDependentActions(plasmaAction, data)
                }
                "CALL_SUPPORT" -> {
                    // A missing number gives an empty string, which callSupport ignores.
                    val phone = actionDetails?.optString("contactSupportNumber", "")
                    callSupport(phone)
                    executeDependentActions(plasmaAction, data)
                }
                "SET_DRIVER_ONLINE" -> {
                    broadcastAction("com.calsatix.sdk.ACTION_SET_DRIVER_ONLINE")
                    executeDependentActions(plasmaAction, data)
                }
                "OPEN_SUBSCRIPTION" -> {
                     openAppWithExtra("notification_type", "PAYMENT_MODE_MANUAL")
                     executeDependentActions(plasmaAction, data)
                }
                "EDIT_LOCATION" -> {
                    // As in performAction, the coordinates come from data, not actionDetails; the
                    // dependents below run even if parsing failed.
                    data?.let {
                        try {
                            val json = JSONObject(it)
                            val lat = json.optString("lat", "0.0").toDouble()
                            val lon = json.optString("lon", "0.0").toDouble()
                            openNavigation(lat, lon)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error parsing EDIT_LOCATION data: ${e.message}")
                        }
                    }
                    executeDependentActions(plasmaAction, data)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error performing action2: ${e.message}", e)
        }
    }

    /**
     * Each dependent is handled as a full action, so its own dependents run after it, depth first
     * and in list order. A CALL_API dependent returns before its request finishes, so the next
     * dependent in this loop starts without waiting for it.
     */
    private fun executeDependentActions(plasmaAction: PlasmaFCMAction, data: String?) {
         val dependents = plasmaAction.dependentActions
         for (dependent in dependents) {
            performAction2(dependent, data)
         }
    }

    /**
     * Reports through callback on the main thread: true for a 2xx response, and false for an error
     * status or an exception. A missing endPoint or method returns at once and calls the callback
     * synchronously on the caller's thread.
     */
    private fun callApi(endPoint: String?, method: String?, reqBody: String?, toastMessage: String?, callback: ((Boolean) -> Unit)? = null) {
        if (endPoint == null || method == null) {
            callback?.invoke(false)
            return
        }

        Thread {
            try {
                // A non-null reqBody is always sent as application/json.
                val body = reqBody?.toRequestBody("application/json".toMediaType())

                // A malformed endPoint throws here and ends in the catch below, which reports
                // false.
                val requestBuilder = Request.Builder().url(endPoint)

                // The method is matched case-insensitively, so post becomes POST. Any other value,
                // PATCH included, is sent as GET and the body is dropped. POST and PUT get an
                // empty body when reqBody is null, because OkHttp requires a body for them, while
                // DELETE may be sent without one.
                when (method.uppercase()) {
                    "POST" -> requestBuilder.post(body ?: "".toRequestBody(null))
                    "PUT" -> requestBuilder.put(body ?: "".toRequestBody(null))
                    "DELETE" -> requestBuilder.delete(body)
                    else -> requestBuilder.get()
                }

                // execute blocks this worker thread until the response arrives.
                val response = httpClient.newCall(requestBuilder.build()).execute()
                // Read before close, so the posted block never touches the closed response.
                val isSuccess = response.isSuccessful
                
                mainHandler.post {
                    if (isSuccess) {
                        if (!toastMessage.isNullOrEmpty()) {
                            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
                        }
                        callback?.invoke(true)
                    } else {
                        // Every error status shows this generic toast, whatever toastMessage
                        // holds; the exception path below shows no toast.
                        Toast.makeText(context, "Something went wrong.", Toast.LENGTH_SHORT).show()
                        callback?.invoke(false)
                    }
                }

                response.close()
            } catch (e: Exception) {
                Log.e(TAG, "Error calling API: ${e.message}", e)
                mainHandler.post {
                    callback?.invoke(false)
                }
            }
        }.start()
    }

    /**
     * Opens the dialer with the number filled in rather than placing the call; a null or empty
     * number is ignored.
     */
    private fun callSupport(phoneNumber: String?) {
        if (phoneNumber.isNullOrEmpty()) return
        try {
            val intent = Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse("tel:$phoneNumber")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error calling support: ${e.message}")
        }
    }

    private fun broadcastAction(action: String) {
        try {
            val intent = Intent(action).apply {
                // Limiting the broadcast to this app's package keeps receivers in other apps from
                // getting it.
                setPackage(context.packageName)
            }
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error broadcasting action $action: ${e.message}")
        }
    }

    private fun openAppWithExtra(key: String, value: String) {
        try {
            // Null when the app has no launcher activity, and then nothing starts.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            launchIntent?.apply {
                putExtra(key, value)
                // The two entity extras are always sent empty alongside the given key and value.
                putExtra("entity_ids", "")
                putExtra("entity_type", "")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            launchIntent?.let { context.startActivity(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Error opening app with extra: ${e.message}")
        }
    }

    private fun openApplication() {
        try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            launchIntent?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            launchIntent?.let { context.startActivity(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Error opening application: ${e.message}")
        }
    }

    /**
     * Tries Google Maps turn-by-turn navigation first, for example google.navigation:q=12.5,77.1
     * for 12.5 and 77.1. If Maps is missing, startActivity throws, and a geo: URI is then offered
     * to any map app.
     */
    private fun openNavigation(lat: Double, lon: Double) {
        try {
            val uri = Uri.parse("google.navigation:q=$lat,$lon")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                setPackage("com.google.android.apps.maps")
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening navigation: ${e.message}")
            // Fallback to generic map intent
            try {
                val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon")
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
            } catch (ex: Exception) {
                Log.e(TAG, "No map app available: ${ex.message}")
            }
        }
    }

    /**
     * Public, unlike the other helpers, so callers can open a URL directly. A missing handler app
     * logs and shows a long toast, while other errors are only logged.
     */
    fun openLink(link: String?) {
        if (link.isNullOrEmpty()) return

        try {
            val uri = Uri.parse(link)
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            Log.e(TAG, "No activity found to open link: $link")
            Toast.makeText(context, "Cannot open link - no browser found", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e(TAG, "Error opening link: ${e.message}")
        }
    }
}
