/*
 * Declares the JavaScript-facing contract of the PlasmaBridge native module as a React Native base
 * module that also implements TurboModule. A concrete subclass supplies every abstract method.
 * getName returns NAME, which is the key JavaScript uses to find the module. Asynchronous methods
 * return nothing and answer through their Callback arguments. Two methods are marked
 * blocking-synchronous and hand their String straight back to the JavaScript caller.
 */
package com.callalor;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativePlasmaBridgeSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JavaScript looks the module up by this exact string, so renaming it cuts off every caller.
   */
  public static final String NAME = "PlasmaBridge";

  public NativePlasmaBridgeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void initializePlasma(String baseUrl, String apiKey, String translationApiKey);

  @ReactMethod
  public abstract void getAudioMessages(ReadableArray mediaItemIds, Callback onResponse);

  @ReactMethod
  public abstract void fetchChannelOptIns(Callback onResponse);

  @ReactMethod
  public abstract void logEvent(String category, String eventName, ReadableMap options);

  @ReactMethod
  public abstract void markInAppPopupViewed(String popupId, Callback onResponse);

  @ReactMethod
  public abstract void downloadTranslations(String language, Callback callback);

  /**
   * A React Native Callback can be invoked only once, so the cached result and the fresh response
   * each need their own callback.
   */
  @ReactMethod
  public abstract void getBanners(String screen, Callback onCacheRetrieved, Callback onResponse);

  @ReactMethod
  public abstract void getInAppPopup(String screen, Callback onResponse);

  @ReactMethod
  public abstract void getMediaState(Callback onResponse);

  @ReactMethod
  public abstract void getPollResponses(Callback onResponse);

  /**
   * Blocks the JavaScript thread until the String is returned, so whatever the implementation does
   * here is paid for directly by every caller.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getTranslation(String language, String key, ReadableArray dynamicText,
      ReadableMap formatterConfigMap, String fallback, String fontFamily);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String formatArg(ReadableMap dataMap, ReadableMap formatterConfigMap);

  @ReactMethod
  public abstract void hideInAppPopup();

  @ReactMethod
  public abstract void mediaLike(String mediaItemId);

  @ReactMethod
  public abstract void mediaView(String mediaItemId);

  @ReactMethod
  public abstract void plasmaLogout();

  @ReactMethod
  public abstract void savePollResponse(String pollId, ReadableArray answerIds);

  @ReactMethod
  public abstract void setChannelOptIns(ReadableMap channels);

  @ReactMethod
  public abstract void setDeviceToken(String token);

  /**
   * accuracy is a boxed Double so JavaScript may pass null for it; lat and lng are primitives and
   * must always be given.
   */
  @ReactMethod
  public abstract void setLocation(double lat, double lng, Double accuracy);

  @ReactMethod
  public abstract void setPersonId(String personId);

  @ReactMethod
  public abstract void setTags(ReadableMap tagMap);

  @ReactMethod
  public abstract void showInAppPopup(String screen, ReadableMap options, Callback onResponse);

  @ReactMethod
  public abstract void simulateOverlayPush();
}
