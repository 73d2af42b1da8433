/*
 * Tests Plasma's content calls against the server traffic recorded by the PlasmaTest base. Banners
 * and translations are answered from the cache and then refreshed with validators. Audio messages
 * are fetched by trigger. The tests also cover argument formatting for each type, local media and
 * poll state, and event logging with the tenant id.
 */
package com.calsatix.sdk

import com.calsatix.sdk.models.AudioMessage
import com.calsatix.sdk.models.Banner
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.Js

class PlasmaContentTest : PlasmaTest() {
    @Test
    fun bannersAnswerTheCacheFirstThenTheServerWithETag() {
        identify()
        val path = "/api/v2/ui/banners/v3"
        // The server gives three answers in turn: a 200 with ETag e1, then a 304, then a 500.
        respond(path, json("""[{"id":"b1","image_url":"http://x/1.png","url":"app://1"}]""").setHeader("ETag", "e1"),
            MockResponse().setResponseCode(304), MockResponse().setResponseCode(500))
        val b1 = listOf(Banner("b1", "http://x/1.png", "app://1"))
        // Each pair holds what the cache callback should see and what the result should be. After
        // the first fetch, both the 304 and the 500 still answer with the cached b1.
        for ((cache, answer) in listOf(emptyList<Banner>() to b1, b1 to b1, b1 to b1)) {
            var cached: List<Banner>? = null
            var result: Result<List<Banner>>? = null
            plasma.getBanners<Banner>("Home", { cached = it }) { result = it }
            assertEquals(cache, cached)
            Js.waitFor { result != null }
            assertEquals(answer, result!!.getOrThrow())
        }
        val requests = waitSent(path, 3)
        assertEquals("Home", body(requests[0]).getString("screen"))
        assertNull(requests[0].getHeader("If-None-Match"))
        // The second request revalidates with the first response's ETag.
        assertEquals("e1", requests[1].getHeader("If-None-Match"))
    }

    @Test
    fun audioMessagesAreFetchedByTrigger() {
        identify()
        val path = "/api/v2/ui/audio-messages"
        respond(path, json("""{"ride_start":[{"key":"k1","priority":2,"url":"http://x/1.mp3"},5],"other":[]}"""),
            MockResponse().setResponseCode(500))
        val results = mutableListOf<Result<Map<String, List<AudioMessage>>>>()
        // Triggers are trimmed and blanks are dropped, so the query becomes ride_start,other.
        plasma.getAudioMessages(listOf(" ride_start ", "", "other")) { results += it }
        Js.waitFor { results.size == 1 }
        plasma.getAudioMessages { results += it }
        Js.waitFor { results.size == 2 }
        // The stray 5 in ride_start's list is skipped, and the empty "other" list is kept.
        assertEquals(mapOf("ride_start" to listOf(AudioMessage("k1", null, 2, null, "http://x/1.mp3", null)), "other" to emptyList()),
            results[0].getOrThrow())
        // The second call asks with no trigger query, gets the 500, and its result is a failure.
        assertTrue(results[1].isFailure)
        val requests = waitSent(path, 2)
        assertEquals("trigger=ride_start%2Cother", requests[0].requestUrl!!.encodedQuery)
        assertNull(requests[1].requestUrl!!.encodedQuery)
    }

    @Test
    fun translationsDownloadWithValidatorsMergeIncrementallyAndFallBackToTheCache() {
        val path = "/api/ui/translation/en"
        respond(path, json("""{"hi":"Hello {0}","far":"{0} away"}""").setHeader("ETag", "e1").setHeader("Last-Modified", "Mon"),
            json("""{"bye":"Bye"}""").setHeader("x-sync-mode", "incremental").setHeader("ETag", "e2"),
            MockResponse().setResponseCode(304), MockResponse().setResponseCode(500))
        val all = mapOf("hi" to "Hello {0}", "far" to "{0} away", "bye" to "Bye")
        // Rounds: the full download lacks bye, the incremental one merges bye in, and both the 304
        // and the 500 answer with the merged cache.
        for (expected in listOf(all - "bye", all, all, all)) {
            var result: Result<Map<String, String>>? = null
            plasma.getTranslations("EN") { result = it }
            Js.waitFor { result != null }
            assertEquals(expected, result!!.getOrThrow())
        }
        val requests = waitSent(path, 4)
        assertEquals("tr-key", requests[0].getHeader("x-api-key"))
        // Each request sends the newest ETag seen so far.
        assertEquals(listOf(null, "e1", "e2", "e2"), requests.map { it.getHeader("If-None-Match") })
        // Last-Modified Mon is sent only once. The incremental response carried no date, so the
        // later requests send none.
        assertEquals(listOf(null, "Mon", null, null), requests.map { it.getHeader("If-Modified-Since") })

        assertEquals("Hello Ann", plasma.getTranslation("en", "hi", "Ann"))
        // With no arguments the placeholder stays, and the language match ignores case.
        assertEquals("Hello {0}", plasma.getTranslation("EN", "hi"))
        // A language that was never downloaded gives null.
        assertNull(plasma.getTranslation("fr", "hi"))
        val km = listOf(mapOf<String, Any?>("type" to "DISTANCE", "value" to 1500.0))
        // A distance of 1500 metres formats as 1.5 km.
        assertEquals("1.5 km away", plasma.getTranslation("en", "far", km))
        // A missing key takes the fallback ahead of defaultValue, and the arguments still fill the
        // fallback.
        assertEquals("1.5 km left", plasma.getTranslation("en", "gone", km, fallback = "{0} left", defaultValue = "d"))
        assertEquals("d", plasma.getTranslation("en", "gone", emptyList(), defaultValue = "d"))
        // With neither a fallback nor a defaultValue, the answer is null.
        assertNull(plasma.getTranslation("en", "gone", emptyList()))
    }

