/*
 * Sets up the app process with a ReactNativeHost and a lazily built ReactHost over it. The host's
 * packages are AppPackage, AirbornePackage and whatever the registered LifecyclePlugins supply.
 * onCreate initializes TrustedTime and telemetry, registers one integration plug-in, and then
 * initializes every LifecyclePlugin with the application.
 */
package com.dormelor.taldenix

import android.app.Application
import com.dormelor.integration.facebook.FacebookIntegration
import com.dormelor.taldenix.reactNativeBridge.TrustedTimeModule
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import integration.LifecyclePlugin
import `in`.dortarix.airborneplugin.AirbornePackage
import `in`.dortarix.airborneplugin.AirborneReactNativeHost
import `in`.dortarix.airborneplugin.AirborneReactNativeHostBase
import plugins.PluginRegistry
import telemetry.AppTelemetry

/** The app's start: the React host with every package, TrustedTime, telemetry and the plug-ins. */
class MainApplication : Application(), ReactApplication {
    private val nativeHost: ReactNativeHost = object : AirborneReactNativeHost(this@MainApplication) {
        // Plug-ins are queried only when React asks for packages, and filterIsInstance drops any
        // supplied object that isn't a ReactPackage.
        override fun getPackages(): List<ReactPackage> =
            listOf(AppPackage(), AirbornePackage()) + lifecyclePlugins().flatMap { it.reactPackages() }.filterIsInstance<ReactPackage>()
    }

    // Built once: each getReactHost call builds a new host.
    private val host: ReactHost by lazy { AirborneReactNativeHostBase.getReactHost(this, nativeHost) }

    override fun getReactNativeHost(): ReactNativeHost = nativeHost

    override fun getReactHost(): ReactHost = host

    override fun onCreate() {
        super.onCreate()
        TrustedTimeModule.initTrustedTime(this)
        AppTelemetry.getInstance().attach(this)
        // Registered before the loop below, so it also receives initialize if it is a
        // LifecyclePlugin.
        PluginRegistry.register(FacebookIntegration())
        lifecyclePlugins().forEach { it.initialize(this) }
    }

    private fun lifecyclePlugins() = PluginRegistry.getPlugins().filterIsInstance<LifecyclePlugin>()
}
