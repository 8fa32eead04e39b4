package no.talrimex.faktura.data.salestip;

import java.io.Serializable;

/**
 * This class contains all the categories of SUBSCRIPTION related to a
 * salestipDetail.
 * 
 */
public class SalesTipSubscription implements Serializable {

	public String endUserId;
	public String name;
	public String userCustomerName;
	public SUBSCRIPTION_IDENTIFIER_TYPE subscriptionIdentifierType;
	public String subscriptionId;

	/**
	 * MSISDN is the only identifier type, so subscriptionId is read as a phone number.
	 */
	public enum SUBSCRIPTION_IDENTIFIER_TYPE {
		MSISDN
	}
}
