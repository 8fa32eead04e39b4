/*
 * Builds the text pieces of a sales tip: quota lines for unlimited usage, voice, SMS, MMS, data
 * and data choke, lists of addon and campaign product names, and price strings. It also styles a
 * choke disclaimer and a struck-through original price. Quota methods read the ProductInformation
 * interface and treat a null quota as absent. Each returns either an empty string or one line
 * ending in a newline, optionally prefixed with a dash, so callers can concatenate them directly.
 * Labels come from string resources.
 */
package no.talrimex.faktura.ui.salestips;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.salestip.SalesTipProductInformationUtils;
import no.talrimex.faktura.data.salestip.SalesTipProduct;
import no.talrimex.faktura.data.salestip.SalesTipProductInformation;
import no.talrimex.faktura.data.salestip.SalesTipTrafficQuota;
import no.talrimex.faktura.data.subscription.Price;

/**
 * A utility class that provides various dynamic texts for use when constructing sales tips.
 */
public class SalesTipHelper {

    /**
     * One span instance is shared by every call to getStrikeThroughPriceInformation and attached
     * to each text it returns.
     */
    private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();

    /**
     * Represents basic product information that can be added within a sales tip
     */
    public interface ProductInformation {
        SalesTipTrafficQuota getIncludedSmsQuota();

        SalesTipTrafficQuota getIncludedMmsQuota();

        SalesTipTrafficQuota getIncludedDataQuota();
        /**
         * A non-null choke quota makes getFreeUsageText leave Data out of the unlimited list, and
         * makes getDataQuota fall back to the choke amount.
         */
        SalesTipTrafficQuota getDataChokeQuota();

        SalesTipTrafficQuota getIncludedVoiceQuota();
    }

    /**
     * Represents campaign information that can be added within a sales tip
     */
    public interface CampaignInformation {
        List<SalesTipProduct> getCampaignChanges();
    }

    /**
     * Collects the quota kinds marked unlimited in the fixed order Data, SMS, MMS, voice, then
     * joins them after the free-usage label using commas and the localized word for and. Example:
     * unlimited SMS and voice with showDashOption gives "- <label> SMS <and> <voice>" plus a
     * newline.
     */
    public static String getFreeUsageText(Context context, ProductInformation product, boolean showDashOption) {
        String freeUsageText;

        ArrayList<String> freeUsageOptions = new ArrayList<>();
        if (showDashOption) {
            freeUsageText = "- " + TelenorApplication.getContext().getString(R.string.subscription_change_free_usage_of) + " ";
        } else {
            freeUsageText = TelenorApplication.getContext().getString(R.string.subscription_change_free_usage_of) + " ";
        }

        // Unlimited data only counts as free usage when no choke quota is set.
        if (product.getIncludedDataQuota() != null && product.getIncludedDataQuota().isUnlimited && product.getDataChokeQuota() == null) {
            freeUsageOptions.add("Data");
        }
        if (product.getIncludedSmsQuota() != null && product.getIncludedSmsQuota().isUnlimited) {
            freeUsageOptions.add("SMS");
        }
        if (product.getIncludedMmsQuota() != null && product.getIncludedMmsQuota().isUnlimited) {
            freeUsageOptions.add("MMS");
        }
        if (product.getIncludedVoiceQuota() != null && product.getIncludedVoiceQuota().isUnlimited) {
            freeUsageOptions.add(context.getString(R.string.common_voice));
        }

        // At most four options can be added, so the cases cover every possible size. With none,
        // the whole text becomes empty, including the label and dash.
        switch (freeUsageOptions.size()) {
            case 0:
                freeUsageText = "";
                break;
            case 1:
                freeUsageText += freeUsageOptions.get(0) + "\n";
                break;
            case 2:
                freeUsageText +=
                        freeUsageOptions.get(0) + " " +
                                TelenorApplication.getContext().getString(R.string.common_and) + " " +
                                freeUsageOptions.get(1) + "\n";
                break;
            case 3:
                freeUsageText +=
                        freeUsageOptions.get(0) + ", " +
                                freeUsageOptions.get(1) + " " +
                                TelenorApplication.getContext().getString(R.string.common_and) + " " +
                                freeUsageOptions.get(2) + "\n";
                break;
            case 4:
                freeUsageText +=
                        freeUsageOptions.get(0) + ", " +
                                freeUsageOptions.get(1) + " , " +
                                freeUsageOptions.get(2) + " " +
                                TelenorApplication.getContext().getString(R.string.common_and) + " " +
                                freeUsageOptions.get(3) + "\n";
                break;
        }

        return freeUsageText;
    }

