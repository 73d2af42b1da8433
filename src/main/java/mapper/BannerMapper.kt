/*
 * Turns a Banner, and any org.json values inside it, into plain Kotlin maps and lists, recursing
 * through nested objects and arrays.
 */
package mapper

import com.calsatix.sdk.models.Banner
import org.json.JSONArray
import org.json.JSONObject

/** A Banner as the map that Arguments.makeNativeMap takes: its dataJson as a nested map. */
object BannerMapper {
    fun toMap(banner: Banner): Map<String, Any?> =
        banner.toMap().mapValues { (_, value) -> jsonToPlain(value) }
}

/** JSON objects and arrays as plain maps and lists (JSON null as null), for the bridge's maps. */
fun jsonToPlain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { jsonToPlain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { jsonToPlain(value.get(it)) }
    // For example, {"k":[1,"v",null]} becomes a map from k to the list 1, "v", null.
    JSONObject.NULL -> null
    else -> value
}
