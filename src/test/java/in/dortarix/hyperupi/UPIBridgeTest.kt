/*
 * Drives UPIBridge in a Robolectric activity and checks each call's answer, either returned
 * directly or sent towards the web view through the host's callback invoker. web() reads that
 * queue in order, one poll per expected answer, so an extra or missing answer shifts every later
 * assertion. Device state is set through Robolectric shadows before the bridge reads it. Some
 * tests change that state step by step, so their later assertions depend on the earlier steps.
 */
package `in`.dortarix.hyperupi

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Base64
import com.google.android.gms.auth.api.identity.SignInClient
import `in`.dortarix.hyper.core.BridgeComponents
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.util.DataSource

/** Geocodes every point to an address line naming it. */
@Implements(Geocoder::class)
class NamingGeocoder {
    @Implementation
    fun getFromLocation(lat: Double, lon: Double, max: Int) = listOf(Address(Locale.US).apply { setAddressLine(0, "at $lat,$lon") })
}

@RunWith(RobolectricTestRunner::class)
class UPIBridgeTest {
    /**
     * JUnit makes a new instance per test, so each test starts with a fresh activity, host and
     * bridge, and with a new host's callback queue.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = BridgeComponents(activity)
    private val bridge = UPIBridge(host)
    private val app = shadowOf(activity.application)

    /** The next call that reached the web view: callback and data. */
    private fun web(): Pair<String?, String> = host.callbackInvoker.invoked.poll(5, TimeUnit.SECONDS)!!.let { it[0] to it[1] }

    private fun json(data: String) = JSONObject(data)

    private fun unbase64(data: String) = String(Base64.decode(data, Base64.NO_WRAP))

    /**
     * One active SIM, subscription id 7 at slot index 0: the bridge reports it as slot 1, and the
     * sms test reads the SmsManager for id 7.
     */
    private fun simInSlot1() {
        app.grantPermissions(READ_PHONE_STATE, SEND_SMS)
        shadowOf(activity.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setCarrierName("Jio").buildSubscriptionInfo())
    }

    @Test
    fun phoneNumberHintReportsTenDigitsOrTheFailure() {
        // The hint is launched with request code 1001, and onActivityResult returns false for code
        // 7.
        bridge.startPhoneNumberHint("hint")
        assertEquals(1001, shadowOf(activity).lastIntentSenderRequest.requestCode)
        fun answer(code: Int, number: String?) =
            bridge.onActivityResult(1001, code, number?.let { Intent().putExtra(SignInClient.EXTRA_PHONE_NUMBER, it) })
        // The +91 prefix and separators are dropped, leaving ten digits; five digits give
        // INVALID_PHONE_NUMBER, and a cancel gives BACKPRESSED.
        assertTrue(answer(Activity.RESULT_OK, "+91 98765-43210"))
        assertEquals("hint" to "9876543210", web())
        answer(Activity.RESULT_OK, "98765")
        assertEquals("INVALID_PHONE_NUMBER", json(web().second).getString("data"))
        answer(Activity.RESULT_CANCELED, null)
        assertEquals("BACKPRESSED", json(web().second).getString("data"))
        assertFalse(bridge.onActivityResult(7, Activity.RESULT_OK, null))
    }

    @Test
    fun sendSmsReportsEachSendAndResetUnregisters() {
        simInSlot1()
        /** The last message sent, after its sent-status has been delivered as a success. */
        fun sentAndDelivered() = shadowOf(SmsManager.getSmsManagerForSubscriptionId(7)).lastSentTextMessageParams.also {
            // Fires the sent-status intent as on a successful send, then idles the main looper so
            // the bridge's receiver answers before web() polls.
            it.sentIntent.send(activity, Activity.RESULT_OK, null)
            shadowOf(activity.mainLooper).idle()
        }
        bridge.sendSMS("VMN", "unused", "BIND 42", "sms")
        val sent = sentAndDelivered()
        assertEquals("VMN" to "BIND 42", sent.destinationAddress to sent.text)
        assertEquals("sms" to """{"success":"true","data":"VMN"}""", web())
        // A later send answers on its own callback.
        bridge.sendSMS("VMN", "unused", "BIND 43", "sms5")
        sentAndDelivered()
        assertEquals("sms5" to """{"success":"true","data":"VMN"}""", web())
        // This overload fails without any sent-status being fired.
        bridge.sendSMS("S2", arrayOf("111", null), "m", "2", "sms2")
        assertEquals("sms2" to """{"error":"true","data":"SMS_SEND_FAILED"}""", web())
        val actions = { app.registeredReceivers.count { it.intentFilter.countActions() > 0 && it.intentFilter.getAction(0).contains(".SMS_SENT.") } }
        // There is one receiver per send, the failed one included; delivered statuses leave their
        // receivers registered, so all three remain until reset unregisters them.
        assertEquals(3, actions())
        bridge.reset()
        assertEquals(0, actions())
    }

