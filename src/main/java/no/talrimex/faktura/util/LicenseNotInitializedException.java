/*
 * Checked exception with no message or cause.
 */
package no.talrimex.faktura.util;

public class LicenseNotInitializedException extends Exception {

    public LicenseNotInitializedException() {
        super();
    }

}
