/*
 * A React Native package that lists three native modules for the host. The info provider announces
 * their names and flags up front, and getModule builds an instance for a requested name, handing
 * it the given context as it is.
 */
package no.talrimex.faktura;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import no.dorsabex.DorsaBex;
import no.dradaren.DradaRen;
import no.zensalia.ZensaLia;

/**
 * Exposes DorsaBex, DradaRen and ZensaLia, each registered as a TurboModule that is created lazily
 * on first use.
 */
public class AppModulesPackage extends BaseReactPackage {

  @Override
  public NativeModule getModule(String name, @Nullable ReactApplicationContext reactContext) {
    // Any other name returns null so the host can look for the module in other packages.
    switch (name) {
      case DorsaBex.NAME:
        // Each call returns a new module object; this package keeps no instance of its own.
        return new DorsaBex(reactContext);
      case DradaRen.NAME:
        return new DradaRen(reactContext);
      case ZensaLia.NAME:
        return new ZensaLia(reactContext);
      default:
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
        // The keys must equal the names passed to getModule, or lookups by this info would not
        // find the modules.
        Map<String, ReactModuleInfo> map = new HashMap<>();
        // One array drives all entries, so adding a module means adding its NAME here and a
        // matching case in getModule.
        for (String name : new String[] {DorsaBex.NAME, DradaRen.NAME, ZensaLia.NAME}) {
          map.put(
              name,
              new ReactModuleInfo(
                  name,
                  name,
                  false, // canOverrideExistingModule
                  false, // needsEagerInit
                  false, // isCxxModule
                  true // isTurboModule
              ));
        }
        return map;
      }
    };
  }
}
