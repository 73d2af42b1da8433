/*
 * Exposes Airborne's update calls to JS as promise-returning methods. Each method is queued by
 * settle onto the same worker, where it runs the matching Airborne call and then resolves or
 * rejects its promise with that call's result. startBackgroundDownload is the only method that
 * queues a second task, so its promise answers before the download ends.
 */
package `in`.dortarix.airborneplugin

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.Executors

class AirborneTurboModule(reactContext: ReactApplicationContext) : NativeAirborneSpec(reactContext) {
  /**
   * One worker thread: calls run in call order, off the JS thread, and a background download runs
   * before any call made after the one that started it.
   */
  private val executor = Executors.newSingleThreadExecutor()

  override fun startBackgroundDownload(namespace: String, url: String, promise: Promise) = settle(promise) {
    // A failed config fetch rejects the promise, and no download is queued.
    Airborne.fetchReleaseConfig(reactApplicationContext, namespace, url)
    // The download is queued behind the task now running, so it starts only after this promise is
    // settled. If the download fails, the failure is logged and never reaches JS.
    executor.execute {
      try {
        Airborne.downloadUpdate(reactApplicationContext, namespace)
      } catch (e: Exception) {
        Log.e(NAME, "Background download of $namespace failed", e)
      }
    }
    true
  }

  override fun readReleaseConfig(namespace: String, promise: Promise) =
    settle(promise) { Airborne.readReleaseConfig(reactApplicationContext, namespace) }

  override fun checkForUpdate(namespace: String, promise: Promise) =
    settle(promise) { Airborne.checkForUpdate(reactApplicationContext, namespace) }

  override fun downloadUpdate(namespace: String, promise: Promise) =
    settle(promise) { Airborne.downloadUpdate(reactApplicationContext, namespace); true }

  override fun hasPendingBundleUpdate(namespace: String, promise: Promise) =
    settle(promise) { Airborne.hasPendingBundleUpdate(reactApplicationContext, namespace) }

  override fun applyPendingBundleUpdate(namespace: String, promise: Promise) =
    settle(promise) { Airborne.applyPending(reactApplicationContext, namespace) }

  override fun getBundlePath(namespace: String, promise: Promise) =
    settle(promise) { Airborne.getBundlePath(reactApplicationContext, namespace) }

  override fun getFileContent(namespace: String, filePath: String, promise: Promise) =
    settle(promise) { Airborne.getFileContent(reactApplicationContext, namespace, filePath) }

  override fun markBundleSafe(namespace: String, promise: Promise) =
    settle(promise) { Airborne.markBundleSafe(reactApplicationContext, namespace) }

  /** Runs the call on the worker and settles the promise once: its result, or its failure. */
  private fun settle(promise: Promise, call: () -> Any?) {
    executor.execute {
      val result = try {
        call()
      } catch (e: Exception) {
        promise.reject("AIRBORNE_ERROR", e.message, e)
        // Leaving here keeps a rejected promise from also being resolved below.
        return@execute
      }
      promise.resolve(result)
    }
  }
}
