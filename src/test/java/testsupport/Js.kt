// Test helper: JS's side of native calls. A recording Promise and Callback, a react context started
// with packages as the host starts it, and the device events that JS received.
package testsupport

import android.os.Looper
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * These helpers are shared by the recorders below; their await methods poll through waitFor, which
 * also runs main-looper work.
 */
object Js {
    /** A react context whose instance runs these packages' modules (each created once). */
    fun context(vararg packages: ReactPackage): ReactApplicationContext =
        ReactApplicationContext(RuntimeEnvironment.getApplication()).apply { initializeWithPackages(packages.toList()) }

    /** The device events that JS received in this context, oldest first: name to data. */
    fun events(context: ReactApplicationContext): List<Pair<String, Any?>> =
        context.getJSModule(RCTDeviceEventEmitter::class.java).events.map { it.key to it.value }

    /** Runs the main looper until the condition holds (10 s at most), for work on other threads. */
    fun waitFor(condition: () -> Boolean) {
        // The deadline is wall-clock time; a condition that is already true returns before any
        // looper work runs.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for a JS call" }
            // Runs tasks posted to the main looper, so results that background work posts to the
            // main thread get delivered.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}

/** Records how it settled: the resolved value, or the reject code and message; and how many times. */
class JsPromise : Promise {
    /**
     * Volatile, so values settled on another thread are seen by the test thread polling in
     * waitFor.
     */
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null
    /**
     * Counts every settle, so a test can tell whether the promise settled twice.
     */
    @Volatile var settled = 0

    override fun resolve(value: Any?) = settle { this.value = value }
    override fun reject(code: String, message: String?) = settle { this.code = code; this.message = message }
    /**
     * Keeps only the throwable's message, which is null when the throwable is null.
     */
    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

    /**
     * Synchronized because settled++ is a read followed by a write, and concurrent settles could
     * lose an increment.
     */
    @Synchronized private fun settle(record: () -> Unit) {
        record()
        settled++
    }

    fun await() = apply { Js.waitFor { settled > 0 } }
}

/** Records the arguments of each call. */
class JsCallback : Callback {
    val calls = CopyOnWriteArrayList<List<Any?>>()
    /**
     * Arguments of the latest call; throws NoSuchElementException before any call has been made.
     */
    val args: List<Any?> get() = calls.last()

    override fun invoke(vararg args: Any?) {
        calls.add(args.toList())
    }

    /**
     * Waits for at least count calls, then returns this.
     */
    fun await(count: Int = 1) = apply { Js.waitFor { calls.size >= count } }
}
