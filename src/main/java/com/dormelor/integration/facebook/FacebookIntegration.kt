/*
 * Plugs the Facebook SDK into the app's lifecycle plugin contract under the "facebook" id.
 * Initialization runs SdkInitializer on a newly started thread, off the caller's thread. Deep link
 * handling asks the SDK for deferred app link data and passes UTM and gclid query values from its
 * target URI to the callback.
 */
package com.dormelor.integration.facebook

import android.app.Application
import android.content.Context
import com.facebook.applinks.AppLinkData
import com.facebook.reactnative.androidsdk.FBSDKPackage
import integration.LifecyclePlugin
import sdk.SdkInitializer

class FacebookIntegration : LifecyclePlugin {

    override val id = PROVIDER

    override fun initialize(app: Application) {
        Thread { initSdk(app) }.start()
    }

    override fun handleDeepLink(context: Context, callback: (Map<String, String?>?) -> Unit): Boolean {
        // The callback fires later from the SDK's completion handler, so true is returned before
        // any data arrives.
        AppLinkData.fetchDeferredAppLinkData(context) { data -> reportUtmParams(callback, data) }
        return true
    }

    override fun reactPackages(): List<Any> = listOf(FBSDKPackage())

    // --- Private ---

    private fun initSdk(application: Application) {
        SdkInitializer.init(application)
    }

    private fun reportUtmParams(
        callback: (Map<String, String?>?) -> Unit,
        data: AppLinkData?,
    ) {
        // Missing data or a missing target URI reports null once and stops.
        val uri = data?.targetUri ?: run { callback(null); return }
        try {
            // Always the same seven keys; any absent parameter maps to null.
            callback(mapOf(
                "utm_source"          to uri.getQueryParameter("utm_source"),
                "utm_medium"          to uri.getQueryParameter("utm_medium"),
                "utm_campaign"        to uri.getQueryParameter("utm_campaign"),
                "utm_term"            to uri.getQueryParameter("utm_term"),
                "utm_content"         to uri.getQueryParameter("utm_content"),
                "utm_creative_format" to uri.getQueryParameter("utm_creative_format"),
                "gclid"               to uri.getQueryParameter("gclid"),
            ))
        } catch (e: Exception) {
            // If reading the parameters throws, the callback gets null instead.
            callback(null)
        }
    }

    companion object {
        private const val PROVIDER = "facebook"
    }
}
