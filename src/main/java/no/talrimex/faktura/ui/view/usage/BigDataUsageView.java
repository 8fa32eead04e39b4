/*
 * Extends the circular usage view to show a data counter with a title, a remaining-time label, a
 * throttling message, and speed and data badges. Each setter stores its input and calls display(),
 * which rebuilds all four sections from the stored fields and the inherited counter. The setData
 * overloads choose the circle type, sub-text and title from the counter type and whether the
 * counter's area zone is roaming. When the circle is resized, every text size is scaled by the
 * circle's size relative to a 200dp reference.
 */
package no.talrimex.faktura.ui.view.usage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.usage.DataUsageManager;
import no.talrimex.faktura.bl.usage.UsageAmountDisplayUtils;
import no.talrimex.faktura.bl.usage.UsageUnitUtils;
import no.talrimex.faktura.bl.usage.UsageUtils;
import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.CounterType;
import no.talrimex.faktura.data.IncludedQuota_v2;
import no.talrimex.faktura.data.UsageUnit;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.data.usage.UnbilledUsageRecord;
import no.talrimex.faktura.data.usage.UsageAmountDisplay;
import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.usage.UsageUiHelper;

public class BigDataUsageView extends UsageView {

	/**
	 * The font sizes are for a 200dp circle and get multiplied by the scaling ratio in
	 * onUsageCircleViewSizeChanged.
	 */
	private static final float FONT_SIZE_ORIGINAL_OTHER_INFO_IN_SP = 12.0f;
	private static final float FONT_SIZE_ORIGINAL_SUBUSAGE_IN_SP = 16.0f;
	private static final float FONT_SIZE_ORIGINAL_USAGE_IN_SP = 52.0f;
	private static final int CIRCLE_SIZE_ORIGINAL_IN_DP = 200;

	private boolean mIsBuyButtonVisible;

	private TextView mRemainingTime;
	private String mRemainingTimeString;

	private TextView mThrottlingView;

	private BadgeView mSpeedBadgeView;

	private Unbilled mUnbilled;
	private BadgeView mDataBadgeView;

	private IncludedQuota_v2 mIncluedBandwidth;

	private Button mBuyButton;

	private ViewGroup mContainer;

	private ViewGroup mTextContainer;

	private TextView mUsageTitle;

	/**
	 * Copied from the static flag when the view is constructed, so later changes to the static
	 * value do not affect this view; use setHideBadges to change it.
	 */
	private boolean mHideBadges = TelenorApplication.sHideUsageBadges;

	public BigDataUsageView(Context context) {
		super(context);
	}

	/**
	 * Sets the container margin of the {@link BigDataUsageView}
	 */
	public void setContainerMargin(int left, int top, int right, int bottom) {
		// The cast requires the container's layout params to be LinearLayout params. The margins
		// are changed on the existing params object in place.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
		params.setMargins(left, top, right, bottom);
	}

