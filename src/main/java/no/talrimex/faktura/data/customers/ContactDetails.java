/*
 * Phone and email start as empty strings, and both newsletter opt-in flags start as false.
 */
package no.talrimex.faktura.data.customers;

public class ContactDetails {

    public String phoneNumber = "";
    public String emailAddress = "";
    public boolean subscribingToEmailNewsLetter;
    public boolean subscribingToSmsNewsLetter;
}
