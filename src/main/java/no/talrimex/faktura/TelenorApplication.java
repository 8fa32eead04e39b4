/*
 * Sets up process-wide state when the app process starts and serves it to the rest of the app
 * through static accessors. onCreate stores the instance and derives dev mode from the debuggable
 * flag. It then picks the build configuration and sets package-dependent constants. Next it brings
 * up cookies, preferences, the database, logging, image loading and the started helpers, in a
 * fixed order. One of four prebuilt Config objects is current, and the static getters read their
 * flags from it at call time, while the nested React Native host supplies the packages and engine
 * settings the JS app runs with.
 */
package no.talrimex.faktura;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Arrays;
import java.util.List;

import no.almetro.AlmeTroPackage;
import no.almetro.TealiumHelper;

import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.NorSentioManager;
import no.talrimex.faktura.bl.backend.BackendSelectionManager;
import no.talrimex.faktura.database.TelenorDBAdapter;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.util.TelenorPreference;
import no.talrimex.faktura.util.logging.ErrorReporingProvider;
import no.talrimex.faktura.util.logging.IErrorReporter;

public class TelenorApplication extends Application implements ReactApplication {

    /**
     * The React Native host of the JS app: its packages hold the native modules. Nothing native is
     * loaded until the first activity asks the host for its instance manager.
     */
    private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // The core React Native package comes first, followed by the two app packages that
            // expose the app's native modules to JS.
            return Arrays.asList(new MainReactPackage(), new AlmeTroPackage(), new AppModulesPackage());
        }

        @Override
        public boolean getUseDeveloperSupport() {
            // Mirrors the static flag from onCreate, so developer tools follow the debuggable flag
            // and the RC override applied there.
            return isDevMode();
        }

        @Override
        protected String getJSMainModuleName() {
            // Name of the entry module that the JS bundle is resolved from.
            return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
            // Both the new architecture and the Hermes engine are switched on unconditionally, in
            // every build configuration.
            return true;
        }

        @Override
        protected Boolean isHermesEnabled() {
            return true;
        }
    };

    /**
     * Final, so this policy cannot be switched at runtime, unlike sSecurityCheckFrequency below.
     */
    public final static EligibleCheck sEligibleCheck = EligibleCheck.DEPENDS_ON_USER;

    /**
     * Set in onCreate from the debuggable flag; always false for the RC configuration.
     */
    private static Boolean isDevMode;

    /**
     * True when running as the djuice package.
     */
    private static boolean isDjuice;

    public static final boolean DEV_MANUAL_CHANGE_SUBSCRIPTION_ENABLED = true;

    /**
     * Context to use throughout the application.
     */
    public static Application telenorApplicationInstance;

    public enum EligibleCheck {
        ALWAYS_ALLOW, NEVER_ALLOW, DEPENDS_ON_USER
    }
    
    /**
     * Public and not final, so other code may change it at runtime; it starts at the production
     * level.
     */
    public static SecurityCheckFrequency sSecurityCheckFrequency = SecurityCheckFrequency.PRODUCTION;
    
    public enum SecurityCheckFrequency { 
        DEVELOPER, TESTING, PRODUCTION
    }

    /**
     * Both this flag and sHideThrottledState start true and are public, mutable statics.
     */
    public static Boolean sHideUsageBadges = true;
    
    public static Boolean sHideThrottledState = true;

    /**
     * One shared holder: getKeys hands out this same object, so values written by one caller are
     * seen by all; both fields start null.
     */
    private static KeyHolder keys = new KeyHolder();

    public static class KeyHolder {
        public String clientId;
        public String secretKey;
    }

    /**
     * Build configurations; CONFIG_CURRENT is the one in use.
     */
    private static Config CONFIG_DEV = new Config();
    private static Config CONFIG_TEST = new Config();
    private static Config CONFIG_RC = new Config();
    private static Config CONFIG_PRODUCTION = new Config();
    /**
     * Only reassigned in onCreate, where a non-debuggable build forces production; every config
     * getter below reads through this reference.
     */
    private static Config CONFIG_CURRENT = CONFIG_PRODUCTION;

    private static class Config {
        public static final String LICENSE_KEY = "LICENSE_KEY_PLACEHOLDER";
        public static final String LICENSE_KEY_DEVELOPER = "LICENSE_KEY_DEVELOPER_PLACEHOLDER";

        private static final String IMSI_TEST_PRIMARY = "242010000000001";
        private static final String IMSI_TEST_SECONDARY = "242010000000002";

        private boolean isGPSToggleEnabled = false;
        private boolean isLocalOmnitureTracking = false;
        private boolean prefillLogin = false;
        private boolean showBackendSelector = false;
        private boolean showTipsOnlyForNorvegian = true;
        private boolean astOrderedTrackingEnabled = true;
        private boolean sendCrashlogsToProduction = true;

        /**
         * Set useFakeIMSI to 'true' to use the fakeIMSI
         */
        private boolean useFakeIMSI = false;
        /**
         * Empty in every configuration except the dev one, which gives it the primary test value.
         */
        private String fakeIMSI = "";

        /**
         * Only CONFIG_DEV switches this to LICENSE_KEY_DEVELOPER; the other three keep the
         * default.
         */
        private String licenseKey = LICENSE_KEY;
    }

    static {
        // Every field of every configuration is set explicitly in this block, so the defaults in
        // Config never decide a value. The dev set turns on the GPS toggle, local tracking, login
        // prefill and the backend selector, and it keeps crash logs away from production.
        CONFIG_DEV.isGPSToggleEnabled = true;
        CONFIG_DEV.isLocalOmnitureTracking = true;
        CONFIG_DEV.prefillLogin = true;
        CONFIG_DEV.showBackendSelector = true;
        CONFIG_DEV.showTipsOnlyForNorvegian = false;
        CONFIG_DEV.astOrderedTrackingEnabled = true;
        CONFIG_DEV.sendCrashlogsToProduction = false;
        CONFIG_DEV.useFakeIMSI = false;
        CONFIG_DEV.fakeIMSI = Config.IMSI_TEST_PRIMARY;
        CONFIG_DEV.licenseKey = Config.LICENSE_KEY_DEVELOPER;

        // The test set differs from RC only in showing the backend selector.
        CONFIG_TEST.isGPSToggleEnabled = false;
        CONFIG_TEST.isLocalOmnitureTracking = false;
        CONFIG_TEST.prefillLogin = false;
        CONFIG_TEST.showBackendSelector = true;
        CONFIG_TEST.showTipsOnlyForNorvegian = true;
        CONFIG_TEST.astOrderedTrackingEnabled = true;
        CONFIG_TEST.sendCrashlogsToProduction = false;
        CONFIG_TEST.useFakeIMSI = false;
        CONFIG_TEST.fakeIMSI = "";
        CONFIG_TEST.licenseKey = Config.LICENSE_KEY;

        CONFIG_RC.isGPSToggleEnabled = false;
        CONFIG_RC.isLocalOmnitureTracking = false;
        CONFIG_RC.prefillLogin = false;
        CONFIG_RC.showBackendSelector = false;
        CONFIG_RC.showTipsOnlyForNorvegian = true;
        CONFIG_RC.astOrderedTrackingEnabled = true;
        CONFIG_RC.sendCrashlogsToProduction = false;
        CONFIG_RC.useFakeIMSI = false;
        CONFIG_RC.fakeIMSI = "";
        CONFIG_RC.licenseKey = Config.LICENSE_KEY;

        // Production differs from RC only in sending crash logs to production.
        CONFIG_PRODUCTION.isGPSToggleEnabled = false;
        CONFIG_PRODUCTION.isLocalOmnitureTracking = false;
        CONFIG_PRODUCTION.prefillLogin = false;
        CONFIG_PRODUCTION.showBackendSelector = false;
        CONFIG_PRODUCTION.showTipsOnlyForNorvegian = true;
        CONFIG_PRODUCTION.astOrderedTrackingEnabled = true;
        CONFIG_PRODUCTION.sendCrashlogsToProduction = true;
        CONFIG_PRODUCTION.useFakeIMSI = false;
        CONFIG_PRODUCTION.fakeIMSI = "";
        CONFIG_PRODUCTION.licenseKey = Config.LICENSE_KEY;
    }



    /**
     * Return the license key for the application.
     */
    public static String getLicenseKey() {
        return CONFIG_CURRENT.licenseKey;
    }

    /**
     * Return whether or not to send the Crashlogs to production.
     */
    public static Boolean getSendCrashlogsToProduction () {
        return CONFIG_CURRENT.sendCrashlogsToProduction;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else so that getContext, and the preference connectors built on
        // it, work for every step below.
        telenorApplicationInstance = this;
        // The debuggable flag comes from the installed application info, not from CONFIG_CURRENT.
        boolean isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // A debuggable build sets dev mode only while it is still null, so a value already in
        // place is kept; a non-debuggable build always resets it to false. Example: the first
        // start of a debuggable build turns null into true.
        if(isDevMode == null || !isDebug) {
            isDevMode = isDebug;
        }

        // A release build can never run a non-production configuration, whatever CONFIG_CURRENT
        // held before.
        if(!isDebug) {
            CONFIG_CURRENT = CONFIG_PRODUCTION;
        }
        // Config defines no equals, so this is an identity check that fires only when
        // CONFIG_CURRENT is the CONFIG_RC object itself.
        if(CONFIG_CURRENT.equals(CONFIG_RC)) {
            isDevMode = false;
        }

        // Must be set before initConstants, which branches on it.
        isDjuice = getPackageName().equals("no.djuice.faktura");

        // Fills the static database name, database path and cache directory fields before any
        // database or network step below runs.
        initConstants();
        initCookieHandling();
        // The return value is unused; the call creates the private app_telenor directory in the
        // app's data area if it is missing.
        getDir("telenor", MODE_PRIVATE);
        BackendSelectionManager.getInstance().init();
        TelenorPreference.init(this);
        // On first start the bundled database is copied in; an IOException from the copy is only
        // printed, and startup carries on.
        if (!AppUtil.databseExist()) {
            try {
                TelenorDBAdapter.init(this);
                TelenorDBAdapter csdbInstance = TelenorDBAdapter.getInstance();
                // Copies the bundled database
                csdbInstance.copyDataBase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The database already exists, so only the adapter is set up and nothing is copied
            // over it.
            TelenorDBAdapter.init(this);
        }
        registerLoggingProvider();
        // Sets true to get all subscriptions from the server.
        PreferencesConnector.getInstance().setReloadSubscriptionListFromServer(true);
        initImageLoader();
        TealiumHelper.initialize();
        // These start last, once preferences, the database and the error reporter are in place.
        NorSentioManager.getInstance().start();
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onTerminate() {
        // Releases the manager started in onCreate; Android calls onTerminate only in emulated
        // processes, so this is not a dependable shutdown hook.
        NorSentioManager.getInstance().clear();
        super.onTerminate();
    }

    public static boolean isASTOrderedTrackingEnabled() {
        return CONFIG_CURRENT.astOrderedTrackingEnabled;
    }

    private void initImageLoader() {
        // Images decoded for memory or disk are capped at 480x800, with one size kept per image.
        // The memory cache holds 2 * 1024 * 1024 = 2,097,152 bytes, and the disk cache holds 50 *
        // 1024 * 1024 = 52,428,800 bytes in at most 100 files.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    private void initConstants() {
        // The two branches differ only in the broadcast action strings, the display name and the
        // database file name; DB_PATH is that file's directory with a trailing slash.
        if (isDjuice) {
            TelenorConstants.BROADCAST_RECEIVER_ACTION = "no.djuice.faktura.intent.action.BROADCAST_RECEIVER_ACTION";
            TelenorConstants.BROADCAST_RECEIVER_DATACUTOFF_ACTION = "no.djuice.faktura.intent.action.BROADCAST_RECEIVER_DATA_CUTOFF_ACTION";
            TelenorConstants.MITT_TELENOR_TYPE = "Mitt Djuice";
            TelenorDBAdapter.DATABASE_NAME = "no.djuice.faktura.db";
            TelenorDBAdapter.DATABASE_NAME_ASSETS = "no.djuice.faktura.db";
            TelenorDBAdapter.DB_PATH = getDatabasePath(TelenorDBAdapter.DATABASE_NAME).getParent() + "/";
        } else {
            TelenorConstants.BROADCAST_RECEIVER_ACTION = "com.telenor.intent.action.BROADCAST_RECEIVER_ACTION";
            TelenorConstants.BROADCAST_RECEIVER_DATACUTOFF_ACTION = "com.telenor.intent.action.BROADCAST_RECEIVER_DATA_CUTOFF_ACTION";
            TelenorConstants.MITT_TELENOR_TYPE = "Mitt Telenor";
            TelenorDBAdapter.DATABASE_NAME = "com.telenor.db";
            TelenorDBAdapter.DATABASE_NAME_ASSETS = "com.telenor.db";
            TelenorDBAdapter.DB_PATH = getDatabasePath(TelenorDBAdapter.DATABASE_NAME).getParent() + "/";
        }
        // Both cache paths sit under the app cache directory, whichever package is running.
        TelenorConstants.CACHE_DIR = getCacheDir() + "/app_telenor/";
        TelenorConstants.CACHE_DIR_OLD = getCacheDir() + "/app_telenor_old/";
    }

    private void initCookieHandling() {
        // Installed as the process-wide default, so java.net HTTP connections share one in-memory
        // cookie store and accept cookies from any host.
        CookieManager manager = new CookieManager();
        manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(manager);
    }

    private void registerLoggingProvider() {
        // Read again here rather than taken from isDevMode, so verbose and debug logging follow
        // the debuggable flag even under the RC override.
        final boolean isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        ErrorReporingProvider.registerReporter(new IErrorReporter() {

            @Override
            public void reportException(Throwable throwable) {

            }

            @Override
            public boolean isLogVEnabled() {
                return isDebug;
            }

            @Override
            public boolean isLogDEnabled() {
                return isDebug;
            }

            @Override
            public String getLogTag() {
                // The log tag is the app_name string resource.
                return getString(R.string.app_name);
            }
        });
    }

    /**
     * @return App context mapped to the base context;
     */
    public static Context getContext() {
        // Valid only after onCreate has assigned the instance; before that the static is null.
        return telenorApplicationInstance.getBaseContext();
    }

    /**
     * @return App context to be used throughout the application.
     */
    public static Context getTelenorApplicationContext() {
        // Goes through the base context and returns the application-level context it belongs to.
        return getContext().getApplicationContext();
    }

    /**
     * @return If dev mode be active.
     */
    public static boolean isDevMode() {
        return isDevMode;
    }


    /**
     * @return If fake IMSI should be used.
     */
    public static boolean useFakeIMSI() {
        return CONFIG_CURRENT.useFakeIMSI;
    }

    public static String getFakeIMSI() {
        return CONFIG_CURRENT.fakeIMSI;
    }

    /**
     * @return Pre fill Login.
     */
    public static boolean prefillLogin() {
        return CONFIG_CURRENT.prefillLogin;
    }

    /**
     * @return Show Backend selector.
     */
    public static boolean showBackendSelector() {
        return CONFIG_CURRENT.showBackendSelector;
    }
    
    public static boolean showTipsOnlyForNorvegian() {
        return CONFIG_CURRENT.showTipsOnlyForNorvegian;
    }

    /**
     * @return Show Gps toggle.
     */
    public static boolean isGPSToggleEnbled() {
        return CONFIG_CURRENT.isGPSToggleEnabled;
    }

    /**
     * @return If application is used by djuice
     */
    public static boolean isDjuice() {
        return isDjuice;
    }

    public static boolean isLocalOmnitureTracking() {
        return CONFIG_CURRENT.isLocalOmnitureTracking;
    }

    public static Resources getAppResources() {
        return telenorApplicationInstance.getResources();
    }

    public static KeyHolder getKeys() {
        return keys;
    }

    public static boolean isLocalDevelopment() {
        // A reference comparison, as Config does not override equals.
        return CONFIG_DEV.equals(CONFIG_CURRENT);
    }
}
