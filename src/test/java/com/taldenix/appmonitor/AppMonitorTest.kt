/*
 * Tests AppMonitor's event buffering and its flush, including DataFlusherWorker run directly as
 * WorkManager would run it. Events added before initialize() are kept in storage, survive a new
 * AppMonitor instance, and are sent on initialize as one JSON POST carrying the API key header; a
 * successful answer deletes them, so later flushes find nothing. The worker initializes the
 * monitor from its input when it is not yet initialized and answers failures with retry.
 */
package com.taldenix.appmonitor

import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AppMonitorTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /** A new AppMonitor on the same storage, as after the app restarts. */
    private fun newMonitor(): AppMonitor {
        AppMonitor::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return AppMonitor.getInstance(RuntimeEnvironment.getApplication())!!
    }

    /** Runs DataFlusherWorker as WorkManager does, with [input] as its input data. */
    private fun work(vararg input: Pair<String, String>): Result = runBlocking {
        val data = Data.Builder().apply { input.forEach { putString(it.first, it.second) } }.build()
        DataFlusherWorker(RuntimeEnvironment.getApplication(), WorkerParameters(data, 0)).doWork()
    }

    @Test
    fun keptEventsAreSentByTheEnqueuedWorkerAndDeletedOn2xx() {
        // An event kept by an uninitialized instance must be sent by the next one, first in the
        // batch ahead of the new event.
        newMonitor().addEvent("flow_event", "on_resume", mapOf("event" to "resume"))
        val monitor = newMonitor()
        server.enqueue(MockResponse())
        monitor.initialize(server.url("/events").toString(), "key1", "user1")
        monitor.addEvent("plasma_push", "shown", mapOf("id" to 7))

        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("key1", request.getHeader("X-API-Key"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("user1", body.getString("userId"))
        val events = body.getJSONArray("events")
        assertEquals("on_resume", events.getJSONObject(0).getString("name"))
        assertEquals("resume", events.getJSONObject(0).getJSONObject("metadata").getString("event"))
        assertEquals("plasma_push", events.getJSONObject(1).getString("category"))
        assertEquals(7, events.getJSONObject(1).getJSONObject("metadata").getInt("id"))

        // Waits for the first flush to end, so the worker finds the events deleted and sends
        // nothing, keeping the request count at 1.
        while (monitor.dataFlusher!!.isFlushing) Thread.sleep(10)
        assertEquals(Result.success(), work())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun workerInitializesFromItsInputRetriesFailuresAndWaitsForARunningFlush() {
        val monitor = newMonitor()
        monitor.addEvent("flow_event", "on_pause", emptyMap())
        // Not initialized and no input: success, nothing sent.
        assertEquals(Result.success(), work())
        assertFalse(AppMonitor.isInitialized())
        // An endpoint that is no URL leaves no flusher.
        assertEquals(Result.retry(), work("endpoint" to "nowhere", "apiKey" to "k", "userId" to "u"))

        // A 500 answer makes the worker ask for retry, though by then the monitor has been
        // initialized from its input.
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(Result.retry(), work("endpoint" to server.url("/e").toString(), "apiKey" to "k", "userId" to "u"))
        assertTrue(AppMonitor.isInitialized())

        // The events are still kept; while their slow flush runs, the worker waits, then finds none left.
        server.enqueue(MockResponse().setHeadersDelay(1500, TimeUnit.MILLISECONDS))
        thread { monitor.dataFlusher!!.flushAllExistingData() }
        // The first takeRequest consumes the 500 request recorded earlier, so the second is the
        // slow flush's own.
        server.takeRequest()
        assertTrue(server.takeRequest().body.readUtf8().contains("on_pause"))
        assertEquals(Result.success(), work())
        assertEquals(2, server.requestCount)
    }
}
