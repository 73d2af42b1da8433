package com.dormelor.taldenix

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/** The app's activity delegate; the stand-in host has one renderer, so fabricEnabled changes nothing. */
open class AppReactActivityDelegate(activity: ReactActivity, mainComponentName: String, fabricEnabled: Boolean) :
    ReactActivityDelegate(activity, mainComponentName)