    /**
     * Returns one line with the voice amount and its label, but only when a voice quota exists, is
     * not unlimited and has a positive amount. Otherwise it returns an empty string and the dash
     * is discarded. Example: amount 100 without dash gives "100 <label>" and a newline.
     */
    public static String getIncludedVoiceQuota(ProductInformation product, boolean showDashOption) {
        String includedVoiceQuotaString;
        String includedVoiceQuota = "";

        if (showDashOption) {
            includedVoiceQuotaString = "- ";
        } else {
            includedVoiceQuotaString = "";
        }

        if (product.getIncludedVoiceQuota() != null && !product.getIncludedVoiceQuota().isUnlimited && product.getIncludedVoiceQuota().amount > 0) {
            // The amount is cast to int before becoming text, so any fractional value is
            // truncated.
            includedVoiceQuota += (int) product.getIncludedVoiceQuota().amount + "";
        }

        if (includedVoiceQuota.length() > 0) {
            includedVoiceQuotaString += includedVoiceQuota + " " + TelenorApplication.getContext().getString(R.string.change_subscription_included_voice) + "\n";
        } else {
            // Reset so that the dash prefix is never returned on its own.
            includedVoiceQuotaString = "";
        }

        return includedVoiceQuotaString;
    }


    /**
     * Follows the same rules as getIncludedVoiceQuota, with the SMS label placed after the amount.
     */
    public static String getSMSQuota(ProductInformation product, boolean showDashOption) {
        String includedSMSQuota = "";
        String includedSMSQuotaString;

        if (showDashOption) {
            includedSMSQuotaString = "- ";
        } else {
            includedSMSQuotaString = "";
        }

        if (product.getIncludedSmsQuota() != null && !product.getIncludedSmsQuota().isUnlimited && product.getIncludedSmsQuota().amount > 0) {
            includedSMSQuota += ((int) product.getIncludedSmsQuota().amount) + " " + TelenorApplication.getContext().getString(R.string.change_subscription_included_sms);
        }

        if (includedSMSQuota.length() > 0) {
            includedSMSQuotaString += includedSMSQuota + "\n";
        } else {
            includedSMSQuotaString = "";
        }
        return includedSMSQuotaString;
    }

    /**
     * Follows the same rules as getSMSQuota, using the MMS quota and label.
     */
    public static String getMMSQuota(ProductInformation product, boolean showDashOption) {

        String mmsQuotaText;
        String mmsQuota = "";
        if (showDashOption) {
            mmsQuotaText = "- ";
        } else {
            mmsQuotaText = "";
        }

        if (product.getIncludedMmsQuota() != null && !product.getIncludedMmsQuota().isUnlimited && product.getIncludedMmsQuota().amount > 0) {
            mmsQuota += ((int) product.getIncludedMmsQuota().amount) + " " + TelenorApplication.getContext().getString(R.string.change_subscription_included_mms);
        }

        if (mmsQuota.length() > 0) {
            mmsQuotaText += mmsQuota + "\n";
        } else {
            mmsQuotaText = "";
        }
        return mmsQuotaText;
    }

    /**
     * Uses the included data amount when it is limited and positive; otherwise it falls back to
     * the choke quota amount. dataAmount is appended after the label in both cases. The choke
     * branch has no positive-amount condition, so a choke amount of 0 still produces a line.
     */
    public static String getDataQuota(ProductInformation product, String dataAmount, boolean showDashOption) {
        String includedDataQuotaString;
        String includedDataQuota = "";

        if (showDashOption) {
            includedDataQuotaString = "- ";
        } else {
            includedDataQuotaString = "";
        }

        if (product.getIncludedDataQuota() != null && !product.getIncludedDataQuota().isUnlimited && product.getIncludedDataQuota().amount > 0) {
            includedDataQuota += ((int) product.getIncludedDataQuota().amount) + " " + TelenorApplication.getContext().getString(R.string.change_subscription_included_data) + " " + dataAmount;
        } else if (product.getDataChokeQuota() != null) {
            includedDataQuota += ((int) product.getDataChokeQuota().amount) + " " + TelenorApplication.getContext().getString(R.string.change_subscription_included_data) + " " + dataAmount;
        }

        if (includedDataQuota.length() > 0) {
            includedDataQuotaString += includedDataQuota + "\n";
        } else {
            includedDataQuotaString = "";
        }
        return includedDataQuotaString;
    }


