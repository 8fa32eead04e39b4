/*
 * Exposes the app's private "main" SharedPreferences file to JavaScript as string key-value
 * storage. Reads return through promises. Writes and removals return nothing: they use apply(), so
 * they return before the change reaches disk, and they report errors only to the log.
 */
package no.dorsabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Map;

import no.telvevo.DorsaBexSpec;

public class DorsaBex extends DorsaBexSpec {
  private final SharedPreferences prefs;

  public DorsaBex(ReactApplicationContext reactContext) {
    super(reactContext);
    prefs = reactContext.getSharedPreferences("main", Context.MODE_PRIVATE);
  }

  @Override
  public String getName() {
    return "DorsaBex";
  }

  @Override
  public void getPreferences(Promise promise) {
    try {
      // Get all preferences as WritableMap
      WritableMap map = new WritableNativeMap();
      Map<String, ?> allPrefs = prefs.getAll();

      for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
        // Each value is cast to String, so one stored value of another type makes the cast throw;
        // the catch then rejects the promise, and no partial map is returned.
        map.putString(entry.getKey(), (String) entry.getValue());
      }

      promise.resolve(map);
    } catch (Exception e) {
      promise.reject("PreferencesModule", "Failed to get preferences", e);
    }
  }

  @Override
  public void getPreference(String key, Promise promise) {
    // Resolves null when the key is absent, because null is the default passed to getString.
    try {
      // 'key' 로 받는 프리퍼런스 이름의 value 를 promise 로 return 함
      promise.resolve(prefs.getString(key, null));
    } catch (Exception e) {
      promise.reject("PreferencesModule", "Failed to get preference", e);
    }
  }

  @Override
  public void setPreference(String key, String value) {
    try {
      // 'key' 로 받는 프리퍼런스 이름으로, value 를 저장해줌
      prefs.edit().putString(key, value).apply();
    } catch (Exception e) {
      // 로그로 확인
      Log.e("PreferencesModule", "Error setting preference: " + key, e);
    }
  }

  @Override
  public void removePreference(String key) {
    try {
      // Removing a key that does not exist leaves the file unchanged and raises no error.
      prefs.edit().remove(key).apply();
    } catch (Exception e) {
      Log.e("PreferencesModule", "Error removing preference: " + key, e);
    }
  }
}
