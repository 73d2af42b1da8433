/*
 * Keeps plug-ins in a thread-safe map keyed by id.
 */
package plugins

import java.util.concurrent.ConcurrentHashMap

/** The app's plug-ins, one per id. */
object PluginRegistry {
    private val plugins = ConcurrentHashMap<String, ConsumerPlugin>()

    fun register(plugin: ConsumerPlugin) {
        // A second plug-in with the same id replaces the first.
        plugins[plugin.id] = plugin
    }

    fun getPlugins(): List<ConsumerPlugin> = plugins.values.toList()
}
