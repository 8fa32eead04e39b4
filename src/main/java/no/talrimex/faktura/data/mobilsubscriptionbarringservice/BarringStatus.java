/*
 * Serializable record of whether a subscription is barred, and why.
 */
package no.talrimex.faktura.data.mobilsubscriptionbarringservice;

import java.io.Serializable;

public class BarringStatus implements Serializable {

	public boolean barred;
	public String cause;
	public String description;

}
