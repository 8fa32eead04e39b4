/*
 * Keeps one eagerly created instance that forwards contact details reads and writes to
 * CustomersPreferencesConnector without holding a copy itself.
 */
package no.talrimex.faktura.bl;

import no.talrimex.faktura.bc.CustomersPreferencesConnector;
import no.talrimex.faktura.data.customers.ContactDetails;

/**
 * Repository for users profile data manager
 */
public class CustomersManager {
    private static CustomersManager ourInstance = new CustomersManager();

    private CustomersManager() {
    }

    public static CustomersManager getInstance() {
        return ourInstance;
    }

    public ContactDetails getContactDetail() {
        return CustomersPreferencesConnector.getInstance().getContactDetails();
    }

    public void setContactDetail(ContactDetails contactDetail) {
        CustomersPreferencesConnector.getInstance().setContactDetails(contactDetail);
    }

    /**
     * Clears out all profile specific data
     */
    void clear() {
        // Package-private; it wipes the stored contact details by passing null through the normal
        // setter.
        setContactDetail(null);
    }
}
