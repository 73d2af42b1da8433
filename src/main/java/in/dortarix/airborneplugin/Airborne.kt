/*
 * Manages downloaded JS bundles per namespace as folders that are renamed between slots.
 * fetchReleaseConfig or checkForUpdate saves a config, and downloadUpdate fills a temporary
 * download folder that is then renamed to pending. At launch, applyPending moves current to
 * previous and pending to current. startBundle marks the current bundle started when the host
 * loads it and markBundleSafe marks it safe; on the next launch applyPendingBundleUpdate rolls
 * back any started bundle that never got the safe mark. All network calls block the calling
 * thread.
 */
package `in`.dortarix.airborneplugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Over-the-air JS bundles, one store per namespace under the app's files dir: the saved release
 * config and its URL, and the pending, current and previous bundles. Each bundle folder holds its
 * config, its files and the marks "started" (the host loaded it) and "safe" (JS vouched for it).
 */
object Airborne {
    const val BUNDLE_FILE = "index.android.bundle"
    private const val CONFIG = "release_config.json"
    private const val URL = "release_url"
    private const val PENDING = "pending"
    private const val CURRENT = "current"
    private const val PREVIOUS = "previous"
    private const val STARTED = "started"
    private const val SAFE = "safe"
    private val client = OkHttpClient()

    /** The namespace the app launched with; the host delegate loads its bundle. */
    @Volatile var launchNamespace: String? = null

    /**
     * At launch: a current bundle that started and was never marked safe is rolled back to the
     * previous one; then a pending bundle is applied and the activity restarted (true).
     */
    @JvmStatic
    fun applyPendingBundleUpdate(activity: Activity, appId: String): Boolean {
        // Set before any file work, so the delegate loads this namespace's bundle whether or not
        // an update is applied.
        launchNamespace = appId
        val current = slot(activity, appId, CURRENT)
        // previous is moved rather than copied, so after a rollback the previous slot is empty.
        if (File(current, STARTED).exists() && !File(current, SAFE).exists()) {
            current.deleteRecursively()
            slot(activity, appId, PREVIOUS).renameTo(current)
        }
        // The rollback above runs even when nothing is pending. A false result lets the launch
        // continue on the current activity.
        if (!applyPending(activity, appId)) return false
        // Relaunches the same activity class with the original intent so that it loads the newly
        // current bundle.
        activity.startActivity(Intent(activity.intent).setClass(activity, activity.javaClass))
        return true
    }

    /**
     * Example: namespace app1 with name current gives filesDir/airborne/app1/current.
     */
    private fun slot(context: Context, namespace: String, name: String) = File(context.filesDir, "airborne/$namespace/$name")

    /**
     * A blocking OkHttp call. A non-2xx code throws an IOException naming the code and URL, and
     * use closes the response.
     */
    private fun get(url: String): ByteArray = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $url")
        response.body!!.bytes()
    }

    /** Fetches the release config at url and saves it and the url. */
    fun fetchReleaseConfig(context: Context, namespace: String, url: String): JSONObject {
        val config = JSONObject(String(get(url)))
        // The saved URL is what checkForUpdate re-fetches later; mkdirs creates the namespace
        // folder that both files live in.
        slot(context, namespace, URL).apply { parentFile!!.mkdirs() }.writeText(url)
        slot(context, namespace, CONFIG).writeText(config.toString())
        return config
    }

    fun readReleaseConfig(context: Context, namespace: String): String = slot(context, namespace, CONFIG).readText()

    /** Re-fetches the saved config URL; true when its version differs from the current bundle's. */
    fun checkForUpdate(context: Context, namespace: String): Boolean {
        // Throws if no URL has been saved, because readText on the missing file fails before any
        // request is made.
        val config = fetchReleaseConfig(context, namespace, slot(context, namespace, URL).readText())
        val current = File(slot(context, namespace, CURRENT), CONFIG).takeIf { it.exists() }?.readText()
        // No current bundle counts as an update. Versions are compared as plain strings, so any
        // difference, such as 1.9 against 1.10 in either direction, returns true; when both
        // versions are missing, "" equals "" and the result is false.
        return current == null || JSONObject(current).optString("version") != config.optString("version")
    }

    /** Downloads the saved config's files; the finished download becomes the pending bundle. */
    fun downloadUpdate(context: Context, namespace: String) {
        val config = JSONObject(readReleaseConfig(context, namespace))
        val files = config.getJSONObject("files")
        // Starting from an empty folder keeps files left by an earlier, interrupted download out
        // of this one.
        val download = slot(context, namespace, "download").apply { deleteRecursively() }
        for (path in files.keys()) {
            // files maps a relative path to its URL. Each file is written under files/, where
            // getBundlePath and getFileContent look for the same relative paths.
            File(download, "files/$path").apply { parentFile!!.mkdirs() }.writeBytes(get(files.getString(path)))
        }
        File(download, CONFIG).writeText(config.toString())
        // The old pending slot is cleared first so the rename has a free target. A failed download
        // throws earlier, so pending is left untouched.
        slot(context, namespace, PENDING).deleteRecursively()
        if (!download.renameTo(slot(context, namespace, PENDING))) throw IOException("Could not keep the download of $namespace")
    }

    fun hasPendingBundleUpdate(context: Context, namespace: String) = slot(context, namespace, PENDING).exists()

    /** The pending bundle becomes the current one, and the current one the previous. */
    fun applyPending(context: Context, namespace: String): Boolean {
        val pending = slot(context, namespace, PENDING)
        if (!pending.exists()) return false
        // The current bundle replaces the old previous; when there is no current, that rename
        // simply fails.
        val previous = slot(context, namespace, PREVIOUS).apply { deleteRecursively() }
        slot(context, namespace, CURRENT).renameTo(previous)
        // Returns the final rename's result, so false also means pending could not become current.
        return pending.renameTo(slot(context, namespace, CURRENT))
    }

    /**
     * Null until a bundle containing files/index.android.bundle has become current.
     */
    fun getBundlePath(context: Context, namespace: String): String? =
        File(slot(context, namespace, CURRENT), "files/$BUNDLE_FILE").takeIf { it.exists() }?.absolutePath

    /** The current bundle's path for the host to load, marked as started; null when there is none. */
    fun startBundle(context: Context, namespace: String): String? =
        getBundlePath(context, namespace)?.also { File(slot(context, namespace, CURRENT), STARTED).createNewFile() }

    /**
     * Reads a file of the current bundle relative to its files/ folder; throws if that file is
     * absent.
     */
    fun getFileContent(context: Context, namespace: String, filePath: String) =
        File(slot(context, namespace, CURRENT), "files/$filePath").readText()

    /**
     * Returns false when there is no current bundle. Otherwise the safe mark keeps the current
     * bundle from being rolled back at launch.
     */
    fun markBundleSafe(context: Context, namespace: String): Boolean {
        val current = slot(context, namespace, CURRENT)
        if (!current.exists()) return false
        File(current, SAFE).createNewFile()
        return true
    }
}
