/*
 * Declares the abstract contract of a React Native module registered as ZensaLia, mixing
 * Promise-based asynchronous methods with blocking synchronous boolean queries. A subclass
 * implements them and pushes state updates to JavaScript through emitOnVpnStateChanged, the one
 * concrete helper here.
 */
package no.telvevo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class ZensaLiaSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ZensaLia";

  public ZensaLiaSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getDeviceIdentifier(Promise promise);

  @ReactMethod
  public abstract void getCarrierId(Promise promise);

  /**
   * Arguments map positionally from the JavaScript call; only rfbEndpoint is marked nullable, and
   * both ReadableArray parameters arrive as bridge arrays the implementation reads itself.
   */
  @ReactMethod
  public abstract void configureWithHostBaseURL(
      String hostBaseURL,
      String clientToken,
      String platformName,
      String version,
      String appName,
      boolean isStage,
      String identifier,
      @Nullable String rfbEndpoint,
      ReadableArray whitelistedWifiNetworks,
      ReadableArray excludedWifiNetworks,
      Promise promise
  );

  /**
   * Blocks the JavaScript thread until the boolean returns, so the check must avoid slow work.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isProfileInstalled();

  @ReactMethod
  public abstract void installProfile(Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isLoggedIn();

  @ReactMethod
  public abstract void loginWithToken(@Nullable String locationCode, Promise promise);

  @ReactMethod
  public abstract void logout(Promise promise);

  @ReactMethod
  public abstract void startWithLocationCode(@Nullable String locationCode, Promise promise);

  @ReactMethod
  public abstract void stop(Promise promise);

  @ReactMethod
  public abstract void getStartVpnTimestamp(Promise promise);

  @ReactMethod
  public abstract void updateNetworkList(ReadableArray includeList, ReadableArray excludeList, Promise promise);

  /**
   * Final, so subclasses cannot change the event name; data goes to the inherited emitter callback
   * as an onVpnStateChanged event, the exact name JavaScript listeners subscribe to.
   */
  protected final void emitOnVpnStateChanged(ReadableMap data) {
    mEventEmitterCallback.invoke("onVpnStateChanged", data);
  }
}
