// Stand-in for React Native's ReadableMap: a JS object handed to native code (a plain Java map here).
package com.facebook.react.bridge

interface ReadableMap {
    fun getString(name: String): String?

    fun getDouble(name: String): Double

    fun getBoolean(name: String): Boolean

    fun getType(name: String): ReadableType

    fun keySetIterator(): ReadableMapKeySetIterator

    /** A copy whose values may be null, as JS values may be. */
    fun toHashMap(): HashMap<String, Any?>
}
