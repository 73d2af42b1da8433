/*
 * Settings handed to Plasma.initialize; forceSync defaults off and eventLogger may be null.
 */
package com.calsatix.sdk.config

import com.calsatix.sdk.PlasmaEventLogger

data class PlasmaConfig(
    val apiKey: String,
    val translationApiKey: String,
    val baseUrl: String,
    val forceSync: Boolean = false,
    val eventLogger: PlasmaEventLogger? = null
)
