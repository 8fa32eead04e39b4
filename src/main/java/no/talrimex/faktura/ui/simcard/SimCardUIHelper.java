/*
 * Turns SimCard data into display values: a localised type label, a device model string, a SIM
 * icon chosen from brand, network and barring state, and a barring check. All methods are static
 * and the private constructor stops instances being made.
 */
package no.talrimex.faktura.ui.simcard;

import android.content.Context;
import android.graphics.drawable.Drawable;

import no.talrimex.faktura.R;
import no.talrimex.faktura.data.mobilesubscription.SimCard;

public class SimCardUIHelper {

    private SimCardUIHelper() {
    }

    /**
     * Returns an empty string for a null card, for a null type, or for a type that has no label
     * here.
     */
    public static String getType(Context context, SimCard simCard) {
        String type;
        if (simCard != null && simCard.simCardType != null) {
            switch (simCard.simCardType) {
                case MAIN:
                    type = context.getString(R.string.simcards_type_main);
                    break;
                case TWIN:
                    type = context.getString(R.string.simcards_type_twin);
                    break;
                case DATACARD1:
                    type = context.getString(R.string.simcards_type_datacard1);
                    break;
                case DATACARD2:
                    type = context.getString(R.string.simcards_type_datacard2);
                    break;
                case DATA_SIM:
                    type = context.getString(R.string.simcards_type_data_sim);
                    break;
                case DATA_SIM2:
                    type = context.getString(R.string.simcards_type_data_sim2);
                    break;
                default:
                    type = "";
            }
        } else {
            type = "";
        }

        return type;
    }

    /**
     * Prefixes the vendor unless the model already starts with it, ignoring case. For example,
     * vendor "Acme" with model "X1" gives "Acme X1", while model "acme X1" is kept as it is. Both
     * model and vendor must be non-null whenever device information is present.
     */
    public static String getModel(Context context, SimCard simCard) {
        String model;
        if (simCard != null && simCard.mobileDeviceInformation != null) {
            model = simCard.mobileDeviceInformation.model;
            if (!model.toLowerCase().startsWith(
                    simCard.mobileDeviceInformation.vendor.toLowerCase())) {
                model = simCard.mobileDeviceInformation.vendor + " "
                        + simCard.mobileDeviceInformation.model;
            }
        } else {
            model = "";
        }

        return model;
    }

    /**
     * Unlike getType and getModel, this method needs a non-null simCard. Brand "telenor" in any
     * case selects one icon family, and any other brand, null included, selects the other. Within
     * each family, network "3G" or "4G" picks the set, and a barred state takes priority over
     * every other choice. The golden icon is used only for an unbarred 4G card of the "telenor"
     * brand. A barred card on any other network gets the same barred icon for both brands.
     */
    public static Drawable getIcon(Context context, SimCard simCard, String brand) {
        int iconDrawableId;
        if ("telenor".equalsIgnoreCase(brand)) {
            if ("3G".equalsIgnoreCase(simCard.network)) {
                if (isBarred(simCard)) {
                    iconDrawableId = R.drawable.icon_sim_3g_barred;
                } else {
                    iconDrawableId = R.drawable.icon_sim_3g;
                }
            } else if ("4G".equalsIgnoreCase(simCard.network)) {
                if (isBarred(simCard)) {
                    iconDrawableId = R.drawable.icon_sim_4g_barred;
                } else if (simCard.isGolden) {
                    iconDrawableId = R.drawable.icon_sim_4g_golden;
                } else {
                    iconDrawableId = R.drawable.icon_sim_4g;
                }
            } else {
                if (isBarred(simCard)) {
                    iconDrawableId = R.drawable.icon_sim_barred;
                } else {
                    iconDrawableId = R.drawable.icon_sim;
                }
            }
        } else {
            if ("3G".equalsIgnoreCase(simCard.network)) {
                if (isBarred(simCard)) {
                    iconDrawableId = R.drawable.icon_djuice_sim_3g_barred;
                } else {
                    iconDrawableId = R.drawable.icon_djuice_sim_3g;
                }
            } else if ("4G".equalsIgnoreCase(simCard.network)) {
                if (isBarred(simCard)) {
                    iconDrawableId = R.drawable.icon_djuice_sim_4g_barred;
                } else {
                    iconDrawableId = R.drawable.icon_djuice_sim_4g;
                }
            } else {
                if (isBarred(simCard)) {
                    iconDrawableId = R.drawable.icon_sim_barred;
                } else {
                    iconDrawableId = R.drawable.icon_djuice_sim;
                }
            }
        }

        return context.getResources().getDrawable(iconDrawableId);
    }

    /**
     * Null-safe: a card without a barring status counts as not barred.
     */
    public static boolean isBarred(SimCard simCard) {
        return simCard.barringStatus != null && simCard.barringStatus.barred;
    }
}
