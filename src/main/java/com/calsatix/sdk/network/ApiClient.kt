/*
 * Declares the SDK's server operations as callback methods rather than return values, so an
 * implementation can finish them asynchronously. Fetches report through a Kotlin Result, while
 * writes hand an Int to onResult or, for location, call onSuccess with no argument; trackEvent and
 * fetchTenantId report nothing back.
 */
package com.calsatix.sdk.network

import com.calsatix.sdk.models.AudioMessage
import com.calsatix.sdk.models.Banner
import com.calsatix.sdk.models.InAppPopup

interface ApiClient {
    /**
     * Unlike the other fetches, the callback receives two extra nullable strings next to the
     * Result, one for each of the two nullable inputs.
     */
    fun getTranslations(language: String, eTag: String?, lastModified: String?, callback: (Result<Map<String, String>>, String?, String?) -> Unit)

    fun fetchTenantId()

    fun updateDeviceToken(
        token: String,
        os: String,
        packageName: String,
        onResult: (Int) -> Unit,
    )

    fun trackEvent(event: String, properties: Map<String, Any?>?)

    fun updateTags(
        tags: Map<String, Any?>?,
        onResult: (Int) -> Unit,
    )

    fun getChannelOptIns(callback: (Result<Map<String, Boolean>>) -> Unit)

    fun updateChannelOptIns(
        optIns: Map<String, Boolean>,
        onResult: (Int) -> Unit,
    )

    fun updateLocation(
        lat: Double,
        lon: Double,
        accuracyM: Float?,
        onSuccess: () -> Unit,
    )

    fun getAudioMessages(
        triggers: List<String>,
        callback: (Result<Map<String, List<AudioMessage>>>) -> Unit,
    )

    fun getInAppPopup(
        screen: String,
        callback: (Result<InAppPopup?>) -> Unit,
    )

    fun markInAppPopupViewed(
        popupId: String,
        callback: (Result<Unit>) -> Unit,
    )
    /**
     * Takes a single eTag and hands back one extra nullable string with the Result, as
     * getTranslations does with its two.
     */
    fun getBanners(screen: String, eTag: String?, callback: (Result<List<Banner>>, String?) -> Unit)
}
