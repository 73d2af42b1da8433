/*
 * Robolectric tests of PlasmaBridgeModule as JS sees it. Each test takes the module from a React
 * context and points it at a MockWebServer. That server records every request and answers from a
 * path-to-body map, or with 204 for any other path. The tests then check the callback arguments
 * and the requests that were sent.
 */
package com.callalor

import android.app.Activity
import com.calsatix.sdk.Plasma
import com.dormelor.taldenix.AppPackage
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.taldenix.appmonitor.AppMonitor
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import testsupport.Js
import testsupport.JsCallback

@RunWith(RobolectricTestRunner::class)
class PlasmaBridgeModuleTest {
    private val server = MockWebServer()
    private val replies = HashMap<String, String>()
    /**
     * Copy-on-write, because the dispatcher adds requests from the server's thread while the tests
     * read them.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val ctx = Js.context(AppPackage())
    private val bridge = ctx.getNativeModule(PlasmaBridgeModule::class.java)!!

    @Before
    fun start() {
        // Plasma and AppMonitor are process singletons: each test starts without them.
        Plasma::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppMonitor::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Initialization asks for the tenant id, so every test starts with this answer in place.
        replies["/api/ui/tenant/id"] = """{"id":"t1"}"""
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // The reply is matched on the path without its query, so requests that carry
                // triggers still find their reply.
                return replies[request.requestUrl!!.encodedPath]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(204)
            }
        }
    }

    @After
    fun stop() = server.shutdown()

    private fun init(person: String? = "p1") {
        // The server URL ends with a slash, which is trimmed so the module's paths join onto it
        // cleanly.
        bridge.initializePlasma(server.url("").toString().trimEnd('/'), "key", "tkey")
        // A null person leaves the module without a person id.
        person?.let(bridge::setPersonId)
    }

    /** The last request to [path] (waiting for it), as "METHOD path body". */
    private fun sent(path: String): RecordedRequest {
        // The match is made on the path including its query, so a prefix also matches a request
        // that carries parameters.
        Js.waitFor { requests.any { it.path!!.startsWith(path) } }
        return requests.last { it.path!!.startsWith(path) }
    }

    /**
     * Reads a copy of the body buffer, so the same request can be read again.
     */
    private fun body(path: String) = sent(path).body.clone().readUtf8()
    private fun arr(vararg v: Any?) = JavaOnlyArray().apply { addAll(v) }
    private fun map(vararg p: Pair<String, Any?>) = JavaOnlyMap().apply { putAll(p) }
    /**
     * Runs the JS-style call with a fresh callback and returns the arguments it was called with.
     */
    private fun call(js: (JsCallback) -> Unit) = JsCallback().also(js).await().args

