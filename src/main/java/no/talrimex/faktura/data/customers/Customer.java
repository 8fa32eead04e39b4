/*
 * Customer record for either a person or an organization, as isOrganization says. Its strings
 * start empty and the address starts as a new empty Address, so the nested fields can be read
 * without null checks.
 */
package no.talrimex.faktura.data.customers;

public class Customer {

    public String firstName = "";
    public String lastName = "";
    public Address address = new Address();
    public String organizationName = "";
    public String organizationNumber = "";
    public boolean isOrganization;
    public String middleName = "";
    public String userId = "";
    public String birthDate = "";
}
