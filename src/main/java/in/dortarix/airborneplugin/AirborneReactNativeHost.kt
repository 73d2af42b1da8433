/*
 * Gives apps a public abstract host to extend, inheriting everything from the base.
 */
package `in`.dortarix.airborneplugin

import android.app.Application

abstract class AirborneReactNativeHost(application: Application) : AirborneReactNativeHostBase(application)
