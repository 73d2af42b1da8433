/*
 * Connects a web page to device, SIM, network, location, phone-number, sound, Play Integrity and
 * CL-library features through @JavascriptInterface methods on a HyperBridge subclass. Most CL and
 * UPI calls go straight to a CLUtils or UPIUtils built from the same bridgeComponents. Results
 * either come back as return values, several of them Base64-encoded, or arrive later through
 * invokeCallbackInDUIWebview under a callback name the page supplies. Some flows keep state
 * between calls: getPhoneNumber stores phoneNumberCallback for onActivityResult to use,
 * prepareIntegrityTokenProvider must succeed before requestIntegrityToken can produce a token, and
 * sendSMS queues reset callbacks that reset() drains.
 */
package `in`.dortarix.hyperupi

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import `in`.dortarix.hyper.bridge.HyperBridge
import `in`.dortarix.hyper.core.BridgeComponents
import `in`.dortarix.hyper.core.ExecutorManager
import `in`.dortarix.hyper.core.DortarixLogger
import java.nio.charset.StandardCharsets
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import org.json.JSONObject
import org.npci.upi.security.services.CLRemoteResultReceiver
import org.npci.upi.security.services.CLServices

/**
 * Bridge for functionality required in UPI and related flows <br/>
 */
class UPIBridge(bridgeComponents : BridgeComponents) : HyperBridge(bridgeComponents) {

    /**
     * Holds the constants and the integrity provider. Because the provider lives here, every
     * UPIBridge instance in the process shares it.
     */
    companion object {
        private val LOG_TAG = UPIBridge::class.java.simpleName
        private const val REQUEST_CODE_PHONE_NUMBER_HINT = 1001
        /**
         * Applied to both left and right channels in playSound, on MediaPlayer's 0.0–1.0 volume
         * scale.
         */
        private const val BEEP_VOLUME = 0.1f

        /**
         * Set only by the success listener in prepareIntegrityTokenProvider and read by
         * requestIntegrityToken. It stays null until a prepare call succeeds.
         */
        private var integrityTokenProvider: StandardIntegrityManager.StandardIntegrityTokenProvider? = null
    }

    /**
     * Filled through the lambda that sendSMS passes to UPIUtils and emptied by reset(), so each
     * queued callback runs at most once.
     */
    private val resetCallbackQueue: Queue<ResetCallback> = LinkedList()
    private val upiInterface: UPIUtils = UPIUtils(bridgeComponents)
    private val clInterface: CLUtils = CLUtils(bridgeComponents)
    /**
     * Holds one pending phone-number request. A second startPhoneNumberHint made before the first
     * result arrives replaces it, so onActivityResult reports only to the latest caller.
     */
    private var phoneNumberCallback: PhoneNumberRetrievedCallback? = null

    /**
     * Receives the two outcomes of the phone-number hint flow: a 10-digit number, or a short error
     * code.
     */
    interface PhoneNumberRetrievedCallback {
        fun onPhoneNumberRetrieved(phoneNumber : String)
        fun onPhoneNumberRetrievalFailed(errorMessage : String)
    }

    /**
     * Returns the first address line of the first Geocoder match for the fix. It returns "DEFAULT"
     * when the lookup gives null or no address line. An empty result list makes get(0) throw, and
     * the catch also turns that into "DEFAULT".
     */
    private fun fetchAddress(context: Context, location: Location): String {
        return try {
            val geocoder = Geocoder(context, Locale.getDefault())
            val address = geocoder.getFromLocation(location.latitude, location.longitude, 1)?.get(0)?.getAddressLine(0)
            address ?: "DEFAULT"
        } catch (exception: Exception) {
            bridgeComponents.getTrackerInterface().trackAndLogException(LOG_TAG, "action", "system", "upi_utils", "FetchAddress Exception", exception)
            "DEFAULT"
        }
    }