    @Test
    fun formatArgFormatsEachType() {
        val usd = PlasmaFormatterConfig(currencyCode = "USD", currencyLocale = "en-US", numberLocale = "en-US", dateTimeLocale = "en-US")
        fun f(type: String?, value: Any?, vararg extra: Pair<String, Any?>) =
            plasma.formatArg(mapOf("type" to type, "value" to value, *extra), usd)
        assertEquals("s", f("STRING", "s"))
        assertEquals("12.3", f("NUMBER", 12.34))
        assertEquals("0", f("NUMBER", 12))
        // NUMBER_RAW drops a zero fraction and keeps any other fraction.
        assertEquals("5|5.25", f("NUMBER_RAW", 5.0) + "|" + f("NUMBER_RAW", 5.25))
        assertEquals("$1,234.5", f("CURRENCY", 1234.5))
        // A per-argument currencyCode overrides the one in the config.
        assertEquals("€7", f("CURRENCY", 7.0, "currencyCode" to "EUR"))
        assertEquals("$", f("CURRENCY_SYMBOL", null))
        assertEquals("5 Mar 2024", f("DATE", 1709640000000.0))
        // A missing date and a non-numeric time both give placeholder text.
        assertEquals("--/--/----|--:--", f("DATE", null) + "|" + f("TIME", "x"))
        // Distances under 1000 m stay in metres, 2000 with Meter becomes 2 km, Mile stays in
        // miles, and an unknown unit falls back to metres, rounding 4.4 to 4.
        assertEquals("850 m|2 km|3 mi|4 m", listOf(850.0 to null, 2000.0 to "Meter", 3.0 to "Mile", 4.4 to "Parsec")
            .joinToString("|") { (v, u) -> f("DISTANCE", v, "distanceUnit" to u) })
        // Type NULL gives an empty string, while a null type or an unknown type gives the value as
        // text.
        assertEquals("|raw|9", f("NULL", 1) + "|" + f(null, "raw") + "|" + f("OTHER", 9))
    }

    @Test
    fun mediaViewsLikesAndFirstPollAnswersAreKeptAndLogged() {
        Js.waitFor { plasma.storageManager.tenantId != null }
        // Ids are trimmed, so the two views count as one id viewed twice, and a blank id is
        // ignored.
        plasma.mediaView(" m1 ")
        plasma.mediaView("m1")
        plasma.mediaView(" ")
        plasma.mediaLike("m1")
        // A repeated like is neither kept twice nor logged again.
        plasma.mediaLike("m1")
        plasma.savePollResponse("poll1", listOf("o1", "o2"))
        // Only the first answer, and only its first option, is kept, though the second answer is
        // still logged. An empty option list logs nothing.
        plasma.savePollResponse("poll1", listOf("o3"))
        plasma.savePollResponse("poll2", emptyList())
        assertEquals(mapOf("viewed" to listOf("m1"), "liked" to listOf("m1")), plasma.getMediaState())
        assertEquals(mapOf("poll1" to "o1"), plasma.getPollResponses())
        val media = events.filter { it.first == "plasma_media" }
        assertEquals(listOf("media_first_time_viewed", "media_viewed_again", "media_liked", "poll-option-select", "poll-option-select"),
            media.map { it.second })
        assertEquals(mapOf("id" to "poll1", "option_id" to "o1", "tenant_id" to "tenant-1"), media[3].third)
    }

    @Test
    fun logEventReachesTheConfiguredLoggerWithTheTenantId() {
        Js.waitFor { plasma.storageManager.tenantId != null }
        plasma.logEvent("app", "opened", mapOf("x" to 1))
        // tenant_id is added to each event unless the caller already gave one.
        plasma.logEvent("app", "own", mapOf("tenant_id" to "mine"))
        assertEquals(listOf(Triple("app", "opened", mapOf("x" to 1, "tenant_id" to "tenant-1")),
            Triple("app", "own", mapOf("tenant_id" to "mine"))), events.toList())
        // The tenant id was requested exactly once, with the configured key.
        assertEquals("key-1", sent("/api/ui/tenant/id").single().getHeader("x-api-key"))
    }
}
