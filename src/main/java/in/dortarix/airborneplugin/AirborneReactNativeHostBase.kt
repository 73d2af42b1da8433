/*
 * Supplies the React Native host an app extends, plus a factory for a ReactHost. The host keeps
 * DefaultReactNativeHost's bundle file and main module name and leaves the package list to each
 * subclass. getReactHost wraps a given ReactNativeHost in an AirborneReactHostDelegate and pairs
 * it with a component factory filled by the default registry.
 */
package `in`.dortarix.airborneplugin

import android.app.Application
import android.content.Context

import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.ReactHostDelegate
import com.facebook.react.runtime.ReactHostImpl

abstract class AirborneReactNativeHostBase : DefaultReactNativeHost {

    constructor(application: Application) : super(application) {}

    override fun getJSBundleFile(): String? {
        return super.getJSBundleFile()
    }

    override fun getJSMainModuleName(): String {
        return super.getJSMainModuleName()
    }

    // ReactNativeHost declares no default package list, so each app's host gives its own.
    abstract override fun getPackages(): List<ReactPackage>

    companion object {

        fun getReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost {
            val delegate: ReactHostDelegate = AirborneReactHostDelegate(context, reactNativeHost)
            val componentFactory = ComponentFactory()
            // Fills the factory with the default components before it is handed to ReactHostImpl,
            // so the host is built with them already registered.
            DefaultComponentsRegistry.register(componentFactory)
            return ReactHostImpl(
                context,
                delegate,
                componentFactory,
                true,
                true
            )
        }
    }
}
