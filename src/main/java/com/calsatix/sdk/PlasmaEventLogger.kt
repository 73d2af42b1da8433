/*
 * A single-method sink that every logged event passes through.
 */
package com.calsatix.sdk

/** Receives the SDK's own events and those logged through logEvent (set in PlasmaConfig). */
interface PlasmaEventLogger {
    fun addEvent(category: String, action: String, params: Map<String, Any?>)
}
