package no.talrimex.faktura.data.salestip;

import java.io.Serializable;

/**
 * This class contains all the categories related to a salestip main data
 * structure.
 *
 */
public class SalesTip implements Serializable, Comparable {

    public String salesTipId;
    public String teaserHeader;
    public String descriptionHeader;
    public String descriptionBody;
    public String teaserBody;
    public SALES_TIP_TYPE salesTipCategory;
    public SalesTipSubscription subscription;
    public SalesTipProductInformation salesTipProductInformation;
    public String imageURL;
    public SALES_TIP_PRODUCT_TYPE salesTipProductType;
    public String externalLink;
    /**
     * Final and set only through getInstance, so every tip keeps the page it was made for.
     */
    public final PAGE_NAME pageName;
    public SalesTipProductInformation currentProductInformation;
    public SALES_TIP_ACTION_TYPE salesTipActionType;

    /* Tabs */
    public enum PAGE_NAME {
        SERVICES("Services"),
        SUBSCRIPTION_LIST("Forsiden"),
        SUBSCRIPTION("Abonnement"),
        WE_RECOMMEND("Mine tilbud"),
        INVOICE("Faktura");

        private String mName;

        PAGE_NAME(String name) {
            this.mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Possible sales tip categories.
     *
     */
    public enum SALES_TIP_TYPE {
        NEWSALE,

        UPSALE,

        RETENTION,

        GENERAL,
        /* CAMPAIGN : related campaign */
        CAMPAIGN,
        VAS,

        FALLBACK,

        UNKNOWN
    }

    /**
     * 1. MOBILE_BROADBAND - Sales tip is associated with a Mobile Broadband
     * (Data only) Subscription. 2. MOBILE_POSTPAID - Sales tip is associated
     * with a Postpaid Subscription. 3. MOBILE_PREPAID - Sales tip is associated
     * with a Prepaid Subscription. 4. MOBILE_TERMINAL - Sales tip is associated
     * with a mobile Terminal. 5. PSTN_LANDLINE - Sales tip is associated with a
     * PSTN Landline. 6. DSL_BROADBAND - Sales tip is associated with a DSL
     * Broadband. 7. DSL_VOIP - Some belongs to VOIP. 8. FALLBACK - Some belongs
     * to all cases.
     *
     */
    public enum SALES_TIP_PRODUCT_TYPE {
        MOBILE_BROADBAND,
        MOBILE_POSTPAID,
        MOBILE_PREPAID,
        MOBILE_TERMINAL,
        PSTN_LANDLINE,
        DSL_BROADBAND,
        DSL_VOIP,
        FALLBACK,
        SUPER_UNKNOWN
    }

    public enum SALES_TIP_ACTION_TYPE {
        CHANGE_SUBSCRIPTION,
        ORDER_SUBSCRIPTION,
        ORDER_ADDON_SERVICE,
        ORDER_BINDING,
        ORDER_CAMPAIGN,
        UNKNOWN,
        NEW_ADDON_SERVICE,
        INFO,
        NEW_CAMPAIGN_OR_BINDING,
        NEW_SUBSCRIPTION
    }


    /**
     * Orders by subscription endUserId, with tips that have no subscription first. Casts without
     * checking, so comparing with anything else throws ClassCastException. A null endUserId on
     * this side throws NullPointerException.
     */
    @Override
    public int compareTo(Object another) {
        if (this.subscription == null) {
            if (((SalesTip) another).subscription == null) {
                return 0;
            } else {
                return -1;
            }
        }
        if (((SalesTip) another).subscription == null) {
            return 1;
        }
        return this.subscription.endUserId
                .compareTo(((SalesTip) another).subscription.endUserId);
    }

    private SalesTip(PAGE_NAME pageName) {
        this.pageName = pageName;
    }

    /**
     * The only way to create a tip; pageName must be chosen when it is made.
     */
    public static SalesTip getInstance(PAGE_NAME pageName) {
        return new SalesTip(pageName);
    }
}
