package com.calsatix.sdk.network

import java.io.UnsupportedEncodingException
import org.json.JSONException
import translations.TranslationsCallback

interface ApiClient {
    fun getTranslations(locale: String, section: String?, tenantId: String, callback: TranslationsCallback)

    fun fetchTenantId()

    fun updateDeviceToken(
        token: String,
        platform: String,
        tenantId: String?,
        callback: (isSuccess: Boolean) -> Unit,
    )

    @Throws(JSONException::class)
    fun trackEvent(eventType: String, properties: Map<String, Any>?)

    fun updateTags(
        tags: Map<String, Any?>,
        callback: (isSuccess: Boolean) -> Unit,
    )

    fun getChannelOptIns(callback: (optIns: Map<String, Boolean>?) -> Unit)

    fun updateChannelOptIns(
        optIns: Map<String, Boolean>,
        callback: (isSuccess: Boolean) -> Unit,
    )

    @Throws(JSONException::class)
    fun updateLocation(
        latitude: Double,
        longitude: Double,
        accuracy: Float? = null,
        callback: () -> Unit,
    )

    @Throws(UnsupportedEncodingException::class)
    fun getAudioMessages(
        messageIds: List<String>,
        callback: (messages: List<Map<String, Any>>) -> Unit,
    )

    @Throws(UnsupportedEncodingException::class)
    fun getInAppPopup(
        priority: String?,
        callback: (popup: Map<String, Any>?) -> Unit,
    )

    fun markInAppPopupViewed(
        popupId: String?,
        callback: (success: Boolean) -> Unit,
    )
    @Throws(JSONException::class)
    fun getBanners(screen: String, locale: String, callback: (List<Map<String, Any>>?, String?) -> Unit)
}
