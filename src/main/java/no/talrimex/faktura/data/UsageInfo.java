/*
 * Serializable usage record kept in private fields with one setter and one getter each. Nothing is
 * validated, derived or cross-checked, so balance is not computed from assigned and consumed, and
 * callers must keep the three consistent themselves.
 */
package no.talrimex.faktura.data;

import java.io.Serializable;

public class UsageInfo implements Serializable {

    /**
     * Traffic type and usage type are free strings here, not the UsageType enum that
     * IncludedQuota_v2 uses, so any comparison is string-based.
     */
    private String mTrafficType;
    private String mUsageType;
    private String mDescription;
    private String mUnit;
    /**
     * Counts are int; unset they read 0, while unset strings read null and unset flags read false.
     */
    private int mAssigned;
    private int mConsumed;
    private int mBalance;
    /**
     * Validity bounds are kept as raw strings; nothing here parses or orders them.
     */
    private String mValidFrom;
    private String mValidTo;
    private boolean mIsIncluded;
    private boolean mIsPeriodic;

    public UsageInfo() {

    }

    public void setTrafficType(String trafficType) {
        mTrafficType = trafficType;
    }

    public void setUsageType(String usageType) {
        mUsageType = usageType;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public void setAssigned(int assigned) {
        mAssigned = assigned;
    }

    public void setConsumed(int consumed) {
        mConsumed = consumed;
    }

    public void setBalance(int balance) {
        mBalance = balance;
    }

    public void setValidFrom(String validFrom) {
        mValidFrom = validFrom;
    }

    public void setValidTo(String validTo) {
        mValidTo = validTo;
    }

    public void setIsIncluded(boolean isIncluded) {
        mIsIncluded = isIncluded;
    }

    public void setIsPeriodic(boolean isPeriodic) {
        mIsPeriodic = isPeriodic;
    }

    public String getTrafficType() {
        return mTrafficType;
    }

    public String getUsageType() {
        return mUsageType;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getUnit() {
        return mUnit;
    }

    public int getAssigned() {
        return mAssigned;
    }

    public int getConsumed() {
        return mConsumed;
    }

    public int getBalance() {
        return mBalance;
    }

    public String getValidFrom() {
        return mValidFrom;
    }

    public String getValidTo() {
        return mValidTo;
    }

    public boolean getIsIncluded() {
        return mIsIncluded;
    }

    public boolean getIsPeriodic() {
        return mIsPeriodic;
    }

}
