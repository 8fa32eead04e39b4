/*
 * Registers the AlmeTro module with React Native. getModule builds the module when asked for it by
 * name, and the info provider advertises that same name so the runtime knows it may ask.
 */
package no.almetro;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Exposes only AlmeTro, registered as a TurboModule that is created lazily on first
 * use.
 */
public class AlmeTroPackage extends BaseReactPackage {

  @Override
  public NativeModule getModule(String name, @Nullable ReactApplicationContext reactContext) {
    // Any other name yields null, meaning this package does not supply that module.
    if (name.equals(AlmeTro.NAME)) {
      return new AlmeTro(reactContext);
    } else {
      return null;
    }
  }

  @Override
  @Nonnull
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return new ReactModuleInfoProvider() {
      @Override
      @Nonnull
      public Map<String, ReactModuleInfo> getReactModuleInfos() {
        // A new map is built on every call; its key must equal AlmeTro.NAME for getModule's lookup
        // to match.
        Map<String, ReactModuleInfo> map = new HashMap<>();
        map.put(
            AlmeTro.NAME,
            new ReactModuleInfo(
                AlmeTro.NAME,
                AlmeTro.NAME,
                false, // canOverrideExistingModule
                false, // needsEagerInit
                false, // isCxxModule
                true // isTurboModule
            ));
        return map;
      }
    };
  }
}
