/*
 * A process-wide holder of the chosen backend. init reads the stored backend and an optional
 * override URL, keeps them as a SelectedBackend and writes every endpoint into static fields of
 * TelenorConstants, which other code reads. A changed stored backend takes effect here only when
 * init runs again, and each run rewrites every field listed.
 */
package no.talrimex.faktura.bl.backend;

import android.text.TextUtils;

import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.data.backend.Backend;
import no.talrimex.faktura.network.framework.TelenorConstants;

/**
 * Holds the backend the app talks to. The backend is the one stored in the settings
 * ({@link PreferencesConnector#getBackend()}); a base URL stored beside it
 * ({@link PreferencesConnector#getBackendUrl()}) replaces the backend's own hosts.
 */
public class BackendSelectionManager {

    private static BackendSelectionManager instance;

    private SelectedBackend mSelectedBackend;

    private BackendSelectionManager() {
    }

    /**
     * Creation is lazy and synchronized, so concurrent first calls still share one instance.
     */
    public static synchronized BackendSelectionManager getInstance() {
        if (instance == null) {
            instance = new BackendSelectionManager();
        }
        return instance;
    }

    /**
     * Reads the selected backend from the settings and points every URL in TelenorConstants at
     * it. Must run before the first operation.
     */
    public void init() {
        PreferencesConnector preferences = PreferencesConnector.getInstance();
        mSelectedBackend = new SelectedBackend(preferences.getBackend(), preferences.getBackendUrl());

        // Paths are appended with no separator, so base and login must end with a slash; a base of
        // "B/" gives "B/mobile-usage/v1/".
        String base = mSelectedBackend.URL_BASE;
        String login = mSelectedBackend.URL_LOGIN;
        TelenorConstants.URL_BASE = base;
        TelenorConstants.URL_SSO_CALLBACK = mSelectedBackend.URL_SSO_CALLBACK;
        TelenorConstants.URL_GET_CONFIG_VALUE = base + TelenorConstants.CONFIG_URL;
        TelenorConstants.URL_PRODUCTS_EXCLUDED_FROM_INVENTORY = base + TelenorConstants.CONFIG_URL + "productsExcludedFromInventory";
        TelenorConstants.URL_SUBSCRIPTON = base + "mobile-subscription/v1/";
        TelenorConstants.URL_SUBSCRIPTON_MOBILE = base + "mobile-subscription/v1/mobile";
        // Built from URL_SUBSCRIPTON, so it must stay after that assignment; the {endUserId},
        // {imsi} and {licenseId} placeholders stay in the strings as literal text.
        TelenorConstants.URL_GET_SUBSCRIPTION = TelenorConstants.URL_SUBSCRIPTON + "{endUserId}";
        TelenorConstants.URL_GET_LATEST_MSISDN = base + "mobile-subscription/v1/imsi/{imsi}/msisdn";
        TelenorConstants.URL_SUBSCRIPTON_BARRING = base + "mobile-subscription-barring-service/v1";
        TelenorConstants.URL_USAGE = base + "mobile-usage/v1/";
        TelenorConstants.URL_DATA_ROAMING_CUTOFF_LIMIT = base + "mobile-data-roaming-cutoff/v1";
        TelenorConstants.URL_MOBILE_PRODUCT_V2 = base + "mobile-product/v2/";
        TelenorConstants.URL_MOBILE_INVOICE = base + "mobile-invoice/v1/";
        TelenorConstants.URL_GET_COUNTRY_LIST = base + "mobile-roaming/v1/";
        TelenorConstants.URL_TELENOR_STORES = base + "stores/v1/stores";
        TelenorConstants.URL_TIPS = base + "sales-tips/v1/tips";
        TelenorConstants.URL_DEACTIVATE_LICENSE = base + "mobile-security/v1/licenses/{licenseId}";
        TelenorConstants.URL_LOGOUT = login + "oauth/v2/logout";
        TelenorConstants.URL_CHANGE_PASSW = login + "sso/change-password";
        TelenorConstants.URL_CHANGE_ID = login + "sso/change-username";
    }

    /**
     * Returns null until init has run.
     */
    public SelectedBackend getSelectedBackend() {
        return mSelectedBackend;
    }

    /**
     * The URLs of the selected backend.
     */
    public static class SelectedBackend {
        public final String URL_BASE;
        public final String URL_LOGIN;
        public final String URL_SSO_CALLBACK;

        SelectedBackend(Backend backend, String baseUrl) {
            // isEmpty treats null and "" alike; a non-empty override replaces both the base and
            // the login URL, while the SSO callback always comes from the stored backend.
            URL_BASE = TextUtils.isEmpty(baseUrl) ? backend.URL_BASE : baseUrl;
            URL_LOGIN = TextUtils.isEmpty(baseUrl) ? backend.URL_LOGIN : baseUrl;
            URL_SSO_CALLBACK = backend.URL_SSO_CALLBACK;
        }
    }
}
