package com.dormelor.taldenix

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * The app's activity delegate: runs the main component on the app's React host and hands it the
 * activity's lifecycle; fabricEnabled says the app asks for the new renderer.
 */
open class AppReactActivityDelegate(activity: ReactActivity, mainComponentName: String, fabricEnabled: Boolean) :
    ReactActivityDelegate(activity, mainComponentName)
