/*
 * Each test gets its own MockWebServer. Its dispatcher records every request and answers from
 * queues kept per path. When a queue is empty, it falls back to a tenant id for /api/ui/tenant/id
 * and to 204 for everything else. Plasma is initialized against the server with a logger that
 * collects events. Subclasses queue answers with respond and check traffic with sent, waitSent and
 * body.
 */
package com.calsatix.sdk

import android.app.Application
import com.calsatix.sdk.config.PlasmaConfig
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.Js
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/** Base of the SDK tests: a local server standing in for the SDK's, and Plasma initialized against it. */
@RunWith(RobolectricTestRunner::class)
abstract class PlasmaTest {
    val server = MockWebServer()
    val app: Application get() = RuntimeEnvironment.getApplication()
    val plasma: PlasmaInstance get() = Plasma.getInstance()
    /**
     * Events arrive from SDK threads, so the list is synchronized.
     */
    val events: MutableList<Triple<String, String, Map<String, Any?>>> = Collections.synchronizedList(mutableListOf())
    val seen: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    private val routes = ConcurrentHashMap<String, ConcurrentLinkedQueue<MockResponse>>()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                // The request is recorded before it is answered, so the counts include every
                // request, whatever the reply.
                seen += request
                // poll removes the head of the queue, so each queued response is used once, in
                // order.
                return routes[path]?.poll() ?: if (path == "/api/ui/tenant/id") json("""{"id":"tenant-1"}""") else MockResponse().setResponseCode(204)
            }
        }
        server.start()
        initialize()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * The server URL loses its trailing slash before it becomes the SDK's base URL.
     */
    fun initialize(apiKey: String = "key-1", forceSync: Boolean = false) = Plasma.initialize(
        app, PlasmaConfig(apiKey, "tr-key", server.url("").toString().trimEnd('/'), forceSync,
            object : PlasmaEventLogger {
                override fun addEvent(category: String, action: String, params: Map<String, Any?>) {
                    events += Triple(category, action, params)
                }
            }),
    )

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    /** The next responses for a path, in order; afterwards the default. */
    fun respond(path: String, vararg responses: MockResponse) {
        routes.getOrPut(path) { ConcurrentLinkedQueue() }.addAll(responses)
    }

    /**
     * Iterating a synchronizedList needs its lock held, hence the synchronized block.
     */
    fun sent(path: String): List<RecordedRequest> = synchronized(seen) { seen.filter { it.requestUrl!!.encodedPath == path } }

    /**
     * The body is cloned, so the same request can be parsed again later.
     */
    fun body(request: RecordedRequest) = JSONObject(request.body.clone().readUtf8())

    /** Waits for [count] requests to [path] and that nothing more comes within a moment. */
    fun waitSent(path: String, count: Int): List<RecordedRequest> {
        Js.waitFor { sent(path).size >= count }
        // The pause lets late requests arrive, so the exact count also shows that nothing extra
        // was sent.
        Thread.sleep(300)
        return sent(path).also { assertTrue("${it.size} requests to $path", it.size == count) }
    }

    fun identify(person: String = "p1") {
        // Identification waits until initialization has stored the tenant id.
        Js.waitFor { plasma.storageManager.tenantId != null }
        plasma.setPersonId(person)
    }
}