	@Override
	protected void inflateLayout() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_data_usage, this, true);
	}

	@Override
	protected void findViews() {
		// The superclass lookups run first so the inherited text views used in the size callback
		// are assigned.
		super.findViews();
		mRemainingTime = (TextView) findViewById(R.id.remaining_time);
		mThrottlingView = (TextView) findViewById(R.id.throttling);
		mSpeedBadgeView = (BadgeView) findViewById(R.id.speed_badge);
		mDataBadgeView = (BadgeView) findViewById(R.id.data_badge);
		mContainer = (ViewGroup) findViewById(R.id.container);
		mBuyButton = (Button) findViewById(R.id.buy_button);
		mTextContainer = (ViewGroup) findViewById(R.id.text_container);
		mUsageTitle = (TextView) findViewById(R.id.usage_title);

		// Thin
		setThin(true);
	}

	@Override
	public void setUsageTextColor(int resId) {
		// The superclass colours its own text views; the title is coloured here with the same
		// resolved colour.
		super.setUsageTextColor(resId);
		int color = getResources().getColor(resId);
		mUsageTitle.setTextColor(color);
	}

	public void setUsageTitle(String usageTitle) {
		mUsageTitle.setText(usageTitle);
	}

	public void setBuyButtonClickListener(OnClickListener onClickListener) {
		mBuyButton.setOnClickListener(onClickListener);
	}
	
	public void setBuyButtonText(String text) {
		mBuyButton.setText(text);
	}

	/**
	 * Sets the data on the view
	 */
	@Override
	public void setData(Counter_v2 counter) {
		super.setData(counter);
		// CounterType.FAKE.equals is null-safe, so a counter with no type falls through to the
		// last branch. Both typed branches pick the abroad title only for ROAMING and the domestic
		// title otherwise, including a null zone.
		if (CounterType.FAKE.equals(counter.counterType)) {
			setCircleType(CircleView.CircleType.NO_LIMIT);
			UsageAmountDisplay uad = UsageAmountDisplayUtils.getUsageAmountDisplay(counter);
			setUsageSub(uad.unit);

			if (AreaZoneType.ROAMING.equals(counter.areaZoneType)) {
				setUsageTitle(getContext().getString(R.string.usage_secondary_title_pay_as_you_go_abroad));
			} else {
				setUsageTitle(getContext().getString(R.string.usage_secondary_title_pay_as_you_go));
			}

		} else if (CounterType.PAY_AS_YOU_GO.equals(counter.counterType)) {
			setCircleType(CircleView.CircleType.LIMIT);
			setFullSpeedBandwidthAvailable(false);
			UsageAmountDisplay uad = UsageAmountDisplayUtils.getUsageAmountDisplay(counter);
			setUsageSub(uad.unit);

			if (AreaZoneType.ROAMING.equals(counter.areaZoneType)) {
				setUsageTitle(getContext().getString(R.string.usage_secondary_title_pay_as_you_go_abroad));
			} else {
				setUsageTitle(getContext().getString(R.string.usage_secondary_title_pay_as_you_go));
			}
		}else{
			// For any other counter type the title is blanked and the full-speed flag is set.
			setFullSpeedBandwidthAvailable(true);
			setUsageTitle("");
		}
		// The expiration string is recomputed for each counter, and display() then refreshes every
		// section with it.
		mRemainingTimeString = UsageUiHelper.getExpirationString(getContext(), counter);
		display();
	}

	/**
	 * Sets the data on the view
	 */
	@Override
	public void setData(UnbilledUsageRecord unbilledUsageRecord) {
		// Only the title is updated here; mRemainingTimeString keeps whatever the last counter or
		// setRemainingTime left.
		super.setData(unbilledUsageRecord);
		if (AreaZoneType.ROAMING.equals(unbilledUsageRecord.areaZoneType)) {
			setUsageTitle(getContext().getString(R.string.usage_secondary_title_pay_as_you_go_abroad));
		} else {
			setUsageTitle(getContext().getString(R.string.usage_secondary_title_pay_as_you_go));
		}
		display();
	}

	public void setRemainingTime(String remainingTime) {
		mRemainingTimeString = remainingTime;
		display();
	}

	public void setUnbilled(Unbilled unbilled) {
		mUnbilled = unbilled;
		display();
	}

	public void setIncludedBandwidth(IncludedQuota_v2 incluedBandwidth) {
		mIncluedBandwidth = incluedBandwidth;
		display();
	}

	public void setBuyButtonVisible(boolean visible) {
		mIsBuyButtonVisible = visible;
		// The flag is stored even when the button is not there yet. isBuyButtonVisible reads the
		// button's actual visibility, not this flag.
		if (mBuyButton != null) {
			mBuyButton.setVisibility(mIsBuyButtonVisible ? View.VISIBLE : View.GONE);
		}
	}

	public boolean isBuyButtonVisible() {
		return (mBuyButton != null && mBuyButton.getVisibility() == View.VISIBLE);
	}

	/**
	 * Each section reads only stored state, so the order of these calls does not change the
	 * result.
	 */
	private void display() {
		displayRemainingTime();
		displayThrottlingMessage();

		displaySpeedBadge();
		displayDataBadge();
	}

	private void displayRemainingTime() {
		if (counter == null) {
			mRemainingTime.setVisibility(View.GONE);
		} else if (TextUtils.isEmpty(mRemainingTimeString)) {
			mRemainingTime.setVisibility(View.GONE);
		} else {
			mRemainingTime.setVisibility(View.VISIBLE);

			// Highlighting needs both the global throttled-state display enabled and an expiration
			// close to its end. The highlighted look is black with the expired icon whether or not
			// the view is abroad.
			boolean mRemainingTimeHighlight = !TelenorApplication.sHideThrottledState && UsageUiHelper.isExpirationCloseToTheEnd(counter);
			if (mRemainingTimeHighlight) {
				mRemainingTime.setBackgroundResource(R.drawable.data_usage_expired_highlight);
				mRemainingTime.setTextColor(getResources().getColor(R.color.black));
				mRemainingTime.setText(mRemainingTimeString);
				mRemainingTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.usage_component_expired_exclamation, 0, 0, 0);
			} else {
				mRemainingTime.setBackgroundResource(isAbroad() ? R.drawable.data_usage_normal_highlight_abroad : R.drawable.data_usage_normal_highlight);
				mRemainingTime.setText(mRemainingTimeString);
				mRemainingTime.setTextColor(isAbroad() ? getResources().getColor(R.color.usage_component_abroad_primary) : getResources()
						.getColor(R.color.usage_component_primary));
				mRemainingTime.setCompoundDrawablesWithIntrinsicBounds(isAbroad() ? R.drawable.usage_component_normal_exclamation_abroad
						: R.drawable.usage_component_normal_exclamation, 0, 0, 0);
			}
		}
	}

	private void displayDataBadge() {
		// INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift when it
		// appears.
		if (!mHideBadges && mUnbilled != null) {
			mDataBadgeView.setVisibility(View.VISIBLE);

			mDataBadgeView.setImageResource(isAbroad() ? BadgeView.IMAGE_DATA_ABROAD : BadgeView.IMAGE_DATA_NORMAL);

			// Consumption is summed in MB and converted to GB, and the unit text is always the GB
			// total string.
			double dataSpentInMb = UsageUtils.sumTotalConsumedDataInMb(mUnbilled);
			double dataSpendInGb = UsageUnitUtils.toGb(dataSpentInMb, UsageUnit.MB);

			String formattedSize = UiHelper.NumberFormat.formatData(dataSpendInGb);

			mDataBadgeView.setValueText(formattedSize);
			mDataBadgeView.setUnitText(getResources().getString(R.string.data_usage_gb_total));

			mDataBadgeView.setBackgroundResource(isAbroad() ? BadgeView.BACKGROUND_ABROAD : BadgeView.BACKGROUND_NORMAL);
			// Padding is reapplied because the background set just above can replace it.
			mDataBadgeView.setPadding((int) getResources().getDimension(R.dimen.margin_xxsmall));

			mDataBadgeView.setTextColorResource(isAbroad() ? BadgeView.TEXT_COLOR_ABROAD : BadgeView.TEXT_COLOR_NORMAL);
		} else {
			mDataBadgeView.setVisibility(View.INVISIBLE);
		}

	}

	private void displayThrottlingMessage() {
		if (counter == null) {
			mThrottlingView.setVisibility(View.GONE);
		} else if (!CounterType.PAY_AS_YOU_GO.equals(counter.counterType)) {
			mThrottlingView.setVisibility(View.GONE);
		} else {
			mThrottlingView.setVisibility(View.VISIBLE);
			if (DataUsageManager.getInstance().isThrottled(counter)) {
				mThrottlingView.setText(getResources().getString(R.string.data_usage_counter_speed_is_throttled));
			} else {
				UsageAmountDisplay uad = UsageAmountDisplayUtils.getUsageAmountDisplay(counter);
				mThrottlingView.setText(getResources().getString(R.string.data_usage_counter_speed_will_be_throttled_at, uad.consumedFormatter.format(uad.assigned), uad.unit));
			}
		}
	}

	private void displaySpeedBadge() {
		if (!mHideBadges && counter != null) {
			// The badge is made visible first, and the branches below may turn it back to
			// INVISIBLE.
			mSpeedBadgeView.setVisibility(View.VISIBLE);

			if (CounterType.FAKE.equals(counter.counterType)) {
				mSpeedBadgeView.setVisibility(View.INVISIBLE);
			} else if (DataUsageManager.getInstance().isThrottled(counter)) {
				// Empty strings collapse both texts, so a throttled badge shows only the
				// highlighted turtle image.
				mSpeedBadgeView.setValueText("");
				mSpeedBadgeView.setUnitText("");
				mSpeedBadgeView.setBackgroundResource(isAbroad() ? BadgeView.BACKGROUND_ABROAD_HIGHLIGHT : BadgeView.BACKGROUND_NORMAL_HIGHLIGHT);
				mSpeedBadgeView.setImageResource(BadgeView.IMAGE_TURTLE_HIGHTLIGHT);
				mSpeedBadgeView.setTextColorResource(isAbroad() ? BadgeView.TEXT_COLOR_ABROAD_HIGHLIGHT : BadgeView.TEXT_COLOR_NORMAL_HIGHLIGHT);
			} else {
				// Without included bandwidth the badge is hidden, but the styling below is still
				// applied so it is correct if shown later.
				if (mIncluedBandwidth == null) {
					mSpeedBadgeView.setVisibility(View.INVISIBLE);
				} else {
					mSpeedBadgeView.setValueText("");
					mSpeedBadgeView.setUnitText("");
				}
				mSpeedBadgeView.setBackgroundResource(isAbroad() ? BadgeView.BACKGROUND_ABROAD : BadgeView.BACKGROUND_NORMAL);
				mSpeedBadgeView.setImageResource(isAbroad() ? BadgeView.IMAGE_RABBIT_ABROAD : BadgeView.IMAGE_RABBIT_NORMAL);
				mSpeedBadgeView.setTextColorResource(isAbroad() ? BadgeView.TEXT_COLOR_ABROAD : BadgeView.TEXT_COLOR_NORMAL);
			}
			mSpeedBadgeView.setPadding((int) getResources().getDimension(R.dimen.margin_xxsmall));
		} else {
			mSpeedBadgeView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onUsageCircleViewSizeChanged(int w, int h, int oldw, int oldh) {
		super.onUsageCircleViewSizeChanged(w, h, oldw, oldh);

		// The smaller side is used so that the text fits inside the circle. For example, a 300px
		// circle on a screen where 200dp is 400px gives a ratio of 0.75, so the texts become 39sp,
		// 12sp and 9sp.
		float minSize = Math.min(w, h);

		float ratio = minSize / UiHelper.dpToPixel(getContext(), CIRCLE_SIZE_ORIGINAL_IN_DP);

		setTextViewSizeWithHeightAdjustment(mUsageView, FONT_SIZE_ORIGINAL_USAGE_IN_SP * ratio);
		setTextViewSizeWithHeightAdjustment(mUsageTitle, FONT_SIZE_ORIGINAL_SUBUSAGE_IN_SP * ratio);
		setTextViewSizeWithHeightAdjustment(mUsageSubView, FONT_SIZE_ORIGINAL_SUBUSAGE_IN_SP * ratio);
		setTextViewSizeWithHeightAdjustment(mRemainingTime, FONT_SIZE_ORIGINAL_OTHER_INFO_IN_SP * ratio);
		setTextViewSizeWithHeightAdjustment(mThrottlingView, FONT_SIZE_ORIGINAL_OTHER_INFO_IN_SP * ratio);

		// Make sure all layout changes are applied
		mTextContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	}

	private void setTextViewSizeWithHeightAdjustment(TextView textView, float sizeInSp) {
		// TextView.setTextSize(float) takes scaled pixels (sp), which matches the sp constants.
		// Measuring right away gives the view a height that fits the new size.
		textView.setTextSize(sizeInSp);
		textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	}

	/**
	 * Redraws every section so badges hide or show right away.
	 */
	public void setHideBadges(boolean hideBadges) {
		mHideBadges = hideBadges;
		display();
	}

}
