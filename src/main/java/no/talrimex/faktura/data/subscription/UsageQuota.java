package no.talrimex.faktura.data.subscription;

import java.io.Serializable;

/** The usage quota for a subscription. */
public class UsageQuota implements Serializable  {
    /** The type of data */
    public static enum TRAFFICTYPE { 
        /**
         * Mapped one by one by the quota getters in SubscriptionProduct; BANDWIDTH has no getter
         * there.
         */
        DATA, 
        SMS, 
        MMS, 
        BANDWIDTH,
        TALK
    }

    
    /** The Bulk, unlimited, ... */
    public static enum QUOTATYPE { 
        BULK, 
        UNLIMITED,
        PERIODIC
    }
    /**
     * value is read in the given unit, so the same number means different amounts for different
     * units.
     */
    public TRAFFICTYPE trafficType;
    public QUOTATYPE quotaType;
    public String name;
    public String unit;
    public int value;
}
