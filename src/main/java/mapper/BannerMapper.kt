package mapper

import com.calsatix.sdk.models.Banner
import org.json.JSONArray
import org.json.JSONObject

/** A Banner as the map that Arguments.makeNativeMap takes: its dataJson as a nested map. */
object BannerMapper {
    fun toMap(banner: Banner): Map<String, Any?> =
        banner.toMap().mapValues { (_, value) -> plain(value) }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
