/*
 * Serializable record of one subscription: number, type, brand, ownership and payer roles, catalog
 * and directory privacy choices, barring and SIM cards, all as public fields.
 */
package no.talrimex.faktura.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.talrimex.faktura.data.mobilesubscription.SimCard;

public class SubscriptionModel implements Serializable {

    public static final String BRAND_TELENOR = "telenor";
    public static final String BRAND_DJUICE = "djuice";

    public String name;
    public String msisdn;
    public String description;
    public SubscriptionType subscriptionType;
    public boolean isCorporate;
    public boolean isSecretNumber;
    public boolean isPostpaid;
    public boolean isPrepaid;
    public boolean hasVoicemail;
    public boolean hasMobilfax;
    public String brand;
    public boolean isBarred;
    public boolean denyPrintedCatalog;
    public boolean denyElectronicCatalog;
    public boolean denyShowNumber;
    public boolean denyDirectoryInquiry;
    public boolean hasSplitUsage;
    public boolean isPrivate;
	public boolean userIsOwner;
	public boolean userIsPayer;
	/**
	 * roles and simcards start as empty lists, so a fresh model never has them null unless a
	 * caller reassigns them.
	 */
	public List<String> roles = new ArrayList<String>();
	public List<SimCard> simcards = new ArrayList<SimCard>();
    public String provider;
    /**
     * lastChanged has no default and stays null until set.
     */
    public Calendar lastChanged;
}