    /**
     * Fills the bandwidth disclaimer resource with the choke amount followed by a space as its
     * format argument. Returns an empty string when there is no choke quota.
     */
    public static String getDataChokeQuota(ProductInformation product, boolean showDashOption) {
        return product.getDataChokeQuota() != null ?
                (showDashOption ? "- " : "") + TelenorApplication.getAppResources().getString(R.string.change_subscription_data_bandwidth_disclaimer, ((int) product.getDataChokeQuota().amount) + " ") : "";
    }


    /**
     * @param productInfo - The entire product info text
     * @param dataChokeQuota - The quota information related to the data choke, found at the end of
     *                       productInfo. If this is an empty string, nothing is italiced.
     * @return Italiced data choke info, with a relative font size to the whole description
     */
    public static SpannableString decorateProductInfo(String productInfo, String dataChokeQuota) {
        // Styles the last dataChokeQuota.length() characters, so dataChokeQuota must be a suffix
        // no longer than productInfo. Example: lengths 50 and 20 style characters 30 to 50. An
        // empty quota gives an empty range.
        SpannableString spannableProduct = decorateProductInfo(productInfo, productInfo.length() - dataChokeQuota.length(), productInfo.length());
        return spannableProduct;
    }

    /**
     * Applies italic and 87.5% relative size to the range from start inclusive to end exclusive;
     * both spans use flags 0.
     */
    public static SpannableString decorateProductInfo(String description, int from, int to) {
        SpannableString spannableDescription = new SpannableString(description);
        spannableDescription.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), from, to, 0);
        spannableDescription.setSpan(new RelativeSizeSpan(0.875f), from, to, 0);
        return spannableDescription;
    }

    /**
     * A null list gives an empty string. Each name ends with a newline and gets a dash prefix when
     * prependBullet is set.
     */
    public static String getAddonProducts(List<SalesTipProduct> addonProducts, boolean prependBullet) {
        String addonProductsString = "";
        if (addonProducts != null) {
            for (SalesTipProduct addonProduct : addonProducts) {
                addonProductsString += prependBullet ? "- " + addonProduct.name + "\n" : addonProduct.name + "\n";
            }
        }
        return addonProductsString;
    }

    /**
     * A missing monthly price yields a fixed English message instead of a price. Otherwise the
     * formatted price from SalesTipProductInformationUtils gets a ",-" suffix.
     */
    public static String getPrice(SalesTipProductInformation productInformation, boolean getDiscountPrice) {
        if(productInformation.monthlyPrice == null) return "Monthly price not found";
        return SalesTipProductInformationUtils.getPrice(productInformation, getDiscountPrice) + ",-";
    }

    /**
     * Formats the list the same way as getAddonProducts.
     */
    public static String getCampaignProducts(List<SalesTipProduct> campaignProducts, boolean prependBullet) {
        String campaignProductsString = "";
        if (campaignProducts != null) {
            for (SalesTipProduct campaignProduct : campaignProducts) {
                campaignProductsString += prependBullet ? "- " + campaignProduct.name + "\n" : campaignProduct.name + "\n";
            }
        }
        return campaignProductsString;
    }

    public static Spanned getStrikeThroughPriceInformation(Price price) {
        Spannable stringPriceInformation;
        // A null price is shown as "0,-". The amount is cast to int for display.
        int discountedPrice = price == null ? 0 : (int) price.getAmount();


        if (price != null && price.isDiscounted()) {
            // The original amount is shown in red, followed by seven non-breaking spaces and then
            // the discounted amount.
            Spanned spannedPriceInformation = Html.fromHtml("<font color=red>" +
                            price.getOriginalAmount() +
                            ",-</font>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                            discountedPrice + ",-"
            );

            stringPriceInformation = (Spannable) spannedPriceInformation;
            int priceTextFrom = 0;
            // The font tag adds no characters to the parsed text, so the strike-through covers
            // exactly the original amount plus ",-". Example: an original amount of 399 gives the
            // range 0 to 5 over "399,-".
            int priceTextTo = (price.getOriginalAmount() + "").length() + 2;
            stringPriceInformation.setSpan(STRIKE_THROUGH_SPAN, priceTextFrom, priceTextTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            Spanned spannedPriceInformation = Html.fromHtml(discountedPrice + ",-");
            stringPriceInformation = (Spannable) spannedPriceInformation;
        }

        return stringPriceInformation;
    }
}
