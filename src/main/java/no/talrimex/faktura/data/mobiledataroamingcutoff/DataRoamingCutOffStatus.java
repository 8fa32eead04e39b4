/*
 * Serializable snapshot of a subscription's data roaming cut-off: the current limit, consumption
 * with its unit, balance, monthly-limit settings and top-up options. The top-up information starts
 * as an empty object rather than null.
 */
package no.talrimex.faktura.data.mobiledataroamingcutoff;

import java.io.Serializable;

public class DataRoamingCutOffStatus implements Serializable {

    public TopupInformation topupInformation = new TopupInformation();
    public int currentLimit;
    public int consumption;
    /**
     * A free-form unit string that applies to consumption; currentLimit and balance have no unit
     * field of their own.
     */
    public String consumptionUnit;
    public int balance;


    public String limitMonthExpireTime;
    public boolean limitMonthEnabled;
    public boolean consumptionNotificationEnabled;
    @Deprecated
    public Limit limitMonth;
    @Deprecated
    public boolean isAllowedToDisableLimitMonth;
    @Deprecated
    public boolean userIsAllowedToChangeLimits;

    public boolean userHasDataRoamingCutoff;

}
