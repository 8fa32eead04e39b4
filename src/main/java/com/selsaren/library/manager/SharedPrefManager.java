/*
 * Keeps the library's settings and state in one private SharedPreferences file, each item wrapped
 * in a CachedValue and read or written through a pair of getter and setter methods. init opens the
 * file, hands it to CachedValue.initialize, and only then builds the CachedValue objects. init
 * must run before any accessor or clear(), since every CachedValue field is null until then and a
 * call would throw NullPointerException. All values built in init except the API URL also go into
 * a set, so that clear() can delete them together. The URL scheme and the web view top margin are
 * plain fields held only in this object, never written to the preferences.
 */
package com.selsaren.library.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.selsaren.library.util.CachedValue;

import java.util.HashSet;
import java.util.Set;

public class SharedPrefManager implements Manager {

    /**
     * The values clear() deletes, filled in init; it stays null before init, so clear() called
     * first throws NullPointerException.
     */
    private Set<CachedValue> cachedValues;
    private SharedPreferences sp;

    /**
     * Name of the preference file that init opens with MODE_PRIVATE.
     */
    private final static String NAME = "sharedPrefs";
    /**
     * Each string is the name passed to one CachedValue in init, together with the value's class.
     */
    private static final String PINCH_ID = "PinchID";
    private static final String LAST_MESSAGE_ID = "LastMessageID";
    private static final String BEACON_DATA = "BeaconData";
    private static final String USER_DATA = "UserData";
    private static final String USER_NAME = "UserName";
    private static final String ENABLE_PINCH = "EnablePinch";
    private static final String CAMPAGN_OPENED = "CampaignOpened";
    private static final String CAMPAGN_NOTIFICATION_SENT = "CampaignNotificationSent";
    private static final String MESSAGE_EXPIRE_DATA = "MessageExpireDate";
    private static final String BUTTON_X = "xValue";
    private static final String BUTTON_Y = "yValue";
    private static final String PERMISSION_ENABLE_ASKED = "PermissionAsked";
    private static final String GCM_ID = "gcm_id";
    private static final String APP_VERSION = "app_version";
    private static final String API_URL = "ApiUrl";


    private CachedValue<String> pinchId;
    private CachedValue<String> lastMessageId;
    private CachedValue<String> beaconData;
    private CachedValue<String> userData;
    private CachedValue<String> userName;
    private CachedValue<Boolean> enablePinch;
    private CachedValue<Boolean> campaignOpened;
    private CachedValue<Boolean> campaignNotificationSent;
    private CachedValue<Long> messageExpireDate;
    private CachedValue<Integer> xValue;
    private CachedValue<Integer> yValue;
    private CachedValue<Boolean> permissionAsk;
    private CachedValue<String> registrationId;
    private CachedValue<Integer> appVersion;
    private CachedValue<String> apiUrl;

    /**
     * Not persisted: null on each new manager until setUrlScheme is called.
     */
    private String urlScheme;

    /**
     * appId and appSecret are not used; only the context is passed on to the one-argument init.
     */
    @Override
    public void init(Context context, String appId, String appSecret) {
        init(context);
    }

    @Override
    public void init(Context context){
        // MODE_PRIVATE restricts the file to the calling app.
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);

        // Called before any CachedValue below is constructed, so the values are created after the
        // preferences have been handed over.
        CachedValue.initialize(sp);

        // A fresh set and fresh objects on every call, so calling init twice replaces the earlier
        // values rather than adding to them.
        cachedValues = new HashSet<CachedValue>();
        cachedValues.add(pinchId = new CachedValue<String>(PINCH_ID, String.class));
        cachedValues.add(lastMessageId = new CachedValue<String>(LAST_MESSAGE_ID, String.class));
        cachedValues.add(beaconData = new CachedValue<String>(BEACON_DATA, String.class));
        cachedValues.add(userData = new CachedValue<String>(USER_DATA, String.class));
        cachedValues.add(userName = new CachedValue<String>(USER_NAME, String.class));
        // Unlike the String values above, these are built with an extra argument: true for the
        // three flags, 50 for both button coordinates, false for the permission flag, "" for the
        // registration id and Integer.MIN_VALUE for the app version.
        cachedValues.add(enablePinch = new CachedValue<Boolean>(ENABLE_PINCH, true, Boolean.class));
        cachedValues.add(campaignOpened = new CachedValue<Boolean>(CAMPAGN_OPENED, true, Boolean.class));
        cachedValues.add(campaignNotificationSent = new CachedValue<Boolean>(CAMPAGN_NOTIFICATION_SENT, true, Boolean.class));
        cachedValues.add(messageExpireDate = new CachedValue<Long>(MESSAGE_EXPIRE_DATA, Long.class));
        cachedValues.add(xValue = new CachedValue<Integer>(BUTTON_X, 50, Integer.class));
        cachedValues.add(yValue = new CachedValue<Integer>(BUTTON_Y, 50, Integer.class));
        cachedValues.add(permissionAsk = new CachedValue<Boolean>(PERMISSION_ENABLE_ASKED, false, Boolean.class));

