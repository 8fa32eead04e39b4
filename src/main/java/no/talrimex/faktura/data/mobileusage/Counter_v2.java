/*
 * Serializable, cloneable record of one usage counter: what it counts, in which unit and zone, its
 * balance and consumption, its price and its expiry.
 */
package no.talrimex.faktura.data.mobileusage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.CounterProduct;
import no.talrimex.faktura.data.CounterType;
import no.talrimex.faktura.data.UsageUnit;
import no.talrimex.faktura.data.usage.UsageType;

public class Counter_v2 implements Serializable, Cloneable {

	/**
	 * Null by default, so an unset value can be told apart from zero.
	 */
	public Long assigned = null;

	public String description;

	public CounterType counterType;

	public UsageType usageType;

	public AreaZoneType areaZoneType;

	public UsageUnit unit;

	public ArrayList<CounterProduct> products;

	public long balance;

	public long consumed;

	public Double price;

	public Calendar validTo;

	public boolean isAutomaticallyRenewable;

	public boolean isOutdated = false;

	/**
	 * Object.clone makes a shallow copy, so the clone shares the products list and the validTo
	 * Calendar with the original. A change through either copy is seen by both.
	 */
	@Override
	public Counter_v2 clone() throws CloneNotSupportedException {
		return (Counter_v2)super.clone();
	}
}
