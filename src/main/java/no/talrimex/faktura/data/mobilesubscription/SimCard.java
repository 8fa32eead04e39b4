/*
 * Plain serializable data holder for one SIM card: its number, network generation, device details,
 * barring state and card type. It has no behaviour of its own.
 */
package no.talrimex.faktura.data.mobilesubscription;

import java.io.Serializable;

import no.talrimex.faktura.data.appservices.MobileDeviceInformation;
import no.talrimex.faktura.data.mobilsubscriptionbarringservice.BarringStatus;

public class SimCard implements Serializable {

	public static final String NETWORK_3G = "3G";
	public static final String NETWORK_4G = "4G";

	public enum Type {

		UNKNOWN,

		// standard
		MAIN,

		DATACARD1,

		DATACARD2,

		TWIN,
		
		DATA_SIM,

		DATA_SIM2
	}

	public boolean isGolden;
	public String network;
	public String msisdn;
	
	public MobileDeviceInformation mobileDeviceInformation;
	
	public BarringStatus barringStatus;

	/**
	 * Starts as UNKNOWN, so a card whose type was never set still has a non-null type.
	 */
	public Type simCardType = Type.UNKNOWN;
}
