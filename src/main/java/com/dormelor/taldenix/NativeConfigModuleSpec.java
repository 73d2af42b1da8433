/*
 * Declares the ConfigModule contract for JavaScript: a base module that also implements
 * TurboModule, with one abstract synchronous getConfig, named by NAME.
 */
package com.dormelor.taldenix;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeConfigModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JavaScript looks the module up by this string, so renaming it breaks every caller.
   */
  public static final String NAME = "ConfigModule";

  public NativeConfigModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /** Synchronous: JavaScript gets the returned map (or null) as the call's value. */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getConfig(String key, String defaultValue);
}
