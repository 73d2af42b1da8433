package com.dormelor.taldenix

import com.callalor.PlasmaBridgeModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The app's JS modules, one package. */
class AppPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PlasmaBridgeModule(reactContext))
}
