/*
 * Declares the abstract contract of a React Native module registered as DradaRen; every method is
 * asynchronous and answers JavaScript through a trailing Promise that the subclass settles.
 */
package no.telvevo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class DradaRenSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DradaRen";

  public DradaRenSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void loginWithUrl(String apiEndpointUrl, String token, Promise promise);

  @ReactMethod
  public abstract void openUrlSharingSystemBrowserContext(String url, Promise promise);

  @ReactMethod
  public abstract void getSupportsEsim(Promise promise);

  @ReactMethod
  public abstract void getLanguage(Promise promise);

  /**
   * appVersion is marked nullable, so the implementation must cope without it, while
   * activationCode carries no such mark.
   */
  @ReactMethod
  public abstract void installEsim(String activationCode, @Nullable String appVersion, Promise promise);
}
