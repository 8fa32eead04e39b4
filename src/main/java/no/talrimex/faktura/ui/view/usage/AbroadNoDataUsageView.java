/*
 * Builds a fixed-layout prompt shown abroad when no data is available. It inflates its children
 * into itself, finds the buy button, price footer and description, then sets vertical centred
 * styling and an initial price. Callers then fill the price, pick the description wording and
 * attach a click listener to the buy button.
 */
package no.talrimex.faktura.ui.view.usage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.ui.UiHelper;

public class AbroadNoDataUsageView extends LinearLayout {

	private Button mBuyButton;
	private TextView mDescriptionView;
	private TextView mPriceView;
	public AbroadNoDataUsageView(Context context) {
		super(context);
		initView();
	}

	public AbroadNoDataUsageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public AbroadNoDataUsageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Order matters: the layout must be inflated before findViews, and findViews must run before
	 * setPrice, or the lookups return null and setPrice fails. The price is seeded with a
	 * formatted 0.0 so the footer always shows a price until the caller sets one.
	 */
	private void initView() {
		inflateLayout();
		findViews();
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setBackgroundResource(R.drawable.selector_usage_abroad);
		setPrice(UiHelper.NumberFormat.formatPrice(0.0));
	}

	private void inflateLayout() {
		// Passing true attaches the inflated children directly to this view, which is why
		// findViewById on this view can find them right after.
		LayoutInflater.from(getContext()).inflate(R.layout.view_data_usage_no_data_abroad, this, true);
	}

	private void findViews() {
		mBuyButton = (Button) findViewById(R.id.buy_button);
		mPriceView = (TextView) findViewById(R.id.footer);
		mDescriptionView = (TextView) findViewById(R.id.description);
	}

	public void setBuyButtonClickListener(View.OnClickListener onClickListener) {
		mBuyButton.setOnClickListener(onClickListener);
	}
	
	public void setPrice(String price) {
		mPriceView.setText(price);
	}

	/**
	 * true selects the business wording and false the standard wording; nothing else in the view
	 * changes.
	 */
	public void setCorporateSubscription(boolean isCorporate) {
		mDescriptionView.setText(isCorporate ? R.string.abroad_no_data_notification_description_business : R.string.abroad_no_data_notification_description);
	}
}
