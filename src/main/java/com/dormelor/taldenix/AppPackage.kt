/*
 * Hands React Native every native module the app exposes to JavaScript, each built with the same
 * ReactApplicationContext. MainApplication adds this package to its host, so a module missing from
 * this list cannot be reached from JavaScript.
 */
package com.dormelor.taldenix

import com.callalor.PlasmaBridgeModule
import com.dormelor.taldenix.reactNativeBridge.AppIconModule
import com.dormelor.taldenix.reactNativeBridge.BlockStoreModule
import com.dormelor.taldenix.reactNativeBridge.ConfigModule
import com.dormelor.taldenix.reactNativeBridge.PdfRasterizerModule
import com.dormelor.taldenix.reactNativeBridge.QuickActionModule
import com.dormelor.taldenix.reactNativeBridge.TrustedTimeModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The app's JS modules, one package. */
class AppPackage : ReactPackage {
    /**
     * The order of the list doesn't affect lookup; JavaScript finds each module by its getName.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        PlasmaBridgeModule(reactContext),
        LocationServiceModule(reactContext),
        AppIconModule(reactContext),
        BlockStoreModule(reactContext),
        ConfigModule(reactContext),
        PdfRasterizerModule(reactContext),
        QuickActionModule(reactContext),
        TrustedTimeModule(reactContext),
    )
}
