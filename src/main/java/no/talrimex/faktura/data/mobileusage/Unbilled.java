/*
 * Holds unbilled usage for a period: date strings, the total amount, usage records, and current
 * and outdated counters. A copy constructor clones every item.
 */
package no.talrimex.faktura.data.mobileusage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.data.usage.UnbilledUsageRecord;
import no.talrimex.faktura.util.logging.Log;

public class Unbilled implements Serializable {

	public String toDate;

	public String fromDate;

	public String lastBillingDate;

	/*
	 * total unbilled amount
	 */
	public double amount;

	public List<UnbilledUsageRecord> unbilledUsageRecords = new ArrayList<>();

	public List<Counter_v2> counters = new ArrayList<>();
	
	public List<Counter_v2> outdated = new ArrayList<>();
	
	public Unbilled() {
		
	}

	/**
	 * Copies the scalar fields directly, then fills this instance's fresh lists with clones of
	 * each record and counter, in order: records, then counters, then outdated.
	 */
	public Unbilled(Unbilled unbilled) {
		toDate = unbilled.toDate;
		fromDate = unbilled.fromDate;
		lastBillingDate = unbilled.lastBillingDate;
		amount = unbilled.amount;
		
		try {
			for (UnbilledUsageRecord uub : unbilled.unbilledUsageRecords) {
				unbilledUsageRecords.add(uub.clone());
			}

			for (Counter_v2 c : unbilled.counters) {
				counters.add(c.clone());
			}
			
			for (Counter_v2 c : unbilled.outdated) {
				outdated.add(c.clone());
			}
		} catch (CloneNotSupportedException ex) {
			Log.d("cloneing failed", ex);
		}
		
	}
}
