/*
 * Hosts the React Native screen for the app and connects it to the platform. The activity binds a
 * carrier eUICC provisioning service for as long as it is started, and settles a JavaScript login
 * promise when a redirect intent comes back. A debuggable build started with a "launchArgs" bundle
 * also writes a ready-made session into the "main" preferences once the React context exists. The
 * static instance and loginPromise fields are shared with other code, and onNewIntent is where
 * that promise is settled.
 */
package no.talrimex.faktura;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.service.euicc.ICarrierEuiccProvisioningService;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.google.gson.Gson;

import expo.modules.ReactActivityDelegateWrapper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends ReactActivity {
  public static MainActivity instance;
  public static Promise loginPromise;
  /**
   * Set true when the service connects and false when it disconnects; unbinding in onStop leaves
   * it as it is.
   */
  boolean mProvisioningServiceBound = false;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder boundService) {
      Log.d("MTA", "onServiceConnected");

      // The returned interface is not kept, so binding only marks the connection state.
      ICarrierEuiccProvisioningService.Stub.asInterface(boundService);

      mProvisioningServiceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      Log.d("MTA", "onServiceDisconnected");

      mProvisioningServiceBound = false;
    }
  };

  @Override
  protected String getMainComponentName() {
    // React Native loads the JavaScript component registered under this name, so the two must
    // match.
    return "App";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // The default delegate, with Fabric turned on or off by the new-architecture entry point, is
    // wrapped by Expo's delegate so Expo modules receive the activity's lifecycle calls.
    return new ReactActivityDelegateWrapper(
      this,
      true,
      new DefaultReactActivityDelegate(
        this,
        this.getMainComponentName(),
        DefaultNewArchitectureEntryPoint.getFabricEnabled()));
  }

  /**
   * Resolves the pending login promise with the returned URI, or rejects it when there is none.
   *
   * @param intent Containing data for how to resolve the promise
   */
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // A cancelled or empty redirect has no data URI, which sends the pending promise down the
    // reject branch.
    var data = intent.getData();

    if (loginPromise != null) {
      var promise = loginPromise;
      // The field is cleared before settling so that a later intent cannot settle the same promise
      // a second time; with no promise pending, the intent's data is ignored.
      loginPromise = null;

      if (data != null)
        promise.resolve(data.toString());
      else
        promise.reject("-1", "cancelled");
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Binding in onStart and unbinding in onStop keeps the two calls paired over each visible
    // period; BIND_AUTO_CREATE starts the service if it is not yet running.
    var intent = new Intent(this, CarrierEuiccProvisioningService.class);
    this.bindService(intent, connection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onStop() {
    super.onStop();
    this.unbindService(connection);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null instead of the saved state means no saved view state is restored when the
    // activity is recreated.
    super.onCreate(null);
    // Other code reaches the running activity through this field; it is replaced on each creation.
    MainActivity.instance = this;

    var intent = getIntent();

    if (intent != null) {
      Bundle launchArgs = intent.getBundleExtra("launchArgs");

      // Only a debuggable build takes launch arguments: the activity is exported, so any app
      // could otherwise seed the session and the backend host.
      if (launchArgs != null && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        var reactHost = getReactNativeHost();

        var reactInstanceManager = reactHost.getReactInstanceManager();

        if (reactInstanceManager != null) {
          // The preferences are written only after the React context is initialized, so nothing is
          // stored when there is no instance manager.
          reactInstanceManager.addReactInstanceEventListener(
            new ReactInstanceManager.ReactInstanceEventListener() {
              @Override
              public void onReactContextInitialized(ReactContext reactContext) {
                SharedPreferences sharedPrefs = reactContext.getSharedPreferences("main", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit =  sharedPrefs.edit();

                Gson gson = new Gson();

                Map<String, Object> auth = new HashMap<>();
                Map<String, Object> config = new HashMap<>();
                Map<String, Object> backendConfig = new HashMap<>();
                Map<String, Object> clientConfig = new HashMap<>();
                Map<String, Object> openIdConfig = new HashMap<>();
                Map<String, Object> authScopesInfo = new HashMap<>();

                backendConfig.put("id", "atest");
                backendConfig.put("name", "BRUMM");
                backendConfig.put("apiHost", launchArgs.getString("api_host"));
                backendConfig.put("loginType", "telenorIdPlusTest"); // Using the test idp login

                clientConfig.put("clientId", launchArgs.getString("client_id"));
                clientConfig.put("loginRedirect", "examplecarrier://login");
                clientConfig.put("logoutRedirect", "examplecarrier://logout");

                openIdConfig.put("issuer", "https://id-test.provider.example");
                openIdConfig.put("jwks_uri", "https://id-test.provider.example/.well-known/openid-configuration/jwks");
                openIdConfig.put("authorization_endpoint", "https://id-test.provider.example/connect/authorize");
                openIdConfig.put("token_endpoint", "https://id-test.provider.example/connect/token");
                openIdConfig.put("userinfo_endpoint", "https://id-test.provider.example/connect/userinfo");
                openIdConfig.put("end_session_endpoint", "https://id-test.provider.example/connect/endsession");
                openIdConfig.put("check_session_iframe", "https://id-test.provider.example/connect/checksession");
                openIdConfig.put("revocation_endpoint", "https://id-test.provider.example/connect/revocation");
                openIdConfig.put("introspection_endpoint", "https://id-test.provider.example/connect/introspect");
                openIdConfig.put("device_authorization_endpoint", "https://id-test.provider.example/connect/deviceauthorization");
                openIdConfig.put("self_service", "https://id-test.provider.example/api/meta/v1/self-service");
                openIdConfig.put("custom_logout_endpoint", "https://id-test.provider.example/v1/logout");

                // A missing key in the bundle makes getString return null, so each value copied
                // from launchArgs can be null.
                config.put("pkceVerifier", launchArgs.getString("pkce"));
                config.put("stateValue", "e2e");
                config.put("backendConfig", backendConfig);
                config.put("clientConfig", clientConfig);
                config.put("openIdConfig", openIdConfig);

                auth.put("idToken", launchArgs.getString("id_token"));
                auth.put("accessToken", launchArgs.getString("access_token"));
                auth.put("refreshToken", launchArgs.getString("refresh_token"));
                // Date.getTime is in milliseconds, so expiresIn is added as milliseconds; for
                // example, 3600000 puts the expiry one hour from now, and a missing key gives 0,
                // so the token expires at once.
                auth.put("expiryTime", new Date().getTime() + launchArgs.getInt("expiresIn"));
                auth.put("config", config);

                authScopesInfo.put("timestamp", "2030-01-01T00:00:00.000Z");
                authScopesInfo.put("appVersion", "0.0.1");
                authScopesInfo.put("scopes", launchArgs.getString("scope"));

                // Each map is stored as a JSON string, and the nested maps become nested JSON
                // objects.
                edit.putString("auth", gson.toJson(auth));
                edit.putString("authScopesInfo", gson.toJson(authScopesInfo));
                // The value is stored as a JSON string literal, quotes included, and names the
                // same id that backendConfig uses.
                edit.putString("_selectedBackend", "\"atest\"");
                // apply writes asynchronously, so reads made straight after this call may still
                // see the old values.
                edit.apply();
              }
            }
          );
        }
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Configuration changes are forwarded to the React instance, together with its current
    // context, only when an instance manager exists.
    var reactInstanceManager = getReactNativeHost().getReactInstanceManager();

    if (reactInstanceManager != null)
      reactInstanceManager.onConfigurationChanged(reactInstanceManager.getCurrentReactContext(), newConfig);
  }
}
