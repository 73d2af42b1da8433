/*
 * Supplies React Native's host with the JS bundle to load and the native packages to register,
 * taking both from the wrapped ReactNativeHost except when Airborne has a bundle for the launch
 * namespace.
 */
package `in`.dortarix.airborneplugin

import android.content.Context
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.runtime.ReactHostDelegate

/**
 * Loads Airborne's current bundle for the namespace the app launched with, else the host's JS
 * bundle file, else the bundled asset; the packages are the host's.
 */
class AirborneReactHostDelegate(private val context: Context, private val reactNativeHost: ReactNativeHost) : ReactHostDelegate {

    override fun getJsBundleLoader(): JSBundleLoader {
        // A null launch namespace and a null answer from startBundle both fall through to the
        // host's bundle file.
        val bundle = Airborne.launchNamespace?.let { Airborne.startBundle(context, it) } ?: reactNativeHost.jsBundleFile
        return if (bundle != null) {
            JSBundleLoader.createFileLoader(bundle)
        } else {
            JSBundleLoader.createAssetLoader(context, "assets://${reactNativeHost.jsMainModuleName}.bundle", true)
        }
    }

    override fun getReactPackages(): List<ReactPackage> = reactNativeHost.packages
}
