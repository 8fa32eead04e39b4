/*
 * Keeps app settings and session data in the app's default SharedPreferences through one lazily
 * created singleton, with a typed getter and setter for each fixed string key. Every write calls
 * commit(), which writes to disk synchronously before returning. Enums are stored by name and
 * parsed back with valueOf, and whole objects such as the current subscription and per-widget
 * configs are stored as Gson JSON, with an empty string standing for null. clearLoginInformation
 * resets the stored token values and clears the current subscription through SubscriptionManager.
 */
package no.talrimex.faktura.bc;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.bl.tracking.doubleclick.DoubleClickTrackService;
import no.talrimex.faktura.bl.tracking.omniture.Action;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.backend.Backend;
import no.talrimex.faktura.data.widget.WidgetConfig;
import no.talrimex.faktura.util.TelenorUtil;
import no.talrimex.faktura.util.logging.Log;

public class PreferencesConnector {

    /**
     * Created on the first getInstance call and reused after that, so TelenorApplication's context
     * must already be available at that first call.
     */
    private static PreferencesConnector mInstance;
    private SharedPreferences mPreferences;

    /**
     * These strings are the keys actually saved on the device, so changing one makes the getter
     * return its default and leaves the old value unread.
     */
    private static final String SUBSCRIPTION_COUNT = "SUBSCRIPTION_COUNT";
    private static final String SUBSCRIPTION_LIST_RELOAD = "SUBSCRIPTION_LIST_RELOAD";
    private static final String IS_SECURITY_FEATURE_SHOWED = "IS_SECURITY_FEATURE_SHOWED";
    private static final String KEY_ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String APPLICATION_VERSION = "APPLICATION_VERSION";
    private static final String KEY_NORSENTIO_OPT_OUT = "NORSENTIO_OPT_OUT";
    private static final String KEY_CURRENT_SUBSCRIPTION = "CURRENT_SUBSCRIPTION";
    private static final String BACKEND_KEY = "BACKEND_KEY";
    private static final String BACKEND_URL_KEY = "BACKEND_URL_KEY";
    private static final String KEY_PUSH_NOTIFICATION_SHOWED = "PUSH_NOTIFICATION_SHOWED";
    private static final String KEY_TERMS_AND_CONDITIONS_SHOWED = "TERMS_AND_CONDITIONS_SHOWED";
    private static final String KEY_LOGIN_INFO_SHOWED = "LOGIN_INFO_SHOWED";
    private static final String KEY_ACCESS_TOKEN_EXPIRATION_TIMESTAMP = "ACCESS_TOKEN_EXPIRATION_TIMESTAMP";
    private static final String DOUBLECLICK_TRACK_STATUS = "DOUBLECLICK_TRACK_STATUS";
    private static final String DOUBLECLICK_ACTIVITY_URL = "DOUBLECLICK_ACTIVITY_URL";
    private static final String OLD_SALESTIP_IDS = "OLD_SALESTIP_IDS";
    private static final String KEY_OMNITURE_SALES_LOCATION = "OMNITURE_SALES_LOCATION";
    private static final String KEY_OMNITURE_SALES_TYPE = "OMNITURE_SALES_TYPE";
    private static final String KEY_DATA_NOTIFICATION_LIMIT = "DATA_NOTIFICAITON_LIMIT";
    /**
     * Used as a prefix with the widget id appended, so widget 12 is stored under
     * "WIDGET_CONFIG12".
     */
    private static final String KEY_WIDGET_CONFIG = "WIDGET_CONFIG";
    private static final String KEY_UNPAID_INVOICE_COUNT = "UNPAID_INVOICE_COUNT";
    private static final String KEY_DAYS_TIL_SUBSCRIPTION_CHANGE = "DAYS_TIL_SUBSCRIPTION_CHANGE";
    private static final String KEY_ASK_PERMISSION_SHOWED ="ASK_PERMISSION_SHOWED";
    private static final String LOCATION_USAGE_ALLOWED = "LOCATION_USAGE_ALLOWED";

