/*
 * Keeps a single CustomerInformation object in the default shared preferences as a Gson JSON
 * string, behind a lazily created singleton.
 */
package no.talrimex.faktura.bc;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.data.appservices.CustomerInformation;

/**
 * This hold the local storage of app service resources.
 */
public class AppServicePreferencesConnector {

    private static final String KEY_CUSTOMER_INFORMATION = "no.talrimex.faktura.bc.AppServicePreferencesConnector.CUSTOMER_INFORMATION";

    private static AppServicePreferencesConnector mInstance;

    private SharedPreferences mPreferences;

    private AppServicePreferencesConnector() {
        // Needs TelenorApplication.onCreate to have run first, since getContext reads the instance
        // set there.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(TelenorApplication.getContext());
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public synchronized static AppServicePreferencesConnector getInstance() {
        if (mInstance == null) {
            mInstance = new AppServicePreferencesConnector();
        }
        return mInstance;
    }

    public CustomerInformation getCustomerInformation() {
        String json = mPreferences.getString(KEY_CUSTOMER_INFORMATION, "");
        // A missing or empty string means nothing is stored, and null is returned rather than an
        // empty object.
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, CustomerInformation.class);
    }

    public void setCustomerInformation(CustomerInformation customerInformation) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Null is stored as an empty string, which the getter reads back as null; commit writes
        // synchronously.
        editor.putString(KEY_CUSTOMER_INFORMATION, customerInformation == null ? "" : new Gson().toJson(customerInformation));
        editor.commit();
    }
}
