/*
 * A single-method interface, so a lambda can stand in for it.
 */
package `in`.dortarix.hyperupi

/**
 * Undoes what a bridge call set up (such as a receiver it registered) when UPIBridge is reset.
 */
fun interface ResetCallback {
    fun reset()
}
