/*
 * Tests how person-scoped data reaches the server: device token, tags, channel opt-ins and
 * location. Changes made before a person id is set are held and sent once identify runs. A 500
 * response sets a failed flag in storageManager, and syncData retries until the flag clears. A
 * person switch, logout or new API key clears what belonged to the old person.
 */
package com.calsatix.sdk

import com.calsatix.sdk.models.PlasmaChannel
import com.calsatix.sdk.models.PlasmaChannel.EMAIL
import com.calsatix.sdk.models.PlasmaChannel.PUSH
import com.calsatix.sdk.models.PlasmaChannel.SMS
import com.calsatix.sdk.network.ApiClient
import com.calsatix.sdk.push.PlasmaFirebaseMessagingService
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import testsupport.Js

class PlasmaSyncTest : PlasmaTest() {
    private val token = "/userengage/sdk/person/devicetoken"
    private val tags = "/api/ui/person/tags"
    private val optIns = "/userengage/sdk/person/channel-optin"
    private val location = "/api/sdk/user/location"

    @Test
    fun personIdFlushesQueuedWorkAndASwitchReRegistersTheToken() {
        // These three calls come before any person id, and each is sent exactly once after
        // identify.
        plasma.setDeviceToken("tok")
        plasma.setTag("tier", "gold")
        plasma.setChannelOptIn(SMS, true)
        identify(" p1 ")
        val first = waitSent(token, 1).single()
        // identify passed " p1 ", and the header carries "p1", so the id is trimmed.
        assertEquals("p1", first.getHeader("x-person-id"))
        assertEquals("tok", body(first).getString("device_token"))
        assertEquals("gold", body(waitSent(tags, 1).single()).getJSONArray("tags").getJSONObject(0).getString("text_value"))
        assertTrue(body(waitSent(optIns, 1).single()).getJSONObject("preferences").getBoolean("sms"))

        // Switching person re-registers the token under p2 and clears the stored tags and opt-ins.
        plasma.setPersonId("p2")
        assertEquals("p2", waitSent(token, 2)[1].getHeader("x-person-id"))
        assertTrue(plasma.storageManager.getTags().isEmpty() && plasma.getChannelOptIn(SMS) == null)

        plasma.logout()
        assertNull(plasma.storageManager.userId)
        var audio: Result<*>? = null
        var popup: Result<*>? = null
        var channels: Result<*>? = null
        // The results are checked right after the calls without waiting, so after logout each
        // callback has already run before its call returns.
        plasma.getAudioMessages(listOf("a")) { audio = it }
        plasma.getInAppPopup("Home") { popup = it }
        plasma.fetchChannelOptIns { channels = it }
        plasma.getAudioMessages(listOf("a")) { }
        assertTrue(audio!!.isFailure && channels!!.isFailure)
        // The popup getter answers success with null, while the audio and channel calls fail.
        assertEquals(Result.success(null), popup)
        assertEquals(3, events.count { it.second == "unidentified_call" })
    }

    @Test
    fun deviceTokenIsPushedOnceAndRetriedThroughSyncDataAfterAFailure() {
        identify()
        // The 500 makes the first token push fail and sets isDeviceTokenSyncFailed, which syncData
        // then uses to retry.
        respond(token, MockResponse().setResponseCode(500))
        Robolectric.buildService(PlasmaFirebaseMessagingService::class.java).create().get().onNewToken("t1")
        Js.waitFor { sent(token).size == 1 && plasma.storageManager.isDeviceTokenSyncFailed }
        plasma.syncData()
        Js.waitFor { sent(token).size == 2 && !plasma.storageManager.isDeviceTokenSyncFailed }
        // Setting the same token again, or an empty one, sends nothing, and the count stays at
        // two.
        plasma.setDeviceToken("t1")
        plasma.setDeviceToken("")
        assertEquals(listOf("t1", "t1"), waitSent(token, 2).map { body(it).getString("device_token") })
    }

