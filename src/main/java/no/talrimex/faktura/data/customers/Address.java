/*
 * Street address fields, each starting as an empty string so that unset parts are not null by
 * default.
 */
package no.talrimex.faktura.data.customers;

public class Address {
    public String streetName = "";
    public String postalPlace = "";
    public String streetNumber = "";
    public String postalCode = "";
    public String entranceCode ="";
}
