/*
 * Declares the abstract contract of a React Native module registered as DorsaBex: two
 * Promise-based reads and two fire-and-forget writes, implemented by a subclass.
 */
package no.telvevo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class DorsaBexSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DorsaBex";

  public DorsaBexSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  /**
   * Results reach JavaScript only through the Promise, which the implementation must resolve or
   * reject once.
   */
  @ReactMethod
  public abstract void getPreference(String key, Promise promise);

  @ReactMethod
  public abstract void getPreferences(Promise promise);

  /**
   * With no Promise or return value, JavaScript cannot learn whether this call succeeded.
   */
  @ReactMethod
  public abstract void setPreference(String key, String value);

  @ReactMethod
  public abstract void removePreference(String key);
}
