/*
 * Static helpers that turn subscription data into display text; the private constructor keeps the
 * class from being instantiated.
 */
package no.talrimex.faktura.ui.subscription;

import android.content.Context;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.usage.DataUsageManager;
import no.talrimex.faktura.data.subscription.SubscriptionProductBinding;

public class SubscriptionUIHelper {
	private SubscriptionUIHelper() {
	}

	public static String buildBindingString(List<SubscriptionProductBinding> bindings, boolean addListChar) {
		String bindingsDescription = "";
		// A null or empty list yields an empty string. Bindings X and Y with addListChar give "-
		// X\n- Y\n", one line each.
		if (null != bindings) {
			for (SubscriptionProductBinding binding : bindings) {
				bindingsDescription += addListChar ? ("- " + binding.bindingName + "\n") : (binding.bindingName + "\n");
			}
		}
		return bindingsDescription;
	}

	public static String getBuyMoreDataButtonText(Context context, DataUsageManager.DataUsageStatus dataUsageStatus) {
		// Calling equals on the constant makes a null status fall through to the booster label.
		// Only the three listed statuses get the pay-as-you-go label.
		return context.getString(!DataUsageManager.DataUsageStatus.YOU_ARE_IN_PAY_AS_YOU_GO.equals(dataUsageStatus)
				&& !DataUsageManager.DataUsageStatus.YOU_HAVE_SPEND_ALL_YOUR_DATA.equals(dataUsageStatus)
				&& !DataUsageManager.DataUsageStatus.YOU_HAVE_NO_AVAILABLE_DATA.equals(dataUsageStatus)
				? R.string.data_usage_buy_booster : R.string.data_usage_buy_booster_paygo);
	}
}
