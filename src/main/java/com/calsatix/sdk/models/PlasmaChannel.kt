package com.calsatix.sdk.models

/**
 * Send channels, each with the name used for it on the wire.
 */
enum class PlasmaChannel(val wireName: String) {
    PUSH("push"),
    EMAIL("email"),
    SMS("sms"),
    WHATSAPP("whatsapp");

    companion object {
        /** @return channel for a wire name like `"push"` or `"whatsapp"`, or `null` if unknown */
        fun fromWireName(name: String): PlasmaChannel? {
            // Trims and ignores case, so " Push " gives PUSH; an unknown name gives null.
            val normalized = name.trim()
            return entries.firstOrNull { it.wireName.equals(normalized, ignoreCase = true) }
        }
    }
}
