/*
 * Binds a list of subscription products to list rows, where position 0 is the customer's current
 * subscription and later positions are alternatives. Rows are recycled through a ViewHolder kept
 * in each view's tag, and updateContent sets every widget on each bind so nothing from a previous
 * item shows through. Only position 0 filters discounts and bindings to the subscribed ones and
 * prices itself from those discounts. Positions 0 and 1 carry section headers. Taps on the choose
 * button go to the listener registered with setOnChooseButtonClickListener.
 */
package no.talrimex.faktura.ui.subscription;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.salestip.SalesTipProductUtils;
import no.talrimex.faktura.bl.subscription.PriceUtils;
import no.talrimex.faktura.bl.subscription.SubscriptionProductBindingUtils;
import no.talrimex.faktura.bl.subscription.SubscriptionProductCampaingUtils;
import no.talrimex.faktura.bl.subscription.SubscriptionUtils;
import no.talrimex.faktura.data.salestip.SalesTipProduct;
import no.talrimex.faktura.data.subscription.SubscriptionProduct;
import no.talrimex.faktura.data.subscription.SubscriptionProductBinding;
import no.talrimex.faktura.data.subscription.SubscriptionProductCampaign;
import no.talrimex.faktura.ui.salestips.SalesTipHelper;
import no.talrimex.faktura.ui.view.CustomTypeFaceSpan;
import no.talrimex.faktura.util.FontManager;

public class SubscriptionProductAdapter extends ArrayAdapter<SubscriptionProduct> {

	public interface OnChooseButtonClickListener {
		void onChooseButtonClick(SubscriptionProduct subscriptionProductType);
	}

	/**
	 * May stay null, in which case clicks are ignored. It is read at click time, so a listener set
	 * after rows are bound still receives clicks.
	 */
	private OnChooseButtonClickListener mOnChooseButtonClickListener;

	public SubscriptionProductAdapter(Context context, List<SubscriptionProduct> subscriptionProductTypeList) {
		super(context, R.layout.list_item_subscription_product, subscriptionProductTypeList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView already carries its ViewHolder from inflateView, so only new
		// views are inflated.
		View resultView = convertView;
		if (resultView == null) {
			resultView = inflateView();
		}

		ViewHolder holder = (ViewHolder) resultView.getTag();
		updateContent(holder, position);
		return resultView;
	}

	private View inflateView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null parent; the holder is stored as the tag so getView can reuse its
		// lookups.
		View resultView = layoutInflater.inflate(R.layout.list_item_subscription_product, null);
		ViewHolder holder = new ViewHolder(resultView);
		resultView.setTag(holder);

		return resultView;
	}

