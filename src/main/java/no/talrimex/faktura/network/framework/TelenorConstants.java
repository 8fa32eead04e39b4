/*
 * Holds app-wide constants: version thresholds, API path fragments, file names, preference keys
 * and Norway country codes. The final fields are compile-time constants, while the non-final
 * String and int fields keep the value shown, or null, until other code assigns them at runtime.
 * Being abstract, the class cannot be created with new.
 */
package no.talrimex.faktura.network.framework;

public abstract class TelenorConstants {

    /**
     * As a compile-time constant it is inlined into every class that reads it, so changing it
     * needs those classes recompiled, and code guarded by it can be dropped by the compiler.
     */
    public static final boolean WORK_OFFLINE = false;
    public static final int APP_VERSION_BARBARELLA = 2000;
    public static final int APP_VERSION_AURORA = 1000;
    public static final int APP_VERSION_DAZZLER = 2009;
    public static final int APP_VERSION_ELEKTRA = 2017;
    public static final int APP_VERSION_FATHOM = 2023;
    /**
     * Shares the value 1000 with APP_VERSION_AURORA, so a numeric comparison cannot tell the two
     * apart.
     */
    public static final int APP_VERSION_4_0_SUPPORT_ONLY = 1000;
    public static final int APP_VERSION_SSO_LOGIN = 12;
    public static final int VERSION_HONEYCOMB = 13;
    /**
     * 19 is the Android API level of KitKat.
     */
    public static final int KITKAT = 19;
    /**
     * Non-final and null until assigned; string concatenation with it before then yields the text
     * "null".
     */
    public static String URL_BASE_CONFIG;
    /**
     * CONFIG_URL, URL_WEB_ERROR and PAYMENT_DEFFERRAL end with a slash while the final suffixes
     * below start with one; keep each style when adding similar fragments.
     */
    public static String CONFIG_URL = "mobile-app-config/v1/mobileApp/MittTelenor/config/";
    public static String URL_BASE;
    public static String URL_GET_CONFIG_VALUE;
    public static String URL_TIPS;
    public static String URL_SSO_CALLBACK;
    public static String URL_WEB_AUTH;
    public static String URL_WEB_ERROR = "sso/error/";
    public static String URL_LOGIN;
    public static String URL_TOKEN;
    public static String URL_USAGE;
    public static String URL_SUBSCRIPTON;
    public static String URL_SUBSCRIPTON_MOBILE;
    public static final String URL_COUNTERS = "/counters";
    public static final String URL_OUTDATED_COUNTERS = "/counters/data/outdated";
    public static final String URL_PREPAID = "/prepaid";
    public static final String URL_UNBILLED = "/unbilled";
    public static String URL_LOGOUT;
    public static String URL_MOBILE_INVOICE;
    public static String URL_MOBILE_PRODUCT;
    public static String URL_MOBILE_PRODUCT_V2;
    public static String URL_MOBILE_PRODUCT_VALIDATOR;
    public static String URL_CHANGE_ID;
    public static String URL_CHANGE_PASSW;
    public static String URL_DEACTIVATE_LICENSE;
    public static String URL_GET_COUNTRY_LIST;
    public static String URL_GET_SUBSCRIPTION;
    public static String URL_GET_LATEST_MSISDN;
    public static String URL_CONTACT;
    public static String URL_CONTACT_DETAIL;
    public static String URL_TELENOR_STORES;
    public static String URL_DATA_ROAMING_CUTOFF_LIMIT;
    public static String URL_APP_SERVICE;
    public static String URL_PRODUCTS_EXCLUDED_FROM_INVENTORY;
    /**
     * 30 * 1000 = 30000; non-final, so other code may change it at runtime.
     */
    public static int TIME_OUT_READ = 30 * 1000;
    public static String URL_SUBSCRIPTON_BARRING;
    public static final String TEMP_DIR_NAME = "telenordir";
    public static final String LOGIN_FILE_NAME = "LoginResponse.txt";
    public static final String RESPONSE_FILE_NAME = "response.txt";

    public static final String URL_ERROR_TIME_STAMP = "ErrorMessagesUpdate";
    // Broadcast Receivers
    public static String BROADCAST_RECEIVER_ACTION;
    public static String BROADCAST_RECEIVER_DATACUTOFF_ACTION;
    // Preferences
    public static final String APPLICATION_PREF = "telenor_prefs";
    public static final String ALERT_PREF = "alert_prefs";
    public static final String KEY_TIME_INTERVAL = "time_interval";
    public static final String DEBUG_STRING = "useStub";
    public static final String DEBUG = "debug";
    public static final String PRODUCT_ID = "ProductID";
    public static final String COUNTRYNAME = "country_name";
    public static final String KEY_LATEST_INVOICE_DETAIL = "latest_invoice_instance";
    public static final String COUNTRYPRICELIST = "country_price_list";
    public static final long DEFAULT_WIDGET_UPDATE_FREQUENCY = 30;
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String LOGGED_OUT_EXC = "logged_out";
    /**
     * ------------- country code start ------------
     **/
    public static final String NORWAY_COUNTRY_CODE = "nob";
    /**
     * Norway's international calling code, without a plus sign.
     */
    public static final String CODE_NORWAY = "47";
    /**
     * Norway's mobile country code.
     */
    public static final String NORWAY_MCC_CODE = "242";
    /**
     * ------------- country code end ------------
     **/
    public static final String PAYMENT_DEFFERRAL = "deferral/";
    public static String MITT_TELENOR_TYPE;
    public static String CACHE_DIR;
    public static String CACHE_DIR_OLD;

}