    /**
     * Returned by getDataNotificationLimit until a limit has been saved.
     */
    private static final float DATA_NOTIFICATION_LIMIT_DEFAULT_VALUE = 0.9f;
    private static final int DAYS_TIL_SUBSCRIPTION_CHANGE_DEFAULT_VALUE = 7;

    private PreferencesConnector() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(TelenorApplication.getContext());
    }

    /**
     * Synchronized on the class, so two threads calling this at the same time cannot each build
     * their own instance.
     */
    public synchronized static PreferencesConnector getInstance() {
        if (mInstance == null) {
            mInstance = new PreferencesConnector();
        }

        return mInstance;
    }

    public synchronized void clearAllPreferences() {
        // Removes every key, including backend, tokens and shown-flags, so each getter falls back
        // to its default afterwards, for example getBackend gives PRODUCTION and
        // getApplicationVersionCode gives -1.
        mPreferences.edit().clear().commit();
    }

    public synchronized void setApplicationVersionCode(int versionCode) {
        mPreferences.edit().putInt(APPLICATION_VERSION, versionCode).commit();
    }

    public synchronized int getApplicationVersionCode() {
        return mPreferences.getInt(APPLICATION_VERSION, -1); // -1 means not set
    }

    public synchronized void setBackend(Backend backend) {
        // getBackend reads this back with valueOf, which accepts only the constant's name, so a
        // toString that yields anything else makes the read fall back to PRODUCTION.
        mPreferences.edit().putString(BACKEND_KEY, backend.toString()).commit();
    }

    public synchronized Backend getBackend() {
        Backend result;
        try {
            // A missing key yields PRODUCTION's string as the default, which valueOf then parses.
            result = Backend.valueOf(mPreferences.getString(BACKEND_KEY, Backend.PRODUCTION.toString()));
        } catch (IllegalArgumentException e) {
            // In the event that a backend can no longer be parsed from the enum (e.g. an existing
            // value is removed from the Backend enum), fall back to production backend.
            result = Backend.PRODUCTION;
        }
        return result;
    }

    /**
     * @return the base URL that replaces the selected backend's hosts, or null for its own
     */
    public synchronized String getBackendUrl() {
        return mPreferences.getString(BACKEND_URL_KEY, null);
    }

    public synchronized void setBackendUrl(String backendUrl) {
        // In SharedPreferences, putString with null removes the key, so passing null makes
        // getBackendUrl return null again.
        mPreferences.edit().putString(BACKEND_URL_KEY, backendUrl).commit();
    }

    public synchronized void setAccessToken(String accessToken) {
        mPreferences.edit().putString(KEY_ACCESS_TOKEN, accessToken).commit();
    }

    public synchronized String getAccessToken() {
        // Returns null if no token was ever stored but "" after clearLoginInformation, so a caller
        // checking for a missing token has to treat both the same.
        return mPreferences.getString(KEY_ACCESS_TOKEN, null);
    }

    public synchronized void setLocationUsageAllowed(boolean isEnabled) {
        mPreferences.edit().putBoolean(LOCATION_USAGE_ALLOWED, isEnabled).commit();
    }

    public synchronized boolean isLocationUsageAllowed() {
        return mPreferences.getBoolean(LOCATION_USAGE_ALLOWED,false);
    }
    public synchronized void setAccessTokenExpirationInMillis(long expirationInMillis) {
        mPreferences.edit().putLong(KEY_ACCESS_TOKEN_EXPIRATION_TIMESTAMP, expirationInMillis).commit();
    }

    public synchronized long getAccessTokenExpirationInMillis() {
        // 0 both when nothing was stored and after clearLoginInformation.
        return mPreferences.getLong(KEY_ACCESS_TOKEN_EXPIRATION_TIMESTAMP, 0L);
    }

    /**
     * Removes the information needed to log in as a user/subscription.
     */
    public synchronized void clearLoginInformation() {
        // Stores an empty token and a zero expiry rather than removing the keys, so the getters
        // return "" and 0 afterwards.
        setAccessToken("");
        setAccessTokenExpirationInMillis(0l);
        // The current subscription is cleared through SubscriptionManager, not by calling this
        // class's setCurrentSubscription directly.
        SubscriptionManager.getInstance().setCurrentSubscription(null);
    }

    public void setSubscriptionCount(int count) {
        mPreferences.edit().putInt(SUBSCRIPTION_COUNT, count).commit();
    }

    public int getSubscriptionCount() {
        return mPreferences.getInt(SUBSCRIPTION_COUNT, 0);
    }

    public String getSubscriptionPhoneNumberAsMsisdn(TelenorUtil.MsisdnFormat msisdnFormat) {
        SubscriptionModel subscriptionModel = SubscriptionManager.getInstance().getCurrentSubscription();
        // With no current subscription an empty string is formatted instead; otherwise the
        // subscription is fetched a second time to read its msisdn.
        String msisdn = (subscriptionModel != null) ?
                SubscriptionManager.getInstance().getCurrentSubscription().msisdn : "";

        return TelenorUtil.getMsisdFromPhonenumber(msisdn, msisdnFormat);
    }

    public void setReloadSubscriptionListFromServer(boolean reload) {
        mPreferences.edit().putBoolean(SUBSCRIPTION_LIST_RELOAD, reload).commit();
    }

    public boolean getReloadSubscriptionListFromServer() {
        return mPreferences.getBoolean(SUBSCRIPTION_LIST_RELOAD, false);
    }

    public synchronized void setSecurityFeatureShowed(boolean isSecurityFeatureShowed) {
        mPreferences.edit().putBoolean(IS_SECURITY_FEATURE_SHOWED, isSecurityFeatureShowed).commit();
    }

    public synchronized boolean isSecurityFeatureShowed() {
        return mPreferences.getBoolean(IS_SECURITY_FEATURE_SHOWED, false);
    }

    public void setTermsAndConditionsShowed(boolean isTermsAndConditionsShowed) {
        mPreferences.edit().putBoolean(KEY_TERMS_AND_CONDITIONS_SHOWED, isTermsAndConditionsShowed).commit();
    }

    public boolean isTermsAndConditionsShowed() {
        return mPreferences.getBoolean(KEY_TERMS_AND_CONDITIONS_SHOWED, false);
    }

    public void setPushNotificationShowed(boolean isPushNotificationShowed) {
        mPreferences.edit().putBoolean(KEY_PUSH_NOTIFICATION_SHOWED, isPushNotificationShowed).commit();
    }

    public boolean isPushNotificationShowed() {
        return mPreferences.getBoolean(KEY_PUSH_NOTIFICATION_SHOWED, false);
    }

    /**
     * Set opt-out status for the NorSentio panel.
     * @param optOut true=Norsentio panel is disabled, false=Norsentio panel is enabled
     */
    public void setNorSentioOptOut(boolean optOut) {
        mPreferences.edit().putBoolean(KEY_NORSENTIO_OPT_OUT, optOut).commit();
    }

    /**
     * Get opt-out status for the NorSentio panel.
     * @return true=Norsentio panel is disabled, false=Norsentio panel is enabled
     */
    public boolean isNorSentioOptOut() {
        // Defaults to true, so the panel counts as disabled until setNorSentioOptOut(false) is
        // stored.
        return mPreferences.getBoolean(KEY_NORSENTIO_OPT_OUT, true);
    }

    public void setDoubleClickTrackStatus(DoubleClickTrackService.DoubleClickTrackStatus doubleClickTrackStatus) {
        mPreferences.edit().putString(DOUBLECLICK_TRACK_STATUS, doubleClickTrackStatus.name()).commit();
    }

    public DoubleClickTrackService.DoubleClickTrackStatus getDoubleClickTrackStatus() {
        // Unlike getBackend, there is no fallback here: a stored name that is not a constant makes
        // valueOf throw IllegalArgumentException to the caller.
        return DoubleClickTrackService.DoubleClickTrackStatus.valueOf(
                mPreferences.getString(DOUBLECLICK_TRACK_STATUS, DoubleClickTrackService.DoubleClickTrackStatus.NOT_SENT.name()));
    }

    /**
     * @return the install-tracking address that DoubleClickTrackService appends its parameters to
     */
    public String getDoubleClickActivityUrl() {
        // This default address is returned until setDoubleClickActivityUrl stores another one.
        return mPreferences.getString(DOUBLECLICK_ACTIVITY_URL, "http://ad.doubleclick.net/ddm/activity/");
    }

    public void setDoubleClickActivityUrl(String url) {
        mPreferences.edit().putString(DOUBLECLICK_ACTIVITY_URL, url).commit();
    }

    public void setOldSalesTipIds(Set<String> salesTipIds){
        // SharedPreferences does not allow changing a set after it is returned by getStringSet, so
        // callers should pass a fresh set here instead of changing the one they got back.
        mPreferences.edit().putStringSet(OLD_SALESTIP_IDS, salesTipIds).commit();
    }

    public Set<String> getOldSalesTipIds(){
        // A new empty set is the default on each call when nothing is stored.
        return mPreferences.getStringSet(OLD_SALESTIP_IDS, new HashSet<>());
    }

    /**
     * Persist the current subscription item.
     * @param subscription subscription item
     */
    public void setCurrentSubscription(SubscriptionModel subscription) {
        // null is stored as "" so the getter can map it back, for example
        // setCurrentSubscription(null) stores "" and getCurrentSubscription() then returns null.
        mPreferences.edit().putString(KEY_CURRENT_SUBSCRIPTION,
                (subscription == null) ? "" : new Gson().toJson(subscription)).commit();
    }

    /**
     * Get the persisted current subscription item.
     * @return subscription item
     */
    public SubscriptionModel getCurrentSubscription() {
        String json = mPreferences.getString(KEY_CURRENT_SUBSCRIPTION, "");
        // An empty or missing value gives null; anything else is parsed by Gson into a new
        // SubscriptionModel on each call.
        return (TextUtils.isEmpty(json)) ? null
                : new Gson().fromJson(json, SubscriptionModel.class);
    }

    /**
     * Save the sales location value
     */
    public synchronized void saveSalesLocation(Action.SALES_LOCATION salesLocation) {
        mPreferences.edit().putString(KEY_OMNITURE_SALES_LOCATION, salesLocation.toString()).commit();
    }

    /**
     * Gets the sales location value
     */
    public synchronized Action.SALES_LOCATION getSalesLocation() {
        // The "" default makes valueOf throw, so both an unset key and a name that is not a
        // constant end up as NONE.
        String preference = mPreferences.getString(KEY_OMNITURE_SALES_LOCATION, "");
        Action.SALES_LOCATION location;
        try {
            location = Action.SALES_LOCATION.valueOf(preference);
        } catch (Exception e) {
            location = Action.SALES_LOCATION.NONE;
        }
        return location;
    }

    /**
     * Save the sales type value
     */
    public synchronized void saveSalesType(Action.SALES_TYPE salesType) {
        mPreferences.edit().putString(KEY_OMNITURE_SALES_TYPE, salesType.toString()).commit();
    }

    /**
     * Gets the sales type value
     */
    public synchronized Action.SALES_TYPE getSalesType() {
        // Same fallback as getSalesLocation: a missing or unknown name gives NONE.
        String preference = mPreferences.getString(KEY_OMNITURE_SALES_TYPE, "");
        Action.SALES_TYPE type;
        try {
            type = Action.SALES_TYPE.valueOf(preference);
        } catch (Exception e) {
            type = Action.SALES_TYPE.NONE;
        }
        return type;
    }

    /**
     * Set the limit when data-usage notifications should start
     */
    public void setDataNotificationLimit(float dataNotificationLimit){
        // The value is stored as given, with no range check; the getter returns 0.9 until this is
        // called.
        mPreferences.edit().putFloat(KEY_DATA_NOTIFICATION_LIMIT, dataNotificationLimit).commit();
    }

    /**
     * Get the limit when data-usage notifications should start
     */
    public synchronized float getDataNotificationLimit(){
        return mPreferences.getFloat(KEY_DATA_NOTIFICATION_LIMIT, DATA_NOTIFICATION_LIMIT_DEFAULT_VALUE);
    }

    /**
     * Set config for a widget.
     * @param appWidgetId Widget id
     * @param widgetConfig Widget configuration
     */
    public void setWidgetConfig(int appWidgetId, WidgetConfig widgetConfig) {
        // Each widget id has its own key; a null config is stored as "" rather than removing the
        // key, and getWidgetConfig maps it back to null.
        mPreferences.edit().putString(KEY_WIDGET_CONFIG + Integer.toString(appWidgetId),
                (widgetConfig == null) ? "" : new Gson().toJson(widgetConfig)).commit();
    }

    /**
     * Get config for a widget
     * @param appWidgetId Widget id
     * @return Widget configuration
     */
    public WidgetConfig getWidgetConfig(int appWidgetId){
        String json = mPreferences.getString(KEY_WIDGET_CONFIG + Integer.toString(appWidgetId), "");
        // Returns null for an id that was never configured, because the default "" counts as
        // empty.
        return (TextUtils.isEmpty(json)) ? null
                : new Gson().fromJson(json, WidgetConfig.class);
    }

    /**
     * Set whether the Login info dialog has been shown
     * @param LoginInfoShowed Login info shown (true/false)
     */
    public void setLoginInfoShowed(boolean LoginInfoShowed) {
        mPreferences.edit().putBoolean(KEY_LOGIN_INFO_SHOWED, LoginInfoShowed).commit();
    }

    /**
     * Get whether the Login info dialog has been shown
     * @return Login info shown (true/false)
     */
    public boolean isLoginInfoShowed(){
        // Defaults to true, so the dialog counts as already shown unless false has been stored.
        return mPreferences.getBoolean(KEY_LOGIN_INFO_SHOWED, true);
    }

    public void setUnpaidInvoiceCount(int unpaidInvoiceCount){
        mPreferences.edit().putInt(KEY_UNPAID_INVOICE_COUNT, unpaidInvoiceCount).commit();
    }

    public int getUnpaidInvoiceCount(){
        return mPreferences.getInt(KEY_UNPAID_INVOICE_COUNT, 0);
    }

    public void setDaysTilSubscriptionChange(int daysTilSubscriptionChange){
        mPreferences.edit().putInt(KEY_DAYS_TIL_SUBSCRIPTION_CHANGE, daysTilSubscriptionChange).commit();
    }

    public int getDaysTilSubscriptionChange(){
        // Returns 7 until a value has been saved.
        return mPreferences.getInt(KEY_DAYS_TIL_SUBSCRIPTION_CHANGE, DAYS_TIL_SUBSCRIPTION_CHANGE_DEFAULT_VALUE);
    }



    public void setAskPermissionShowed(boolean askPermissionShowed) {

        // Logs the new value on each call before storing it.
        Log.d("set ask permissions" + askPermissionShowed);
        mPreferences.edit().putBoolean(KEY_ASK_PERMISSION_SHOWED, askPermissionShowed).commit();
    }

    public boolean isAskPermissionShowed() {

        // Defaults to false, so the permission prompt counts as not yet shown.
        return mPreferences.getBoolean(KEY_ASK_PERMISSION_SHOWED, false);
    }


}
