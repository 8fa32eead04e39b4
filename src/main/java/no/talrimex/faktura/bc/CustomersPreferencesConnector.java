/*
 * Stores a single ContactDetails object as Gson JSON under one key in the default shared
 * preferences, through a lazily created singleton.
 */
package no.talrimex.faktura.bc;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.data.customers.ContactDetails;

/**
 * This hold the local storage of customers resources.
 */
public class CustomersPreferencesConnector {

    private static final String KEY_CONTACT_DETAILS = "no.talrimex.faktura.bc.CustomersPreferencesConnector.CONTACT_DETAILS";

    private static CustomersPreferencesConnector mInstance;

    private SharedPreferences mPreferences;

    private CustomersPreferencesConnector() {
        // The first getInstance call must come after application onCreate, because getContext
        // depends on the instance stored there.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(TelenorApplication.getContext());
    }

    /**
     * The class-level lock keeps two threads from each building an instance on first use.
     */
    public synchronized static CustomersPreferencesConnector getInstance() {
        if (mInstance == null) {
            mInstance = new CustomersPreferencesConnector();
        }
        return mInstance;
    }

    public ContactDetails getContactDetails() {
        String json = mPreferences.getString(KEY_CONTACT_DETAILS, "");
        // An absent or empty value yields null, never a default object.
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, ContactDetails.class);
    }

    public void setContactDetails(ContactDetails contactDetails) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Clearing with null writes an empty string, which reads back as null; commit blocks until
        // the write completes.
        editor.putString(KEY_CONTACT_DETAILS, contactDetails == null ? "" : new Gson().toJson(contactDetails));
        editor.commit();
    }
}