    @Test
    fun deviceAndNetworkFacts() {
        simInSlot1()
        assertEquals(activity.packageName, json(unbase64(bridge.getDeviceDetails())).getString("packageName"))
        val operator = JSONArray(unbase64(bridge.getSIMOperators())).getJSONObject(0)
        // Slot index 0 comes back as slot 1, the same numbering isSimActive uses.
        assertEquals(1 to "Jio", operator.getInt("slot") to operator.getString("operator"))
        assertTrue(bridge.isSimActive(1))
        assertFalse(bridge.isSimActive(2))

        assertEquals("NETWORK_PERMISSION_DENIED", bridge.checkConnection())
        app.grantPermissions(ACCESS_NETWORK_STATE)
        val network = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val telephony = shadowOf(activity.getSystemService(TelephonyManager::class.java))
        fun on(type: Int) = network.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        on(ConnectivityManager.TYPE_MOBILE)
        // An active mobile network alone gives MOBILE_DATA, before setDataEnabled is ever called.
        assertEquals("MOBILE_DATA", bridge.checkConnection())
        on(ConnectivityManager.TYPE_WIFI)
        // With Wi-Fi active, enabled mobile data adds MOBILE_DATA to the answer.
        telephony.setDataEnabled(true)
        assertEquals("MOBILE_DATA_AND_WIFI", bridge.checkConnection())
        assertFalse(bridge.isAirplaneModeOn())
        // Airplane mode stays on from here, and the connection answer then drops the mobile part
        // even though data is still enabled.
        Settings.Global.putInt(activity.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        assertTrue(bridge.isAirplaneModeOn())
        assertEquals("WIFI", bridge.checkConnection())
        network.setActiveNetworkInfo(null)
        assertEquals("NETWORK_UNAVAILABLE", bridge.checkConnection())

        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        assertFalse(bridge.isSimSupport())
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        assertTrue(bridge.isSimSupport())
        telephony.setPhoneCount(1)
        assertFalse(bridge.isDualSIM())
        telephony.setPhoneCount(2)
        assertTrue(bridge.isDualSIM())
    }

    @Test
    @Config(shadows = [NamingGeocoder::class])
    fun locationDetails() {
        bridge.getLocationDetails("loc")
        assertEquals("No location permission given", json(web().second).getString("errorMsg"))
        // Coarse permission alone gets past the permission check.
        app.grantPermissions(ACCESS_COARSE_LOCATION)
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        bridge.getLocationDetails("loc")
        assertEquals("Could not fetch location", json(web().second).getString("errorMsg"))
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.9715987; longitude = 77.5945627 })
        bridge.getLocationDetails("loc")
        val (callback, data) = web()
        assertEquals("loc", callback)
        // Coordinates are rounded to six decimals and sent as strings (12.9715987 becomes
        // 12.971599), addr keeps the geocoder's unrounded text, and error is a JSON boolean; the
        // whole string is compared, so key order matters.
        assertEquals("""{"lat":"12.971599","long":"77.594563","addr":"at 12.9715987,77.5945627","error":false}""", data)
    }

    @Test
    fun integrityTokenNeedsAPreparedProvider() {
        bridge.requestIntegrityToken("h1", "token")
        assertEquals("INTEGRITY_TOKEN_PROVIDER_NULL", json(web().second).getString("data"))
        // abc is refused as a cloud project number, and 12345 is accepted.
        bridge.prepareIntegrityTokenProvider("abc", "prep")
        assertEquals("INVALID_CLOUD_PROJECT_NUMBER", json(web().second).getString("data"))
        bridge.prepareIntegrityTokenProvider("12345", "prep")
        assertEquals("prep" to """{"success":"true"}""", web())
        // The bridge keeps the provider prepared above, so the request that failed earlier now
        // succeeds.
        bridge.requestIntegrityToken("h1", "token")
        web().let { assertEquals("token", it.first); assertEquals("true", json(it.second).getString("success")) }
    }

    /** Each call's answer reached the web view, in order, under these names and as a success. */
    private fun assertAnswered(vararg names: String) {
        // A missing answer makes web() throw after its 5 s wait; each answer's name and success
        // must match.
        for (name in names) web().let { assertEquals(name, it.first); assertEquals("true", json(it.second).getString("success")) }
        // There is no wait here, and no answer beyond the expected ones may have arrived.
        assertNull(host.callbackInvoker.invoked.poll())
    }

    @Test
    fun clLibraryCalls() {
        assertTrue(bridge.checkCLLibrary())
        // The first four calls answer under their own method names as callbacks; unbindNPCICL
        // answers under the name it is given.
        bridge.getChallenge("a@upi", "6", "PIN")
        bridge.getCredentials("a@upi", "1", "IFSC", "n", "v", "PIN", "6", "s", "ch")
        bridge.registerApp("a@upi", "6", "PIN", "s", "c")
        bridge.unBindDevice("a@upi", "1", "IFSC", "c")
        bridge.unbindNPCICL("unbound")
        assertAnswered("getChallenge", "getCredentials", "registerApp", "unBindDevice", "unbound")
    }

    @Test
    fun playSound() {
        bridge.playSound(null, "snd")
        assertEquals("sound NOT PROVIDED", unbase64(json(web().second).getString("data")))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Created player shadows are kept in creation order, and every data source gets a 50 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(50, 0) }
        bridge.playSound("missing.wav", "snd")
        bridge.playSound("beep.wav", "snd")
        // The player for missing.wav ends released, while the one for beep.wav is left started at
        // left volume 0.1.
        assertEquals(ShadowMediaPlayer.State.END, players[0].state)
        assertEquals(ShadowMediaPlayer.State.STARTED, players[1].state)
        assertEquals(0.1f, players[1].leftVolume, 0f)
        // Neither sound, not even missing.wav, sends anything to the web view.
        assertNull(host.callbackInvoker.invoked.poll())
    }
}
