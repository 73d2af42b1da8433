/*
 * Reads device, SIM and airplane-mode facts for the UPI bridge and sends SMS from a chosen SIM.
 * Facts are returned to the caller as JSON strings, while SMS results arrive later through reply.
 * A send first registers its own receiver, hands the unregistering of it to the caller, and then
 * sends one SMS per recipient.
 */
package `in`.dortarix.hyperupi

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import `in`.dortarix.hyper.core.BridgeComponents
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands a result to the web view in the {"error"|"success": "true", "data"} shape.
 */
internal fun BridgeComponents.reply(callback: String?, success: Boolean, data: String?) {
    // For example, success with data "x" gives {"success":"true","data":"x"}. Because org.json
    // drops a key that is put with null, null data leaves only the flag.
    getCallbackInvoker().invokeCallbackInDUIWebview(callback, JSONObject().put(if (success) "success" else "error", "true").put("data", data).toString())
}

/**
 * Device, SIM and SMS facts and actions for UPIBridge, from the framework's telephony,
 * subscription, SMS and settings APIs. SIM slots are counted from 1, as the web view names them.
 */
class UPIUtils(private val bridgeComponents: BridgeComponents) {

    companion object {
        private val LOG_TAG = UPIUtils::class.java.simpleName
        private const val EXTRA_RECIPIENT = "recipient"
    }

    private val context: Context
        get() = bridgeComponents.context

    /**
     * Reads as off when the setting is unset, since the default passed is 0.
     */
    val isAirplaneModeOn: Boolean
        get() = Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

    private fun activeSubscriptions(): List<SubscriptionInfo> {
        return try {
            // A missing service and a null list both give an empty list.
            context.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoList ?: emptyList()
        } catch (exception: SecurityException) {
            // READ_PHONE_STATE not granted: no SIM can be seen.
            emptyList()
        }
    }

    /**
     * Slot 1 matches simSlotIndex 0. Slot 0, or a slot with no active SIM, gives null.
     */
    private fun subscription(slot: Int): SubscriptionInfo? = activeSubscriptions().firstOrNull { it.simSlotIndex == slot - 1 }

    fun isSimActive(slot: Int): Boolean = subscription(slot) != null

    fun getSimOperators(): String {
        return JSONArray(activeSubscriptions().map {
            // Slots are shown counted from 1. A null carrier name is put as null, which leaves the
            // operator key out.
            JSONObject().put("slot", it.simSlotIndex + 1).put("subscriptionId", it.subscriptionId).put("operator", it.carrierName?.toString())
        }).toString()
    }

    fun getDeviceDetails(): String {
        return JSONObject()
            .put("deviceId", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("osVersion", Build.VERSION.RELEASE)
            .put("packageName", context.packageName)
            .toString()
    }

    /**
     * Sends the message to each recipient from the SIM in the given slot. Each sent-status reaches
     * callbackId (the recipient on success); the receiver of those statuses is registered here and
     * handed to onRegister as a ResetCallback that unregisters it.
     */
    fun sendSms(senderId: String, recipients: Array<String>, message: String?, slot: String, callbackId: String?, onRegister: (ResetCallback) -> Unit) {
        // The action is unique to this senderId and callbackId, so the statuses of one send never
        // reach another send's receiver.
        val action = "${context.packageName}.SMS_SENT.$senderId.$callbackId"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // resultCode is the result the SMS service set on the sent broadcast.
                val sent = resultCode == Activity.RESULT_OK
                bridgeComponents.reply(callbackId, sent, if (sent) intent.getStringExtra(EXTRA_RECIPIENT) else "SMS_FAILED_$resultCode")
            }
        }
        // RECEIVER_NOT_EXPORTED exists from API 33 on and keeps other apps' broadcasts out of this
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, IntentFilter(action))
        }
        // The callback is handed on before sending, so a reset can unregister the receiver even
        // when sending fails below.
        onRegister(ResetCallback { context.unregisterReceiver(receiver) })
        try {
            // A non-numeric slot throws NumberFormatException, and a slot with no SIM throws here;
            // both end in the catch.
            val subscriptionId = subscription(slot.toInt())?.subscriptionId ?: throw IllegalStateException("No active SIM in slot $slot")
            val smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
            recipients.forEachIndexed { index, recipient ->
                val sentIntent = Intent(action).setPackage(context.packageName).putExtra(EXTRA_RECIPIENT, recipient)
                // Each recipient's index is its request code. Extras don't make PendingIntents
                // distinct, so with a single code FLAG_UPDATE_CURRENT would rewrite every status
                // to carry the last recipient.
                val sentPendingIntent = PendingIntent.getBroadcast(context, index, sentIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                smsManager.sendTextMessage(recipient, null, message, sentPendingIntent, null)
            }
        } catch (exception: Exception) {
            bridgeComponents.getTrackerInterface().trackAndLogException(LOG_TAG, "action", "system", "upi_utils", "SendSMS Exception", exception)
            // The failure answer goes to the same callback the receiver uses.
            bridgeComponents.reply(callbackId, false, "SMS_SEND_FAILED")
        }
    }
}