    /**
     * Stores the callback, then asks the Identity API for a phone-number hint PendingIntent. It
     * launches that intent through the fragment hooks with REQUEST_CODE_PHONE_NUMBER_HINT, and the
     * chosen number arrives later in onActivityResult. A failure to get or launch the intent is
     * reported at once as GOOGLE_INTENT_FAILURE.
     */
    private fun getPhoneNumber(phoneNumberRetrievedCallback: PhoneNumberRetrievedCallback) {
        phoneNumberCallback = phoneNumberRetrievedCallback
        val request : GetPhoneNumberHintIntentRequest = GetPhoneNumberHintIntentRequest.builder().build()
        Identity.getSignInClient(bridgeComponents.context)
            .getPhoneNumberHintIntent(request)
            .addOnSuccessListener { result: PendingIntent ->
                try {
                    val intentSender = result.intentSender
                    // Passes no fill-in intent, zero flag masks and no options, so the hint UI
                    // starts as the PendingIntent describes it.
                    bridgeComponents.getFragmentHooks().startIntentSenderForResult(intentSender, REQUEST_CODE_PHONE_NUMBER_HINT, null, 0, 0, 0, null)
                } catch (e: IntentSender.SendIntentException) {
                    bridgeComponents.getTrackerInterface().trackAndLogException(LOG_TAG, "action", "system", "util", "Google intent Exception : ", e)
                    phoneNumberRetrievedCallback.onPhoneNumberRetrievalFailed("GOOGLE_INTENT_FAILURE")
                }
            }
            .addOnFailureListener { e ->
                bridgeComponents.getTrackerInterface().trackAndLogException(LOG_TAG, "action", "system", "util", "Phone Number Hint request failed : ", e)
                phoneNumberRetrievedCallback.onPhoneNumberRetrievalFailed("GOOGLE_INTENT_FAILURE")
            }
    }

    private fun isPermissionGranted(permission : String) : Boolean {
        return (ContextCompat.checkSelfPermission(bridgeComponents.context, permission) == PackageManager.PERMISSION_GRANTED)
    }

    @JavascriptInterface
    fun checkCLLibrary() : Boolean {
        return try {
            // The values read here are never used. The method's result depends only on whether
            // both reads succeed.
            val resultDataKey = CLRemoteResultReceiver.a
            val clVersion = CLServices.a
            true
        } catch (exception : Throwable) {
            // Any exception, or a missing class's NoClassDefFoundError, while reading these members
            // marks the in-app CL flow as not eligible and returns false.
            bridgeComponents.getTrackerInterface().trackAndLogException(LOG_TAG, "action", "system", "cl_eligibility", "Inapp Eligibility Exception", exception)
            bridgeComponents.getTrackerInterface().trackAction("system", "debug", "cl_eligibility", "Inapp Eligibility", "False : CL Dependencies are missing.")
            false
        }
    }

    /**
     * Polls the queue in insertion order until it is empty, running each ResetCallback once.
     * Callbacks added by later sendSMS calls wait for the next reset().
     */
    override fun reset() {
        while (resetCallbackQueue.peek() != null) {
            val resetCallback: ResetCallback? = resetCallbackQueue.poll()
            resetCallback?.reset()
        }
    }

    /**
     * On success the callback gets the bare 10-digit number. On failure it gets
     * {"error":"true","data":"<code>"}, with a code of GOOGLE_INTENT_FAILURE,
     * INVALID_PHONE_NUMBER, ACTIVITY_FAILURE or BACKPRESSED.
     */
    @JavascriptInterface
    fun startPhoneNumberHint(callback: String) {
        getPhoneNumber(object : PhoneNumberRetrievedCallback {
            override fun onPhoneNumberRetrieved(phoneNumber : String) {
                bridgeComponents.getCallbackInvoker().invokeCallbackInDUIWebview(callback, phoneNumber)
            }

            override fun onPhoneNumberRetrievalFailed(errorMessage : String) {
                bridgeComponents.getCallbackInvoker().invokeCallbackInDUIWebview(callback, String.format("{\"error\":\"true\",\"data\":\"%s\"}", errorMessage))
            }

        })
    }

