package in.dortarix.airborneplugin;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeAirborneSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this, and React Native registers the module under that name, so JavaScript
   * looks it up as "Airborne"; renaming it breaks that lookup.
   */
  public static final String NAME = "Airborne";

  public NativeAirborneSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * The trailing Promise makes each call asynchronous in JavaScript; an implementation must
   * resolve or reject it, or the caller waits forever.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void applyPendingBundleUpdate(String namespace, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void checkForUpdate(String namespace, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void downloadUpdate(String namespace, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getBundlePath(String namespace, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getFileContent(String namespace, String filePath, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void hasPendingBundleUpdate(String namespace, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void markBundleSafe(String namespace, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void readReleaseConfig(String namespace, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void startBackgroundDownload(String namespace, String url, Promise promise);
}