    @Test
    fun tagsPushOnlyChangesAndAreResentAfterAFailure() {
        identify()
        plasma.setTags(mapOf("a" to "1", "b" to "2"))
        waitSent(tags, 1)
        // Only b changed, so only b is sent, and the repeated setTag("b", "3") sends nothing.
        plasma.setTags(mapOf("a" to "1", "b" to "3"))
        plasma.setTag("b", "3")
        assertEquals(listOf("b"), names(waitSent(tags, 2)[1]))
        respond(tags, MockResponse().setResponseCode(500))
        // After this failed push, syncData resends the whole tag set a, b, c rather than just c.
        plasma.setTag("c", "4")
        Js.waitFor { sent(tags).size == 3 && plasma.storageManager.isTagsSyncFailed }
        plasma.syncData()
        assertEquals(listOf("a", "b", "c"), names(waitSent(tags, 4)[3]).sorted())
        Js.waitFor { !plasma.storageManager.isTagsSyncFailed }
        // A Long tag value is sent whole, not cut to 32 bits.
        val api = PlasmaInstance::class.java.getDeclaredField("apiClient").apply { isAccessible = true }.get(plasma) as ApiClient
        // Uses the private apiClient read by reflection above to send a Long value directly.
        api.updateTags(mapOf("seen" to 1_700_000_000_000L)) {}
        assertEquals(1_700_000_000_000L, body(waitSent(tags, 5)[4]).getJSONArray("tags").getJSONObject(0).getLong("int_value"))
    }

    private fun names(request: okhttp3.mockwebserver.RecordedRequest) =
        body(request).getJSONArray("tags").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

    @Test
    fun channelOptInsStayPendingUntilAcknowledgedAndFetchReconcilesWithTheServer() {
        identify()
        plasma.setChannelOptIns(mapOf(PUSH to true, EMAIL to false))
        // Both opt-ins were acknowledged, so nothing stays pending.
        Js.waitFor { plasma.storageManager.pendingChannelOptIns().isEmpty() }
        respond(optIns, MockResponse().setResponseCode(500))
        plasma.setChannelOptIn(EMAIL, true)
        waitSent(optIns, 2)
        // The failed PUT leaves email=true pending.
        assertEquals(mapOf("email" to true), plasma.storageManager.pendingChannelOptIns())

        // The server answer includes an unknown channel "fax" and a non-boolean email. The result
        // keeps push=false and sms=true from the server, and email=true from the pending change.
        respond(optIns, json("""{"preferences":{"push":false,"sms":true,"fax":true,"email":"x"}}"""))
        var result: Result<Map<PlasmaChannel, Boolean>>? = null
        plasma.fetchChannelOptIns { result = it }
        Js.waitFor { result != null }
        assertEquals(mapOf(PUSH to false, EMAIL to true, SMS to true), result!!.getOrThrow())
        // Request 4 follows the fetch and resends only the pending email opt-in as a PUT, which
        // clears it.
        val resent = waitSent(optIns, 4)[3]
        assertEquals("PUT", resent.method)
        assertEquals("""{"email":true}""", body(resent).getJSONObject("preferences").toString())
        Js.waitFor { plasma.storageManager.pendingChannelOptIns().isEmpty() }
    }

    @Test
    fun locationIsPushedAtMostOncePerWindowAndFlushSendsTheHeldOne() {
        identify()
        // Latitude 91 and NaN are rejected. The 12/77 fix with accuracy 5 is sent, and 12.5/77.5
        // is held inside the window.
        plasma.setLocation(91.0, 0.0)
        plasma.setLocation(Double.NaN, 0.0)
        plasma.setLocation(12.0, 77.0, 5f)
        plasma.setLocation(12.5, 77.5)
        assertEquals(5.0, body(waitSent(location, 1)[0]).getDouble("accuracyM"), 0.0)
        // The first flush sends the held fix, without accuracyM because none was given. The second
        // flush has nothing left to send.
        plasma.flushLocation()
        plasma.flushLocation()
        val held = body(waitSent(location, 2)[1])
        assertEquals(12.5, held.getDouble("lat"), 0.0)
        assertFalse(held.has("accuracyM"))
    }

    @Test
    fun aNewApiKeyDropsThePersonAndSyncedDataAndFetchesTheTenantAgain() {
        identify()
        plasma.setTag("a", "1")
        waitSent(tags, 1)
        // Re-initializing with the same key keeps the person and does not fetch the tenant again.
        initialize()
        assertEquals("p1", plasma.storageManager.userId)
        initialize("key-2")
        assertNull(plasma.storageManager.userId)
        assertTrue(plasma.storageManager.getTags().isEmpty())
        // Only two tenant requests exist, one per distinct key.
        assertEquals(listOf("key-1", "key-2"), waitSent("/api/ui/tenant/id", 2).map { it.getHeader("x-api-key") })
    }
}
