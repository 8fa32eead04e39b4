package no.talrimex.faktura.data.mobilsubscriptionbarringservice;

/**
 * A null cause or description is not handled here and passes through as null.
 */
public class BarringStatus {

	public boolean barred;
	public String cause;
	public String description;

}
