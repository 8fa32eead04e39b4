/*
 * Holds one eagerly created instance that passes customer information reads and writes straight to
 * AppServicePreferencesConnector and keeps no state of its own; clear() stores null through the
 * same setter.
 */
package no.talrimex.faktura.bl;

import no.talrimex.faktura.bc.AppServicePreferencesConnector;
import no.talrimex.faktura.data.appservices.CustomerInformation;

/**
 * Repository for users profile data manager
 */
public class AppServiceManager {
    private static AppServiceManager ourInstance = new AppServiceManager();

    private AppServiceManager() {
    }

    public static AppServiceManager getInstance() {
        return ourInstance;
    }

    public CustomerInformation getCustomerInformation() {
        return AppServicePreferencesConnector.getInstance().getCustomerInformation();
    }

    public void setCustomerInformation(CustomerInformation customerInformation) {
        AppServicePreferencesConnector.getInstance().setCustomerInformation(customerInformation);
    }

    /**
     * Clears out all profile specific data
     */
    void clear() {
        // Package-private, so only code in this package can wipe the stored customer information
        // this way.
        setCustomerInformation(null);
    }
}
