package no.talrimex.faktura.data.usage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.data.AreaZoneType;

/**
 * Data model that describes an un-billed usage record. All fields except those take a reference data types are
 * assumed to be nullable.
 */
public class UnbilledUsageRecord implements Serializable, Cloneable {
	/**
	 * A record may cover several usage types; starts as an empty list.
	 */
	public List<UsageType> usageTypes = new ArrayList<UsageType>();

    /** Whether or not usage data is unlimited. */
    public boolean isUnlimited;
    
    /** The time interval associated with the usage data. */
    public String fromDate;
    /**
     * Dates are kept as strings, unparsed, in whatever format the source delivers.
     */
    public String toDate;

    /** The total, in local currency, of this record. */
    public double amount;

    /**
     * Nullable like the other reference fields.
     */
    public AreaZoneType areaZoneType;

    /** The duration, in milliseconds, of this record. */
    public Integer duration;

    /** The data volume, in bytes, of this record.*/
    public Long volume;

    /** The text description of this record. To be used if the UnbilledUsageTYPE of this default. */
    public String text;

    /** The header description of this record. To be used if the UnbilledUsageTYPE of this default. */
    public String header;

    /** The numbers of events contributing to this record */
    public Integer events;

    /**
     * Shallow copy: the clone shares the same usageTypes list, so changing one record's list
     * changes the other's.
     */
    @Override
    public UnbilledUsageRecord clone() throws CloneNotSupportedException {
        return (UnbilledUsageRecord) super.clone();
    }
}
