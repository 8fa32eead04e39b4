/*
 * Gives JavaScript device helpers: opening login and other URLs in a browser, reading the device
 * language, and checking for and starting eSIM installation. Browser launches go through the
 * static MainActivity.instance, and login parks its promise in the static
 * MainActivity.loginPromise, so both rely on state held outside this module. eSIM install writes
 * the activation code into the "main" preferences file, which DorsaBex also reads.
 */
package no.dradaren;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.euicc.EuiccManager;

import androidx.browser.customtabs.CustomTabsIntent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;
import java.util.Locale;

import no.telvevo.DradaRenSpec;
import no.talrimex.faktura.MainActivity;

public class DradaRen extends DradaRenSpec {
    public static final String NAME = "DradaRen";
    private static final String CHROME_PACKAGE = "com.android.chrome";
    private static final String SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService";
    private final SharedPreferences prefs;

    public DradaRen(ReactApplicationContext reactContext) {
        super(reactContext);
        prefs = reactContext.getSharedPreferences("main", Context.MODE_PRIVATE);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Asks the package manager whether the CHROME_PACKAGE app offers a Custom Tabs service; an
     * empty list means it does not, and login falls back to a plain view intent.
     */
    private boolean isChromeCustomTabsSupported() {
        Intent serviceIntent = new Intent(SERVICE_ACTION);
        serviceIntent.setPackage(CHROME_PACKAGE);
        PackageManager pm = getReactApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(serviceIntent, 0);
        return !resolveInfos.isEmpty();
    }

    @Override
    public void loginWithUrl(String url, String redirectUrl, Promise promise) {
        try {
            // The promise is stored before any launch and is not resolved here on success, so it
            // stays pending in MainActivity.loginPromise. Every failure path below both rejects it
            // and clears the static field, so no stale promise is left behind.
            MainActivity.loginPromise = promise;
            if (isChromeCustomTabsSupported()) {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                if (MainActivity.instance != null) {
                    customTabsIntent.launchUrl(MainActivity.instance, Uri.parse(url));
                } else {
                    promise.reject("UtilModule", "MainActivity instance not available");
                    MainActivity.loginPromise = null;
                }
            } else {
                // Fallback: an ACTION_VIEW intent lets any installed browser handle the URL. When
                // none can, startActivity throws ActivityNotFoundException, which maps to code
                // "-2".
                try {
                    if (MainActivity.instance != null) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        MainActivity.instance.startActivity(browserIntent);
                    } else {
                        promise.reject("UtilModule", "MainActivity instance not available");
                        MainActivity.loginPromise = null;
                    }
                } catch (android.content.ActivityNotFoundException e) {
                    MainActivity.loginPromise = null;
                    promise.reject("-2", "No supported browser");
                }
            }
        } catch (Exception e) {
            MainActivity.loginPromise = null;
            promise.reject("UtilModule", "Failed to open login URL", e);
        }
    }

    @Override
    public void openUrlSharingSystemBrowserContext(String urlStr, Promise promise) {
        try {
            // Unlike loginWithUrl, this launches Custom Tabs without first checking for the
            // service. It resolves true as soon as the launch call returns, not when the page
            // loads.
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            if (MainActivity.instance != null) {
                customTabsIntent.launchUrl(MainActivity.instance, Uri.parse(urlStr));
                promise.resolve(true);
            } else {
                promise.reject("UtilModule", "MainActivity instance not available");
            }
        } catch (android.content.ActivityNotFoundException e) {
            promise.reject("-2", "No supported browser");
        } catch (Exception e) {
            promise.reject("UtilModule", "Failed to open URL", e);
        }
    }

    @Override
    public void getLanguage(Promise promise) {
        // Only the language code of the default locale is returned, for example "en" for an en_US
        // locale, with no country part.
        String device_lang = Locale.getDefault().getLanguage();
        promise.resolve(device_lang);
    }

    @Override
    public void getSupportsEsim(Promise promise) {
        // EuiccManager is queried only on Android 11 (Build.VERSION_CODES.R) and later. Older
        // devices, or a missing or disabled eUICC, resolve false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            EuiccManager euiccManager = (EuiccManager) getReactApplicationContext().getSystemService(Context.EUICC_SERVICE);
            if (euiccManager != null && euiccManager.isEnabled()) {
                promise.resolve(true);
                return;
            }
        }
        promise.resolve(false);
    }

    @Override
    public void installEsim(String installUrl, String iccidSuffix, Promise promise) {
        try {
            // Outcomes: it resolves 2 once the system activation screen starts. It rejects with
            // "-5" when there is no current activity, "-3" when the eUICC is missing or disabled,
            // "-4" below Android 11, and "UtilModule" for any thrown error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 대기 중인 eSIM 활성화 코드 저장
                prefs.edit().putString("pending_esim_activation_code", installUrl).apply();
                // The activation code is written before this hardware check, so it stays in
                // preferences even when the install is later rejected.
                EuiccManager euiccManager = (EuiccManager) getReactApplicationContext().getSystemService(Context.EUICC_SERVICE);
                if (euiccManager != null && euiccManager.isEnabled()) {
                    Intent installIntent = new Intent(EuiccManager.ACTION_START_EUICC_ACTIVATION);
                    installIntent.putExtra(EuiccManager.EXTRA_USE_QR_SCANNER, false);
                    Activity activity = getCurrentActivity();
                    if (activity != null) {
                        // The activity is started with request code 0, and the promise resolves
                        // right after the launch rather than with the activation result.
                        activity.startActivityForResult(installIntent, 0);
                        promise.resolve(2);
                    } else {
                        promise.reject("-5", "Failed to install eSIM");
                    }
                } else {
                    promise.reject("-3", "hardware not supported");
                }
            } else {
                promise.reject("-4", "os too old");
            }
        } catch (Exception e) {
            promise.reject("UtilModule", "Failed to install eSIM", e);
        }
    }
}
