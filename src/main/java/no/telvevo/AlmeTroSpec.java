/*
 * Declares the abstract contract of a React Native module registered as AlmeTro; a concrete
 * subclass supplies the three method bodies that JavaScript calls.
 */
package no.telvevo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AlmeTroSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "AlmeTro";

  public AlmeTroSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  /**
   * options may be null, so implementations must handle a missing map.
   */
  @ReactMethod
  public abstract void trackEvent(String action, @Nullable ReadableMap options);

  @ReactMethod
  public abstract void destroy();

  /**
   * The JavaScript caller blocks until this boolean returns, so implementations must stay quick.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isInitialized();
}
