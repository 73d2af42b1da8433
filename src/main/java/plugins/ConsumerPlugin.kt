/*
 * Defines the plug-in contract: every plug-in has an id, and a launch is turned into UTM
 * parameters that are saved for JS.
 */
package plugins

import android.content.Context
import android.content.Intent
import `in`.dortarix.hypersdk.data.KeyValueStore
import org.json.JSONObject

/** An app plug-in that sees the activity's launches. */
interface ConsumerPlugin {
    val id: String

    /** Reports the launch's UTM parameters through callback (null when there are none); true when it will. */
    fun handleDeepLink(context: Context, callback: (Map<String, String?>?) -> Unit): Boolean

    /** A launch goes to handleDeepLink; the UTM map it reports is stored as JSON for JS. */
    fun onIntent(context: Context, intent: Intent?) {
        // The intent isn't passed on. A null report writes nothing, leaving any earlier stored
        // value as it was.
        handleDeepLink(context) { utm ->
            if (utm != null) KeyValueStore.write(context, "godel", "UTM_PARAMS", JSONObject(utm).toString())
        }
    }
}