    /**
     * Overload for callers without a recipient list. It uses from as both the sender and the only
     * recipient, and fixes the SIM slot at "1".
     */
    @JavascriptInterface
    fun sendSMS(from: String?, extra: String?, message: String?, callbackId: String?) {
        sendSMS(from, arrayOf(from), message, "1", callbackId)
    }

    @JavascriptInterface
    fun sendSMS(from: String?, recipients: Array<String?>?, message: String?, simSlot: String?, callbackId: String?) {
        // Drops null entries and turns a null array into an empty one; for example, [null, "98xx"]
        // becomes ["98xx"].
        val newRecipients : Array<String> = recipients?.filterNotNull()?.toTypedArray() ?: emptyArray()
        // Null sender and slot fall back to "0" and "1" before reaching UPIUtils.
        val senderId = from ?: "0"
        val slot = simSlot ?: "1"
        // UPIUtils hands back a ResetCallback through this lambda. It is queued here so that the
        // next reset() can run it.
        upiInterface.sendSms(senderId, newRecipients, message, slot, callbackId) {
            resetCallback -> resetCallbackQueue.add(resetCallback)
        }
    }

    @JavascriptInterface
    fun generateRandom() : String{
        return clInterface.generateRandom()
    }

    @JavascriptInterface
    fun getDeviceDetails(): String {
        // Encodes the UTF-8 bytes with NO_WRAP so that the string returned to JavaScript has no
        // line breaks.
        return Base64.encodeToString(
            upiInterface.getDeviceDetails().toByteArray(StandardCharsets.UTF_8),
            Base64.NO_WRAP
        )
    }

    @JavascriptInterface
    fun getCLVersion() : String {
        return clInterface.getClVersion()
    }

    @JavascriptInterface
    fun getChallenge(vpa: String?, credLength: String?, credType: String?) {
        clInterface.getChallenge(vpa, credLength, credType)
    }

    @JavascriptInterface
    fun getCredentials(vpa: String?, accountNumber : String?, ifscCode : String?, credName : String?, credValue : String?, credType : String?, credLength : String?, credSalt : String?, credChallenge : String?) {
        clInterface.getCredentials(vpa, accountNumber, ifscCode, credName, credValue, credType, credLength, credSalt, credChallenge)
    }

    @JavascriptInterface
    fun decodeNPCIXmlKeys(xmlKeys : String?) : String {
        return clInterface.decodeNPCIXmlKeys(xmlKeys)
    }

    @JavascriptInterface
    fun generateTrustCred(vpa : String?, credSalt : String?) : String {
        return clInterface.generateTrustCred(vpa, credSalt)
    }

    @JavascriptInterface
    fun isUpiLiteBound(vpa : String?, credLength : String?, credType : String?, credSalt : String?) {
        clInterface.isUpiLiteBound(vpa, credLength, credType, credSalt)
    }

    @JavascriptInterface
    fun isUpiLiteSupported(vpa : String?) {
        clInterface.isUpiLiteSupported(vpa)
    }

    @JavascriptInterface
    fun getUPILiteBalance(vpa : String?, accountNumber: String?, ifscCode: String?, credentialBlock: String?) {
        clInterface.getUPILiteBalance(vpa, accountNumber, ifscCode, credentialBlock)
    }