    @Test
    fun callsBeforeInitializePlasmaAnswerAsWritten() {
        // Before initializePlasma, each method answers with these fixed messages;
        // downloadTranslations alone uses a different wording.
        val no = "Plasma SDK is not initialized"
        assertEquals(listOf(no, null), call { bridge.getAudioMessages(arr("a"), it) })
        assertEquals(listOf(no, "{}"), call { bridge.fetchChannelOptIns(it) })
        assertEquals(listOf(no), call { bridge.markInAppPopupViewed("x", it) })
        assertEquals(listOf("Plasma SDK not initialized"), call { bridge.downloadTranslations("en", it) })
        val cache = JsCallback()
        assertEquals(listOf(no), call { bridge.getBanners("Home", cache, it) })
        // The cache callback is never called while the SDK isn't started.
        assertTrue(cache.calls.isEmpty())
        assertEquals(listOf(no, null), call { bridge.getInAppPopup("Home", it) })
        assertEquals(listOf(no), call { bridge.showInAppPopup("Home", null, it) })
        // Even uninitialized, media state answers two empty arrays and poll responses answer an
        // empty JSON object.
        assertEquals(listOf(arr(), arr()), call { bridge.getMediaState(it) })
        assertEquals(listOf("{}"), call { bridge.getPollResponses(it) })
        assertNull(bridge.getTranslation("en", "k", null, null, "fb", null))
        assertEquals("", bridge.formatArg(map("value" to 1.0), null))
        // Setters and fire-and-forget calls are dropped silently: no initialization follows and
        // not one request is sent.
        bridge.setPersonId("p"); bridge.setDeviceToken("t"); bridge.setTags(map("a" to "b"))
        bridge.setChannelOptIns(map("sms" to true)); bridge.setLocation(1.0, 2.0, null); bridge.logEvent("c", "e", null)
        bridge.mediaView("m"); bridge.mediaLike("m"); bridge.savePollResponse("p", arr("o"))
        bridge.hideInAppPopup(); bridge.plasmaLogout(); bridge.simulateOverlayPush()
        assertFalse(Plasma.isInitialized())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun initializesOnceAndSetsAndClearsThePerson() {
        init(person = null)
        // The second initializePlasma is ignored, since the tenant request still carries the first
        // key.
        bridge.initializePlasma("http://127.0.0.1:9", "other", "other")
        assertEquals("key", sent("/api/ui/tenant/id").getHeader("x-api-key"))
        bridge.setPersonId("p1")
        assertEquals(listOf(null, "{}"), call { bridge.getAudioMessages(null, it) })
        assertEquals("p1", sent("/api/v2/ui/audio-messages").getHeader("x-person-id"))
        bridge.plasmaLogout()
        // After logout there is no person, so person-scoped calls fail with an error that names
        // the person id.
        assertTrue((call { bridge.getAudioMessages(null, it) }[0] as String).contains("person id"))
    }

    @Test
    fun syncsTokenTagsOptInsAndLocation() {
        init()
        bridge.setDeviceToken("tok")
        assertTrue(body("/userengage/sdk/person/devicetoken").contains("\"device_token\":\"tok\""))
        bridge.setTags(map("tier" to "gold", "n" to 3.0))
        val tags = body("/api/ui/person/tags")
        // The numeric tag 3.0 is sent as the text value "3.0".
        assertTrue(tags.contains("\"text_value\":\"gold\"") && tags.contains("\"text_value\":\"3.0\""))
        // Keys are lowercased, the unknown "fax" is dropped and so is the non-boolean "email",
        // leaving only sms.
        bridge.setChannelOptIns(map("SMS" to true, "fax" to true, "email" to "yes"))
        assertEquals("""{"preferences":{"sms":true}}""", body("/userengage/sdk/person/channel-optin"))
        replies["/userengage/sdk/person/channel-optin"] = """{"preferences":{"email":false,"fax":true}}"""
        // The answer keeps sms true from before, adds the server's email false and drops fax.
        assertEquals(listOf(null, """{"sms":true,"email":false}"""), call { bridge.fetchChannelOptIns(it) })
        bridge.setLocation(12.5, 77.5, 5.0)
        // An accuracy of 5.0 goes out as the whole number 5.
        assertEquals("""{"lat":12.5,"lon":77.5,"accuracyM":5}""", body("/api/sdk/user/location"))
    }

    @Test
    fun getsBannersCacheFirstThenTheResponseAndAudioMessages() {
        init()
        replies["/api/v2/ui/banners/v3"] = """[{"id":"b1","image_url":"i","url":"u","data_json":{"k":[1,"v"]}}]"""
        val cache = JsCallback()
        val (error, banners) = call { bridge.getBanners("Offers", cache, it) }
        // The cache callback answers first with an empty array, because nothing is cached yet.
        assertEquals(listOf(arr()), cache.args)
        assertEquals(null, error)
        // The snake_case keys come back in camelCase, and data_json becomes a nested map whose
        // array is a list.
        val banner = map("id" to "b1", "imageUrl" to "i", "url" to "u", "dataJson" to map("k" to arr(1, "v")))
        assertEquals(arr(banner), banners)
        assertTrue(body("/api/v2/ui/banners/v3").contains("\"screen\":\"Offers\""))
        bridge.getBanners("Offers", cache, JsCallback())
        // On the second call the cache callback, now called for the second time, carries the
        // banner from the first response.
        assertEquals(listOf(arr(banner)), cache.await(2).args)

        replies["/api/v2/ui/audio-messages"] = """{"pay":[{"key":"k1","priority":2,"text":"hi"}]}"""
        // The null trigger is dropped and the others are joined by a comma, which is encoded as
        // %2C.
        val (err, json) = call { bridge.getAudioMessages(arr("pay", null, "sos"), it) }
        assertEquals(null, err)
        assertEquals("""{"pay":[{"key":"k1","priority":2,"text":"hi"}]}""", json)
        assertEquals("/api/v2/ui/audio-messages?trigger=pay%2Csos", sent("/api/v2/ui/audio-messages").path)
    }

    @Test
    fun getsShowsHidesAndMarksPopups() {
        init()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The popup dialog needs a resumed activity to show on.
        ctx.onHostResume(activity)
        replies["/api/sdk/in-app"] = """{"id":"pop1","name":"N","screen":"Home","content":{"title":"Hello","cta":{"ids":[1,null]}}}"""
        // Nested content, including a null inside an array, is kept as maps and lists.
        val popup = map("id" to "pop1", "name" to "N", "screen" to "Home", "content" to map("title" to "Hello", "cta" to map("ids" to arr(1, null))))
        assertEquals(listOf(null, popup), call { bridge.getInAppPopup("Home", it) })
        // A style map holding a null value is accepted and answers with no error.
        assertEquals(listOf(null), call { bridge.showInAppPopup("Home", map("buttonTextColor" to "#000000", "x" to null), it) })
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Showing the popup also reports it as viewed.
        sent("/api/sdk/in-app/pop1/viewed")
        bridge.hideInAppPopup()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Marking a popup viewed by id sends a POST even though that popup was never shown.
        assertEquals(listOf(null), call { bridge.markInAppPopupViewed("pop2", it) })
        assertEquals("POST", sent("/api/sdk/in-app/pop2/viewed").method)
    }

    @Test
    fun downloadsTranslationsAndFormatsSegments() {
        init()
        replies["/api/ui/translation/en"] = """{"pay":"Pay {0} {1} to {2}, {3}{4}"}"""
        // The language code is lowercased in the request path.
        assertEquals(listOf(null), call { bridge.downloadTranslations("EN", it) })
        val segments = arr(map("type" to "CURRENCY", "value" to 1234.5), 5.0, "Ann", true)
        val usd = map("currencyCode" to "USD", "currencyLocale" to "en-US")
        // Trace: {0} is the USD currency 1234.5, shown as $1,234.5, and {1} is 5.0, shown as 5.
        // {2} is Ann, the boolean in {3} gives an empty string, and {4}, having no segment, stays
        // as written.
        assertEquals("Pay $1,234.5 5 to Ann, {4}", bridge.getTranslation("en", "pay", segments, usd, "fallback", "Inter"))
        // With no formatter config, the currency symbol is the rupee sign.
        assertEquals("₹", bridge.formatArg(map("type" to "CURRENCY_SYMBOL"), null))
    }

    @Test
    fun keepsMediaStateAndPollResponses() {
        init()
        bridge.mediaView("m1"); bridge.mediaLike("m2")
        // Viewed and liked ids come back as two separate arrays.
        assertEquals(listOf(arr("m1"), arr("m2")), call { bridge.getMediaState(it) })
        bridge.savePollResponse("poll", arr("o1"))
        // Poll responses are answered as a JSON string that maps each poll id to its chosen
        // option.
        assertEquals(listOf("""{"poll":"o1"}"""), call { bridge.getPollResponses(it) })
    }

    @Test
    fun logEventReachesAppMonitor() {
        // AppMonitor is pointed at this server before Plasma starts, so logged events arrive at
        // /events.
        AppMonitor.getInstance(RuntimeEnvironment.getApplication())!!.initialize(server.url("/events").toString(), "k", "u")
        init()
        sent("/api/ui/tenant/id")
        bridge.logEvent("app", "tap", map("screen" to "Home", "gone" to null))
        val events = JSONObject(body("/events")).getJSONArray("events")
        // Only the newest event in the batch is checked.
        val event = events.getJSONObject(events.length() - 1)
        assertEquals("app" to "tap", event.getString("category") to event.getString("name"))
        assertEquals("Home", event.getJSONObject("metadata").getString("screen"))
    }
}
