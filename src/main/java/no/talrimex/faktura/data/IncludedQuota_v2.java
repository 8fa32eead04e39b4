/*
 * Holds one included quota: its numeric value, name, unit string, usage type and quota kind.
 */
package no.talrimex.faktura.data;

import no.talrimex.faktura.data.usage.UsageType;

public class IncludedQuota_v2 {

    public enum QuotaType {
        BULK,
        UNLIMITED,
        PERIODIC
    }

    public long value;
    public String name;
    public QuotaType quotaType;
    public UsageType type;
    public String unit;
}