    @JavascriptInterface
    fun getSIMOperators() : String {
        // Uses the same UTF-8 plus Base64 NO_WRAP encoding as getDeviceDetails.
        return Base64.encodeToString(upiInterface.getSimOperators().toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
    }

    /**
     *
     * @returns the status of network and sim at device.
     * Status will be one of:
     * <ul>
     * <li> "NETWORK_PERMISSION_DENIED" </li>
     * <li> "MOBILE_DATA" </li>
     * <li> "WIFI" </li>
     * <li> "MOBILE_DATA_AND_WIFI" </li>
     * <li> "NETWORK_UNAVAILABLE"</li>
     * </ul>
    */
    @JavascriptInterface
    fun checkConnection() : String {
        // When the connectivity service is missing, this returns NETWORK_UNAVAILABLE before the
        // permission check. In that case NETWORK_PERMISSION_DENIED is never reported.
        val cm: ConnectivityManager = bridgeComponents.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "NETWORK_UNAVAILABLE"
        val telManager: TelephonyManager? = bridgeComponents.context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Stays NETWORK_UNAVAILABLE when there is no active network or when the active network's
        // type is neither Wi-Fi nor mobile.
        var status = "NETWORK_UNAVAILABLE"

        if (isPermissionGranted(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            val info: NetworkInfo? = cm.activeNetworkInfo
            if (info != null) {
                if (info.type == ConnectivityManager.TYPE_WIFI) {
                    var isMobileDataEnabled = false
                    // A missing airplane-mode setting reads as 0, which counts as airplane mode
                    // off.
                    val isAirplaneModeOff: Boolean = Settings.Global.getInt(bridgeComponents.context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 0

                    //Checks whether mobile data is enabled or not.
                    isMobileDataEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // On API 29 and later, a null TelephonyManager counts as mobile data
                        // disabled.
                        telManager?.isDataEnabled ?: false
                    } else if (telManager?.simState == TelephonyManager.SIM_STATE_READY) {
                        // Below API 29, the global "mobile_data" setting is read only when the SIM
                        // is ready, and defaults to 1 (enabled) when the setting is absent.
                        Settings.Global.getInt(bridgeComponents.context.contentResolver, "mobile_data", 1) == 1
                    } else false

                    // Example: Wi-Fi is active, mobile data is on and airplane mode is off, giving
                    // MOBILE_DATA_AND_WIFI. The same case with airplane mode on gives WIFI.
                    status = if (isMobileDataEnabled && isAirplaneModeOff) "MOBILE_DATA_AND_WIFI" else "WIFI"
                } else if (info.type == ConnectivityManager.TYPE_MOBILE) {
                    status = "MOBILE_DATA"
                }
            }
        } else {
            status = "NETWORK_PERMISSION_DENIED"
        }
        return status
    }

    @JavascriptInterface
    fun isSimSupport() : Boolean {
        return SimUtils.isSimSupport(bridgeComponents.context)
    }

    @JavascriptInterface
    fun isDualSIM() : Boolean {
        return SimUtils.isDualSim(bridgeComponents.context)
    }

    @JavascriptInterface
    fun prepareIntegrityTokenProvider(cloudProjectNumber: String, callback: String) {
        // Examples: "abc" and "" parse to null, and "0" parses to 0L. The check below rejects all
        // three with INVALID_CLOUD_PROJECT_NUMBER.
        val projectNumber : Long? = cloudProjectNumber.toLongOrNull()
        try {
            if (projectNumber == null || projectNumber == 0L) {
                val exception = IllegalArgumentException("Invalid cloud project number: $cloudProjectNumber")
                bridgeComponents.getTrackerInterface().trackAndLogException("IntegrityCheck", "action", "system", "util", "Invalid cloud project number: $cloudProjectNumber", exception)
                bridgeComponents.getCallbackInvoker().invokeCallbackInDUIWebview(callback, "{\"error\":\"true\",\"data\":\"INVALID_CLOUD_PROJECT_NUMBER\"}")
                return
            }
            // Creating the manager, building the request and registering listeners all happen
            // inside the try. A synchronous exception from any of them gives the same
            // INTEGRITY_TOKEN_PROVIDER_FAILED reply as an asynchronous failure.
            val standardIntegrityManager : StandardIntegrityManager = IntegrityManagerFactory.createStandard(bridgeComponents.context)
            val request : StandardIntegrityManager.PrepareIntegrityTokenRequest = StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                .setCloudProjectNumber(projectNumber)
                .build()
            val integrityTokenProviderTask : Task<StandardIntegrityManager.StandardIntegrityTokenProvider> = standardIntegrityManager.prepareIntegrityToken(request)
            // The success listener stores the provider in the companion before replying
            // {"success":"true"}. A page can therefore call requestIntegrityToken once it sees
            // that reply.
            integrityTokenProviderTask
                .addOnSuccessListener { tokenProvider ->
                    integrityTokenProvider = tokenProvider
                    bridgeComponents.getCallbackInvoker().invokeCallbackInDUIWebview(callback, "{\"success\":\"true\"}")
                }
                .addOnFailureListener { fail ->
                    bridgeComponents.getTrackerInterface().trackAndLogException("IntegrityCheck", "action", "system", "util", "Failed to prepare Integrity Token: ${fail.message}", fail)
                    bridgeComponents.getCallbackInvoker().invokeCallbackInDUIWebview(callback, "{\"error\":\"true\",\"data\":\"INTEGRITY_TOKEN_PROVIDER_FAILED\"}")
                }
        } catch (exception: Exception) {
            bridgeComponents.getCallbackInvoker().invokeCallbackInDUIWebview(callback, "{\"error\":\"true\",\"data\":\"INTEGRITY_TOKEN_PROVIDER_FAILED\"}")
        }
    }

    @JavascriptInterface
    fun requestIntegrityToken(requestHash: String, callback: String) {
        try {
            if (integrityTokenProvider == null) {
                bridgeComponents.getCallbackInvoker().invokeCallbackInDUIWebview(callback, "{\"error\":\"true\",\"data\":\"INTEGRITY_TOKEN_PROVIDER_NULL\"}")
            } else {
                val request : StandardIntegrityManager.StandardIntegrityTokenRequest = StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                    .setRequestHash(requestHash)
                    .build()
                // Reads the shared companion field again through a safe call, so the listeners
                // below attach only when a Task was returned.
                val integrityTokenResponseTask : Task<StandardIntegrityManager.StandardIntegrityToken>? = integrityTokenProvider?.request(request)
                integrityTokenResponseTask
                    ?.addOnSuccessListener { integrityTokenResponse ->
                        bridgeComponents.getCallbackInvoker().invokeCallbackInDUIWebview(callback, "{\"success\":\"true\",\"data\":\"${integrityTokenResponse.token()}\"}")
                    }
                    ?.addOnFailureListener { fail ->
                        bridgeComponents.getTrackerInterface().trackAndLogException("IntegrityCheck", "action", "system", "util", "Integrity Token request failed: ${fail.message}", fail)
                        bridgeComponents.getCallbackInvoker().invokeCallbackInDUIWebview(callback, "{\"error\":\"true\",\"data\":\"INTEGRITY_TOKEN_GENERATION_FAILED\"}")
                    }
            }
        } catch (exception: Exception) {
            // A synchronous exception while building the request or registering listeners gives
            // the same reply as an asynchronous token failure.
            bridgeComponents.getCallbackInvoker().invokeCallbackInDUIWebview(callback, "{\"error\":\"true\",\"data\":\"INTEGRITY_TOKEN_GENERATION_FAILED\"}")
        }
    }

    @JavascriptInterface
    fun populateHMAC(vpa: String?, accountNumber : String?, ifscCode : String?, credentialBlock : String?) : String {
        return clInterface.populateHMAC(vpa, accountNumber, ifscCode, credentialBlock)
    }

    @JavascriptInterface
    fun registerApp(vpa: String?, credLength: String?, credType: String?, credSalt: String?, credentialBlock: String?) {
        clInterface.registerApp(vpa, credLength, credType, credSalt, credentialBlock)
    }

    @JavascriptInterface
    fun unbindNPCICL(callback: String) {
        clInterface.unbindNPCICL(callback)
    }

    @JavascriptInterface
    fun unBindDevice(vpa: String?, accountNumber : String?, ifscCode : String?, credentialBlock : String?) {
        clInterface.unBindDevice(vpa, accountNumber, ifscCode, credentialBlock)
    }

    @JavascriptInterface
    fun registerUPILiteState(vpa: String?, accountNumber: String?, ifscCode: String?, credentialBlock : String?, upiLiteTag: String?) {
        clInterface.registerUPILiteState(vpa, accountNumber, ifscCode, credentialBlock, upiLiteTag)
    }

    @JavascriptInterface
    fun registerUPILiteOnboarding(vpa: String?, accountNumber: String?, ifscCode: String?, credBlock: String?, upiLiteTag: String?) {
        clInterface.registerUPILiteOnboarding(vpa, accountNumber, ifscCode, credBlock, upiLiteTag)
    }

    /**
     * Plays an asset file, named by sound, at BEEP_VOLUME. resultCallback is invoked only when
     * sound is null. In that case the data field carries the Base64 of the message instead of a
     * plain error code.
     */
    @JavascriptInterface
    fun playSound(sound: String?, resultCallback: String?) {
        if (sound == null) {
            DortarixLogger.d(LOG_TAG, "sound is null, returning.")
            bridgeComponents.getCallbackInvoker().invokeCallbackInDUIWebview(resultCallback, String.format("{\"error\":\"true\",\"data\":\"%s\"}", Base64.encodeToString("sound NOT PROVIDED".toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)))
            return
        }
        // The player is released in exactly one place: the completion listener, the error
        // listener, or the catch below when setup throws.
        val mediaPlayer = MediaPlayer()
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer.setOnCompletionListener { mp ->
            mp.stop()
            mp.release()
        }
        mediaPlayer.setOnErrorListener { mp, what, extra ->
            bridgeComponents.getTrackerInterface().trackAction("system", "error", "play_audio", "Failed to play sound", "$what, $extra")
            mp.stop()
            mp.release()
            true // false will perform onCompletion also.
        }
        try {
            // use closes the AssetFileDescriptor once setDataSource returns. The offset and length
            // select this asset's bytes within the package file.
            bridgeComponents.context.resources.assets.openFd(sound).use { assetFileDescriptor ->
                mediaPlayer.setDataSource(assetFileDescriptor.fileDescriptor, assetFileDescriptor.startOffset, assetFileDescriptor.length)
            }
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME)
            // prepare() is synchronous and runs on the thread that called the JavaScript
            // interface. Setup errors therefore land in this catch rather than in the error
            // listener.
            mediaPlayer.prepare()
            mediaPlayer.start()
        } catch (exception: Exception) {
            bridgeComponents.getTrackerInterface().trackAndLogException(LOG_TAG, "action", "system", "play_audio", "PlaySound Exception", exception)
            mediaPlayer.release()
        }
    }

    /**
     * Returns true only for REQUEST_CODE_PHONE_NUMBER_HINT, which claims that result. Any other
     * request code returns false without touching phoneNumberCallback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == REQUEST_CODE_PHONE_NUMBER_HINT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    // Reads the chosen number from the result intent; an exception here is
                    // reported as ACTIVITY_FAILURE.
                    val extractedNumber : String = Identity.getSignInClient(bridgeComponents.context).getPhoneNumberFromIntent(data)
                    // Strips every non-digit and keeps at most the last 10 digits, so "+91 (987)
                    // 654-3210" becomes "9876543210"; anything shorter than 10 digits after
                    // stripping fails with INVALID_PHONE_NUMBER.
                    val phoneNumber : String = Regex("\\D+").replace(extractedNumber, "").takeLast(10)
                    if (phoneNumber.length == 10) {
                        // phoneNumberCallback is not cleared after use, so it keeps the last
                        // caller's callback until the next getPhoneNumber replaces it.
                        phoneNumberCallback?.onPhoneNumberRetrieved(phoneNumber)
                    } else {
                        phoneNumberCallback?.onPhoneNumberRetrievalFailed("INVALID_PHONE_NUMBER")
                    }
                } catch (exception: Exception) {
                    bridgeComponents.getTrackerInterface().trackAndLogException(LOG_TAG, "action", "system", "util", "onActivityResult exception : ", exception)
                    phoneNumberCallback?.onPhoneNumberRetrievalFailed("ACTIVITY_FAILURE")
                }
            } else {
                // A non-OK result code or null data, such as the user dismissing the hint picker,
                // is reported as BACKPRESSED.
                bridgeComponents.getTrackerInterface().trackAction("system", "debug", "cl_eligibility", "ResultCode", "Result code didn't match or data is null")
                phoneNumberCallback?.onPhoneNumberRetrievalFailed("BACKPRESSED")
            }
            return true
        }
        return false
    }

    /**
     *
     * @returns the status of airplane mode at device.
     * Status will be one of:
     * <ul>
     * <li> "true" </li>
     * <li> "false" </li>
     * </ul>
     */
    @JavascriptInterface
    fun isAirplaneModeOn(): Boolean {
        // Returns the value UPIUtils reports as is, with no encoding.
        return upiInterface.isAirplaneModeOn
    }

    /**
     *
     * @returns the status of sim at device.
     * Status will be one of:
     * <ul>
     * <li> "true" </li>
     * <li> "false" </li>
     * </ul>
    */
    @JavascriptInterface
    fun isSimActive(slot: Int): Boolean {
        // slot is passed to UPIUtils unchanged.
        return upiInterface.isSimActive(slot)
    }

    @JavascriptInterface
    fun getLocationDetails(callback: String) {

        ExecutorManager.runOnBackgroundThread { 
            val locationObject = JSONObject()

            try {
                // These initial values and error=true remain unless a fix is found. Failure paths
                // only add errorMsg.
                locationObject.put("lat", "00.000000")
                locationObject.put("long", "00.000000")
                locationObject.put("addr", "DEFAULT")
                locationObject.put("error", true)

                // Only coarse-location permission is checked before reading providers and the last
                // known fix.
                if (ContextCompat.checkSelfPermission(bridgeComponents.context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    val lm = bridgeComponents.context.getSystemService(LocationManager::class.java)
                    val isGPSEnabled = lm?.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    val isNetworkEnabled = lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    if (!isGPSEnabled!! && !isNetworkEnabled!!) {
                        locationObject.put("errorMsg", "GPS and Network unavailable")
                    } else {
                        // Prefers GPS when it is enabled, otherwise the network provider. Only the
                        // last known fix is read and no new fix is requested, so the result can be
                        // null.
                        val loc: Location? = lm!!.getLastKnownLocation((if (isGPSEnabled) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER))
                        if (loc == null) {
                            locationObject.put("errorMsg", "Could not fetch location")
                        } else {
                            // Geocoding runs before any success field is written. fetchAddress
                            // catches its own failures and returns "DEFAULT", so addr is "DEFAULT"
                            // when geocoding fails while lat and long still carry the fix.
                            val address = fetchAddress(bridgeComponents.context, loc)
                            // Formats to six decimal places using the default locale, so the
                            // decimal separator follows the device's locale.
                            locationObject.put("lat", String.format("%.6f", loc.latitude))
                            locationObject.put("long", String.format("%.6f", loc.longitude))
                            locationObject.put("addr", address)
                            locationObject.put("error", false)
                        }
                    }
                } else {
                    locationObject.put("errorMsg", "No location permission given")
                }
            } catch (exception: Exception) {
                bridgeComponents.getTrackerInterface()
                    .trackAndLogException(LOG_TAG, "action", "system", "upi_utils", "Get Geocode Exception", exception)
                // JSONObject.put with a null value removes the key, so an exception with no
                // message leaves errorMsg absent.
                locationObject.put("errorMsg", exception.message)
            }
            // Sits outside the try, so the callback still fires after an exception, carrying
            // whatever fields were set by then.
            bridgeComponents.getCallbackInvoker().invokeCallbackInDUIWebview(callback, locationObject.toString())
        }
    }
}
