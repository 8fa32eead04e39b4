/*
 * One traffic quota read from JSON: an unlimited flag, an amount and its unit.
 */
package no.talrimex.faktura.data.salestip;

import java.io.Serializable;

import org.json.JSONObject;

public class SalesTipTrafficQuota implements Serializable {

    public boolean isUnlimited;
    public double amount;
    public String unit;

    public SalesTipTrafficQuota(JSONObject quota) {
        // A null object leaves false, 0.0 and null. A missing amount key becomes NaN.
        if (quota != null) {
            isUnlimited = quota.optBoolean("unlimited");
            amount = quota.optDouble("amount");
            unit = quota.optString("unit");
        }
    }
}
