/*
 * Serializable quota on a product: the quota kind, traffic type, amount, unit and name. The amount
 * is a boxed Long, so unlike a primitive it may be null.
 */
package no.talrimex.faktura.data.mobileproduct;

import java.io.Serializable;

public class UsageQuota implements Serializable {

    public QUOTA_TYPE quotaType;
    public TYPE trafficType;
    public Long value;
    public UNIT unit;
    public String name;

    public enum TYPE {
        TALK, SMS, MMS, DATA, BANDWIDTH
    }

    public enum QUOTA_TYPE {
        BULK, UNLIMITED, PERIODIC
    }

    public enum UNIT {
        SMS, MMS, MINUTES, MB, GB, MBPS
    }
}