        cachedValues.add(registrationId = new CachedValue<String>(GCM_ID, "", String.class));
        cachedValues.add(appVersion = new CachedValue<Integer>(APP_VERSION, Integer.MIN_VALUE, Integer.class));
        // A setting, not state: kept out of the set so clear() leaves it.
        apiUrl = new CachedValue<String>(API_URL, String.class);

    }

    public void setPermissionAsked(Boolean permissionAsk) {
        this.permissionAsk.setValue(permissionAsk);
    }

    public Boolean getPermissionAsked() {
        return permissionAsk.getValue();
    }

    public void setButtonX(Integer x) {
        this.xValue.setValue(x);
    }

    public void setButtonY(Integer y) {
        this.yValue.setValue(y);
    }

    public Integer getButtonX() {
        return xValue.getValue();
    }

    public Integer getButtonY() {
        return yValue.getValue();
    }

    public void setMessageExpireDate(Long date) {
        this.messageExpireDate.setValue(date);
    }

    public Long getMessageExpireDate() {
        return messageExpireDate.getValue();
    }

    public void setPinchId(String pinchId) {
        this.pinchId.setValue(pinchId);
    }

    public String getPinchId() {
        return pinchId.getValue();
    }

    public void setLastMessageId(String id) {
        lastMessageId.setValue(id);
    }

    public String getLastMessageId() {
        return lastMessageId.getValue();
    }

    public void setBeaconData(String beaconData) {
        this.beaconData.setValue(beaconData);
    }

    public String getBeaconData() {
        return beaconData.getValue();
    }

    public Boolean getEnablePinch() {
        return enablePinch.getValue();
    }

    public void setEnablePinch(Boolean enablePinch) {
        this.enablePinch.setValue(enablePinch);
    }

    public void setCampaignOpened(Boolean campaignOpened) {
        this.campaignOpened.setValue(campaignOpened);
    }

    public void setCampaignNotificationSent(Boolean campaignNotificationSent) {
        this.campaignNotificationSent.setValue(campaignNotificationSent);
    }

    public void setUserData(String userData) {
        this.userData.setValue(userData);
    }

    public String getUserData() {
        return userData.getValue();
    }

    public Boolean getCampaignOpened() {
        return campaignOpened.getValue();
    }

    public Boolean getCampaignNotificationSent() {
        return campaignNotificationSent.getValue();
    }

    public void setUserName(String userName) {
        this.userName.setValue(userName);
    }

    public String getUserName() {
        return userName.getValue();
    }

    public void setRegistrationId(String regId) {
        registrationId.setValue(regId);
    }

    public void setAppVersion(Integer version) {
        appVersion.setValue(version);
    }

    public String getRegistrationId() {
        return registrationId.getValue();
    }

    public Integer getAppVersion() {
        return appVersion.getValue();
    }

    /**
     * Base URL of the Pinch backend: the stored one, else def.
     */
    public String getApiUrl(String def) {
        // getValue is called twice. When it returns null, def is returned instead, so a caller's
        // fallback URL is used until setApiUrl stores one.
        return apiUrl.getValue() != null ? apiUrl.getValue() : def;
    }

    public void setApiUrl(String url) {
        apiUrl.setValue(url);
    }


    /**
     * Held only in memory, starting at 30 for each new manager. It is not in the preferences, and
     * clear() does not reset it.
     */
    private Integer webViewMarginTop = 30;

    public Integer getWebViewMarginTop() {
        return webViewMarginTop;
    }

    public void setUrlScheme(String urlScheme) {
        this.urlScheme = urlScheme;
    }

    public String getUrlScheme() {
        return urlScheme;
    }

    public void setWebViewMarginTop(int dpValue) {
        // Zero is turned into 1, so 0 gives 1 while 16 stays 16. Negative values are stored as
        // given.
        this.webViewMarginTop = dpValue == 0 ? 1 : dpValue;
    }

    @Override
    public void clear() {
        // Only the set's members are deleted. urlScheme and the margin are plain fields and keep
        // their values.
        for (CachedValue val : cachedValues)
            val.delete();
    }
}
