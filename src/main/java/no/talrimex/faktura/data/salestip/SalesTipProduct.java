/*
 * Parses one sales-tip product from JSON: its ids, name, offer type, bandwidth strings and five
 * traffic quotas. The getters expose the quotas through the ProductInformation interface of the
 * sales-tip UI helper. All parsing happens in the constructor.
 */
package no.talrimex.faktura.data.salestip;

import java.io.Serializable;

import no.talrimex.faktura.ui.salestips.SalesTipHelper;

import org.json.JSONObject;

public class SalesTipProduct implements Serializable, SalesTipHelper.ProductInformation {

    public int productId;
    public int mainSubProductId;
    public String name;
    public String features;
    public SALES_TIP_PRODUCT_OFFER_TYPE type;
    public String dataDownloadBandwidth;
    public String dataUploadBandwidth;
    public SalesTipTrafficQuota includedVoiceQuota;
    public SalesTipTrafficQuota includedSmsQuota;
    public SalesTipTrafficQuota includedMmsQuota;
    public SalesTipTrafficQuota includedDataQuota;
    public SalesTipTrafficQuota dataChokeQuota;

    public SalesTipProduct(JSONObject jsonObject) {
        // A null object leaves the ids at 0 and every reference field null, including all the
        // quotas.
        if (jsonObject != null) {
            productId = jsonObject.optInt("id");
            mainSubProductId = jsonObject.optInt("mainSubProductId");
            name = jsonObject.optString("name");
            // optString returns an empty string for a missing key, so the length check below keeps
            // type null in that case as well.
            String productType = jsonObject.optString("type");
            // A type string that is not one of the enum names leaves type null.
            // The string must match the constant name exactly, for example "ADD_ON".
            if (productType != null && productType.length() > 0) {
                try {
                    type = SALES_TIP_PRODUCT_OFFER_TYPE.valueOf(productType);
                } catch (IllegalArgumentException e) {
                    type = null;
                }
            }
            JSONObject usageQuotas = jsonObject.optJSONObject("usageQuotas");
            // Without a usageQuotas object every quota stays null. With one, each quota object is
            // created even when its own key is missing, and then holds only default values.
            if (usageQuotas != null) {
                includedVoiceQuota = new SalesTipTrafficQuota(usageQuotas.optJSONObject("includedVoiceQuota"));
                includedSmsQuota = new SalesTipTrafficQuota(usageQuotas.optJSONObject("includedSmsQuota"));
                includedMmsQuota = new SalesTipTrafficQuota(usageQuotas.optJSONObject("includedMmsQuota"));
                includedDataQuota = new SalesTipTrafficQuota(usageQuotas.optJSONObject("includedDataQuota"));
                dataChokeQuota = new SalesTipTrafficQuota(usageQuotas.optJSONObject("dataChokeQuota"));
                // Missing bandwidth keys become empty strings, not null.
                dataDownloadBandwidth = usageQuotas.optString("dataDownloadBandwidth");
                dataUploadBandwidth = usageQuotas.optString("dataUploadBandwidth");
            }
        }
    }

    @Override
    public SalesTipTrafficQuota getIncludedDataQuota() {
        return includedDataQuota;
    }

    @Override
    public SalesTipTrafficQuota getIncludedSmsQuota() {
        return includedSmsQuota;
    }

    @Override
    public SalesTipTrafficQuota getIncludedMmsQuota() {
        return includedMmsQuota;
    }

    @Override
    public SalesTipTrafficQuota getIncludedVoiceQuota() {
        return includedVoiceQuota;
    }

    @Override
    public SalesTipTrafficQuota getDataChokeQuota() {
        return dataChokeQuota;
    }

    /**
     * Matched by exact constant name in the constructor, so renaming a constant changes which JSON
     * strings are accepted.
     */
    public enum SALES_TIP_PRODUCT_OFFER_TYPE {
        NO,
        TERMINAL,
        SUBSCRIPTION,
        ADD_ON,
        BINDING,
        CAMPAIGN,
        MOBILE
    }
}