	private void updateContent(ViewHolder holder, int position) {
		final SubscriptionProduct subscriptionProductType = getItem(position);

		holder.name.setText(subscriptionProductType.name);
		// Hidden for a product already subscribed to, so it cannot be chosen again.
		holder.chooseButton.setVisibility(subscriptionProductType.isSubscribed ? View.GONE : View.VISIBLE);

		//add download speed bandwidth
		String bandwidth = SubscriptionUtils.getDownloadBandWidth(subscriptionProductType);
		//update and handle data quota label
		final String dataChokeQuota = SalesTipHelper.getDataChokeQuota(subscriptionProductType, false);

		String summary = SalesTipHelper.getFreeUsageText(getContext(), subscriptionProductType, false)
				+ SalesTipHelper.getIncludedVoiceQuota(subscriptionProductType, false)
                + SalesTipHelper.getSMSQuota(subscriptionProductType, false)
                + SalesTipHelper.getMMSQuota(subscriptionProductType, false)
				+ SalesTipHelper.getDataQuota(subscriptionProductType, bandwidth, false)
				+ dataChokeQuota;
		// The quota parts are joined, then flattened to one line: parts "A\n" and "B\n" give
		// "A\nB\n", which is trimmed to "A\nB" and shown as "A B". An all-empty join hides the
		// description.
		summary = summary.trim().replace("\n", " ");
		holder.description.setVisibility(summary.length() == 0 ? View.GONE : View.VISIBLE);
		holder.description.setText(SalesTipHelper.decorateProductInfo(summary, dataChokeQuota));

		List<SubscriptionProductCampaign> currentDiscounts = subscriptionProductType.discounts;
		// Only the current subscription narrows its discounts to the subscribed ones; the same
		// filtered list later drives its price.
		if (position == 0) {
			currentDiscounts = SubscriptionProductCampaingUtils.filterSubscribedDiscounts(currentDiscounts);
		}
		List<SalesTipProduct> filteredCampaignChenges = SalesTipProductUtils.filterBySubscriptionProductCampaign(subscriptionProductType.getCampaignChanges(), currentDiscounts);

		// The offers row appears only when some campaign changes remain after filtering against
		// the discounts.
		if (filteredCampaignChenges.size() != 0) {
			holder.offers.setVisibility(View.VISIBLE);

			String offersPrefix = getContext().getString(R.string.choose_subscription_offers).toUpperCase();
			String offersTextItems = offersPrefix + "\n" + SalesTipHelper.getCampaignProducts(filteredCampaignChenges, true);
			SpannableString offersText = new SpannableString(offersTextItems);
			// Bold covers only the uppercased prefix: a 6-character prefix spans indices 0 to 5,
			// leaving the newline and the items in the normal face.
			offersText.setSpan(new CustomTypeFaceSpan(FontManager.getInstance().getByTtfName(FontManager.TtfName.BOLD)), 0, offersPrefix.length(), 0);

			holder.offers.setText(offersText);
		} else {
			holder.offers.setVisibility(View.GONE);
		}

		// Bindings are shown only for position 0, and only those filtered as subscribed. Every
		// other row hides them, which also clears state left by a recycled view.
		if (position == 0) {
			List<SubscriptionProductBinding> bindings = SubscriptionProductBindingUtils.filterSubscribed(subscriptionProductType.bindings);
			if (bindings.size() != 0) {
				holder.bindings.setVisibility(View.VISIBLE);

				String bindingsPrefix = getContext().getString(R.string.choose_subscription_bindings).toUpperCase();
				String bindingsTextItems = bindingsPrefix + "\n" + SubscriptionUIHelper.buildBindingString(bindings, true);
				SpannableString bindingsText = new SpannableString(bindingsTextItems);
				bindingsText.setSpan(new CustomTypeFaceSpan(FontManager.getInstance().getByTtfName(FontManager.TtfName.BOLD)), 0, bindingsPrefix.length(), 0);

				holder.bindings.setText(bindingsText);
			} else {
				holder.bindings.setVisibility(View.GONE);
			}
		} else {
			holder.bindings.setVisibility(View.GONE);
		}

		//update headers
		switch (position) {
			case 0:
				holder.headerContainer.setVisibility(View.VISIBLE);
				holder.headerTitle.setText(getContext().getText(R.string.choose_subscription_header_active_now));
				break;
			case 1:
				holder.headerContainer.setVisibility(View.VISIBLE);
				holder.headerTitle.setText(getContext().getText(R.string.choose_subscription_header_other_subscriptions));
				break;
			default:
				holder.headerContainer.setVisibility(View.GONE);
		}

		// A new listener is set on every bind, so a click reports this position's item and not the
		// one a recycled view last showed.
		holder.chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mOnChooseButtonClickListener) {
					mOnChooseButtonClickListener.onChooseButtonClick(subscriptionProductType);
				}
			}
		});

		// The current subscription's price is built from its prices and the discounts filtered
		// above; other rows use the product's own monthly price.
		if (position == 0) {
            holder.price.setText(SalesTipHelper.getStrikeThroughPriceInformation(PriceUtils.createMonthlyPrice(subscriptionProductType.prices, currentDiscounts)));
        } else {
            holder.price.setText(SalesTipHelper.getStrikeThroughPriceInformation(subscriptionProductType.getMonthlyPrice()));
        }
	}

	public void setOnChooseButtonClickListener(OnChooseButtonClickListener mOnChooseButtonClickListener) {
		this.mOnChooseButtonClickListener = mOnChooseButtonClickListener;
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated view.
	 */
	static class ViewHolder {

		public final TextView name;
		public final TextView description;
		public final TextView offers;
		public final TextView bindings;
		public final TextView price;
		public final Button chooseButton;

		public final View headerContainer;
		public final TextView headerTitle;

		public ViewHolder(View resultView) {
			name = (TextView) resultView.findViewById(R.id.name);
			description = (TextView) resultView.findViewById(R.id.description);
			offers = (TextView) resultView.findViewById(R.id.offers);
			bindings = (TextView) resultView.findViewById(R.id.bindings);
			price = (TextView) resultView.findViewById(R.id.price);
			chooseButton = (Button) resultView.findViewById(R.id.choose_button);

			headerContainer = resultView.findViewById(R.id.header_container);
			headerTitle = (TextView) resultView.findViewById(R.id.header_title);
		}
	}
}
