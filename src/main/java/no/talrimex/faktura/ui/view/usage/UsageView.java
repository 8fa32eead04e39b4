/*
 * Builds one usage tile from an inflated layout, placing header, secondary header, amount, unit
 * line and price texts around a CircleView. The setData overloads take a counter, an unbilled
 * usage record, a product list or a bare view type. From these they set the circle's type, fill
 * percentage, abroad flag and colour (and, for counters, the expired flag) and fill in the texts.
 * Each change to the abroad flag, expired flag or circle type reruns onUpdateTextColor, which
 * picks text colours from that combined state. Tiles are Comparable, ordered mainly by usage type.
 */
package no.talrimex.faktura.ui.view.usage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.usage.CounterUtils;
import no.talrimex.faktura.bl.usage.DataUsageManager;
import no.talrimex.faktura.bl.usage.UsageAmountDisplayUtils;
import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.CounterType;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.data.usage.UnbilledUsageRecord;
import no.talrimex.faktura.data.usage.UsageAmountDisplay;
import no.talrimex.faktura.data.usage.UsageType;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.view.usage.CircleView.CircleType;
import no.talrimex.faktura.ui.view.usage.CircleView.SizeChangedListener;

public class UsageView extends LinearLayout implements Comparable<UsageView> {

	/**
	 * NORMAL is used for counters and records, ABROAD for the abroad placeholder and SERVICE for
	 * the product list; a SERVICE tile always compares as greater.
	 */
	public enum ViewType {
		NORMAL, ABROAD, SERVICE
	}
	
	/**
	 * Set by setData(Counter_v2), and read by onUpdateTextColor while the circle is expired.
	 */
	public Counter_v2 counter;
	public UnbilledUsageRecord unbilledUsageRecord;

	private CircleView mUsageCircleView;
	private TextView mHeaderView;
	protected TextView mUsageSubView;
	protected TextView mUsageView;
	private TextView mHeaderExtensionView;
	private TextView mPriceView;
	private View mCircleContainer;
	/**
	 * True only when the last non-expired counter was an extra pack; compareTo puts extra tiles
	 * before others of the same usage type.
	 */
	private Boolean isExtra = false;

	/**
	 * Sort key for compareTo; it stays null until a setData overload that sets it runs.
	 */
	private UsageType mUsageType;

	/**
	 * Null until a setData overload or forceViewType sets it. setData(UnbilledUsageRecord) keeps
	 * any earlier value, so calling forceViewType(ABROAD) before it gives the abroad header.
	 */
	private ViewType mViewType;

	public UsageView(Context context) {
		super(context);
		initView();
	}

	public UsageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public UsageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		// The order matters: views must be found before the defaults are applied, because the
		// setters write to them. These methods can be overridden and run from the constructor, so
		// an override runs before the subclass's own field initialisers.
		inflateLayout();
		findViews();
		setViewDefaultValues();
		mUsageCircleView.setSizeChangedListener(new SizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				onUsageCircleViewSizeChanged(w, h, oldw, oldh);
			}
		});
	}

	protected void setViewDefaultValues() {
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		setAbroad(false);
		setHeader("");
		setHeaderExtension("");
		setPrice("");
		setUsage("");
		setUsageSub("");
	}

	/**
	 * Subclass hook, reached through the circle's size listener; it does nothing here.
	 */
	protected void onUsageCircleViewSizeChanged(int w, int h, int oldw, int oldh) {
	}

	protected void inflateLayout() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_usage, this, true);
	}

	protected void findViews() {
		mCircleContainer = findViewById(R.id.circle_container);
		mHeaderView = (TextView) findViewById(R.id.header);
		mHeaderExtensionView = (TextView) findViewById(R.id.header2);
		mUsageView = (TextView) findViewById(R.id.usage);
		mUsageSubView = (TextView) findViewById(R.id.usageSub);
		mPriceView = (TextView) findViewById(R.id.footer);
		mUsageCircleView = (CircleView) findViewById(R.id.usage_circle_view);
	}

	public void setCircleSize(int size) {
		// Only the layout params change, so the new size applies on the next layout pass, and the
		// container's width is left as it was.
		mCircleContainer.getLayoutParams().height = size;
		mUsageCircleView.getLayoutParams().height = size;
		mUsageCircleView.getLayoutParams().width = size;
	}

	public void setHeader(String header) {
		mHeaderView.setText(header);
	}

	public void setHeaderExtension(String headerExtension) {
		mHeaderExtensionView.setText(headerExtension);
	}

	public void setUsage(String usage) {
		mUsageView.setText(usage);
	}

	public void setUsageSub(String usageSub) {
		mUsageSubView.setText(usageSub);
	}

	public void setThin(boolean thin) {
		mUsageCircleView.setThin(thin);
	}

	public void setTextColor(int resId) {
		// Resolves a colour resource id and applies it to the header, header extension and price;
		// setUsageTextColor handles the amount lines.
		int color = getResources().getColor(resId);
		mHeaderView.setTextColor(color);
		mHeaderExtensionView.setTextColor(color);
		mPriceView.setTextColor(color);

	}

	public void setUsageTextColor(int resId) {
		int color = getResources().getColor(resId);
		mUsageView.setTextColor(color);
		mUsageSubView.setTextColor(color);
	}

	public void setPrice(String price) {
		mPriceView.setText(price);
	}

	public static CircleType getCircleTypeOf(Counter_v2 counter) {
		// Pay-as-you-go always gives a filled disc. Otherwise zero consumption gives an outline, a
		// missing assigned amount gives a filled disc, and only a counter with both consumption
		// and an assigned amount gets the metered gauge.
		return CounterType.PAY_AS_YOU_GO.equals(counter.counterType) ? CircleType.NO_LIMIT : counter.consumed == 0 ? CircleType.UNUSED
				: counter.assigned == null ? CircleType.NO_LIMIT : CircleType.LIMIT;
	}

	public static CircleType getCircleTypeOf(UnbilledUsageRecord unbilledUsageRecord) {
		UsageAmountDisplay usageAmountDisplay = UsageAmountDisplayUtils.getUsageAmountDisplay(unbilledUsageRecord);
		// Records have no limit, so they are either an outline (nothing consumed) or filled.
		return usageAmountDisplay.consumed == 0.0d ? CircleType.UNUSED : CircleType.NO_LIMIT;
	}

	public static Double getUsedPercentOf(Counter_v2 counter) {
		Double result = 0.0;
		UsageAmountDisplay usageAmountDisplay = UsageAmountDisplayUtils.getUsageAmountDisplay(counter);

		// The ratio uses the display values rather than the raw counter fields: 1.5 consumed of 5
		// assigned gives 0.3. With no assigned amount the result stays 0.0.
		if (counter.assigned != null) {
			result = (usageAmountDisplay.consumed / usageAmountDisplay.assigned);
		}

		return result;
	}

	public static Double getUsedPercentOf(UnbilledUsageRecord unbilledUsageRecord) {
		// Always 0.0, and because it is non-null it stops the circle from drawing the abroad icon.
		return 0.0;
	}

	public static int getCircleColorResIdOf(Counter_v2 counter) {
		// Every zone other than NATIONAL gets the abroad colour, while getIsAbroadOf treats only
		// ROAMING as abroad.
		return counter.areaZoneType.equals(AreaZoneType.NATIONAL) ? R.color.usage_component_primary
				: R.color.usage_component_abroad_primary;
	}

	public static int getCircleColorResIdOf(UnbilledUsageRecord unbilledUsageRecord) {
		return unbilledUsageRecord.areaZoneType.equals(AreaZoneType.NATIONAL) ? R.color.usage_component_primary
				: R.color.usage_component_abroad_primary;
	}

	public static boolean getIsAbroadOf(Counter_v2 counter) {
		return AreaZoneType.ROAMING.equals(counter.areaZoneType);
	}

	public static boolean getIsAbroadOf(UnbilledUsageRecord unbilledUsageRecord) {
		return unbilledUsageRecord.areaZoneType.equals(AreaZoneType.ROAMING);
	}

	public static String getTitleOf(Context context, Counter_v2 counter) {
		// Resolved in this order: included, pay-as-you-go (abroad or home text by ROAMING), extra
		// pack, FAKE (same texts as pay-as-you-go), an assigned amount of zero as free usage, and
		// an empty string otherwise.
		return CounterType.INCLUDED_IN_SUBSCRIPTION.equals(counter.counterType) ? context
				.getString(R.string.usage_secondary_title_included) : CounterType.PAY_AS_YOU_GO.equals(counter.counterType) ? AreaZoneType.ROAMING
				.equals(counter.areaZoneType) ? context.getString(R.string.usage_secondary_title_pay_as_you_go_abroad) : context
				.getString(R.string.usage_secondary_title_pay_as_you_go) : CounterType.EXTRA.equals(counter.counterType) ? context
				.getString(R.string.usage_secondary_title_extrapack) : CounterType.FAKE.equals(counter.counterType) ? AreaZoneType.ROAMING
				.equals(counter.areaZoneType) ? context.getString(R.string.usage_secondary_title_pay_as_you_go_abroad) : context
				.getString(R.string.usage_secondary_title_pay_as_you_go) : counter.assigned == 0 ? context
				.getString(R.string.usage_secondary_title_free_usage) : "";
	}

	public void setData(Counter_v2 counter) {

		// Stored first because setExpired below runs onUpdateTextColor, which reads
		// counter.areaZoneType.
		this.counter = counter;

		mUsageType = counter.usageType;

		setAbroad(getIsAbroadOf(counter));

		mViewType = ViewType.NORMAL;

		setUsedPercent(getUsedPercentOf(counter));

		setCircleType(getCircleTypeOf(counter));

		// Weekly packs take the first product's name, so they need a non-empty products list.
		if (CounterUtils.isWeeklyPack(counter)) {
			setHeader(counter.products.get(0).name);
		} else {
			setHeader(AppUtil.getUsageTypeName(counter.usageType));
		}

		UsageAmountDisplay usageAmountDisplay = UsageAmountDisplayUtils.getUsageAmountDisplay(counter);
		
		DataUsageManager dataUsageManager = DataUsageManager.getInstance();
		
		// An expired counter shows the expired label with the consumed amount, plus the assigned
		// amount when there is one. This branch leaves the price, header extension and isExtra
		// untouched, so they keep their earlier values.
		if (dataUsageManager.isExpired(counter)) {
			setExpired(true);
			setUsage(getContext().getString(R.string.usage_counter_expired));
			if (counter.assigned == null) {
				setUsageSub(String.format(getContext().getString(R.string.usage_used_from_max_value_with_unit),
						usageAmountDisplay.consumedFormatter.format(usageAmountDisplay.consumed), usageAmountDisplay.unit));
			} else {
				setUsageSub(String.format(getContext().getString(R.string.usage_used_from_max_value_with_unit_expired),
						usageAmountDisplay.consumedFormatter.format(usageAmountDisplay.consumed),
						usageAmountDisplay.assignedFormatter.format(usageAmountDisplay.assigned), usageAmountDisplay.unit));
			}
		} else {
			setExpired(false);
			setUsage(usageAmountDisplay.consumedFormatter.format(usageAmountDisplay.consumed));
			
			if(counter.assigned == null){
				setUsageSub(usageAmountDisplay.unit);
			} else {
				setUsageSub(getContext().getString(R.string.usage_used_from_max_value_with_unit, usageAmountDisplay.assignedFormatter.format(usageAmountDisplay.assigned), usageAmountDisplay.unit));
			}
			
			// A null or NaN price is shown as 0.
			setPrice(UiHelper.NumberFormat.formatPrice(counter.price != null && !Double.isNaN(counter.price) ? counter.price : 0));
			setHeaderExtension(getTitleOf(getContext(), counter));
			isExtra = CounterType.EXTRA.equals(counter.counterType);
		}

		setCircleColor(getCircleColorResIdOf(counter));

	}

	public void setExpired(boolean isExpired) {
		mUsageCircleView.setIsExpired(isExpired);
		// Text colours depend on the expired flag, so they are recomputed after it changes.
		onUpdateTextColor();
	}

	public void setData(UnbilledUsageRecord unbilledUsageRecord) {

		this.unbilledUsageRecord = unbilledUsageRecord;

		// The first usage type becomes the sort key, so the list must not be empty.
		mUsageType = unbilledUsageRecord.usageTypes.get(0);

		setAbroad(unbilledUsageRecord.areaZoneType.equals(AreaZoneType.ROAMING));

		// Falls back to NORMAL only when no type was set before.
		if (mViewType == null) {
			mViewType = ViewType.NORMAL;
		}

		if (mViewType.equals(ViewType.ABROAD)) {
			setHeader(getContext().getString(R.string.usage_title_abroad));
		} else {
			setHeader(getUsageTypeTitle(unbilledUsageRecord.usageTypes));
		}

		// Only unlimited records set the header extension; otherwise its previous text stays.
		if (unbilledUsageRecord.isUnlimited) {
			setHeaderExtension(getContext().getString(R.string.usage_secondary_title_free_usage));
		}

		UsageAmountDisplay usageAmountDisplay = UsageAmountDisplayUtils.getUsageAmountDisplay(unbilledUsageRecord);
		setUsage(usageAmountDisplay.consumedFormatter.format(usageAmountDisplay.consumed));
		setUsageSub(usageAmountDisplay.unit);

		setPrice(UiHelper.NumberFormat.formatPrice(unbilledUsageRecord.amount));

		setCircleType(getCircleTypeOf(unbilledUsageRecord));
		setUsedPercent(getUsedPercentOf(unbilledUsageRecord));
		setCircleColor(getCircleColorResIdOf(unbilledUsageRecord));
	}

	public void setData(List<Product> products) {

		mViewType = ViewType.SERVICE;

		setAbroad(false);

		// With no products the circle is an empty outline; with any products it is a filled disc
		// in the services colours.
		setCircleType(products.size() == 0 ? CircleType.UNUSED : CircleType.NO_LIMIT);

		setHeader(getContext().getString(R.string.usage_title_services));

		setUsage(String.valueOf(products.size()));
		setUsageSub(getContext().getString(R.string.unit_services));

		setPrice("");

		setCircleColor(R.color.usage_component_primary);

		// setCircleType has already made the usage text white for NO_LIMIT. These calls run after
		// it, so the services colours replace both the circle and text colours.
		if (mUsageCircleView.getType().equals(CircleType.NO_LIMIT)) {
			setCircleColor(R.color.usage_component_services_background);
			setUsageTextColor(R.color.usage_component_services_text);
		}

	}

	public void setData(ViewType viewType) {
		mViewType = viewType;

		// A null percentage together with the UNUSED type and the abroad flag makes CircleView
		// draw the suitcase icon.
		setUsedPercent(null);
		// DATA gives this placeholder a sort position among the data tiles.
		mUsageType = UsageType.DATA;
		setCircleType(CircleType.UNUSED);
		setHeader(getContext().getString(R.string.usage_title_abroad));

		setAbroad(true);
	}

	public void setCircleType(CircleType circleType) {
		mUsageCircleView.setType(circleType);
		onUpdateTextColor();
	}

	public CircleType getCircleType() {
		return mUsageCircleView.getType();
	}

	public void forceViewType(ViewType viewType) {
		mViewType = viewType;

		// Only ABROAD changes the circle. It sets the type on CircleView directly, so the text
		// colours come from the setAbroad call, which runs before the type changes.
		if (viewType.equals(ViewType.ABROAD)) {
			setAbroad(true);
			mUsageCircleView.setType(CircleType.UNUSED);
		}
	}

	public void setUsedPercent(Double usedPercent) {
		mUsageCircleView.setUsedPercent(usedPercent);
	}

	public void setAbroad(boolean isAbroad) {
		mUsageCircleView.setAbroad(isAbroad);
		onUpdateTextColor();
	}

	protected void onUpdateTextColor() {
		// Later steps override earlier ones: first the base colours by abroad flag, then the
		// expired usage colours, then white usage text on a filled disc.
		boolean isAbroad = isAbroad();
		if (isAbroad) {
			setTextColor(R.color.usage_component_abroad_primary_text);
			setUsageTextColor(R.color.usage_component_abroad_primary_text);
		} else {
			setTextColor(R.color.usage_component_primary_text);
			setUsageTextColor(R.color.usage_component_primary_text);
		}
		
		if (mUsageCircleView.isExpired()) {
			// This reads counter, so an expired circle needs setData(Counter_v2) to have run; that
			// is the only place in this class that sets expired to true.
			if(counter.areaZoneType.equals(AreaZoneType.NATIONAL)){
				setUsageTextColor(R.color.usage_component_expired);
			}else{
				setUsageTextColor(R.color.usage_component_abroad_expired);
			}
		}

		if (CircleType.NO_LIMIT.equals(mUsageCircleView.getType())) {
			// A filled circle gets white amount text, whatever the earlier steps chose.
			setUsageTextColor(R.color.white);
		}
	}

	public boolean isAbroad() {
		return mUsageCircleView.isAbroad();
	}

	public void setCircleColor(int resId) {
		int color = getResources().getColor(resId);
		mUsageCircleView.setColor(color);
	}

	/**
	 * Joins the names of all usage types with '/', so two types give "first/second" and an empty
	 * list gives an empty string.
	 */
	private String getUsageTypeTitle(List<UsageType> usageTypes) {
		StringBuilder builder = new StringBuilder();

		for (UsageType usageType : usageTypes) {
			if (builder.length() != 0) {
				builder.append('/');
			}
			builder.append(AppUtil.getUsageTypeName(usageType));
		}

		return builder.toString();
	}

	@Override
	public int compareTo(UsageView another) {

		// A service tile, or a tile without a usage type, always reports itself as greater than
		// the other tile.
		if (ViewType.SERVICE.equals(mViewType) || this.mUsageType == null) {
			return 1;
		} else if (mUsageType.equals(another.mUsageType)) {
			// With the same usage type, extra packs come first: an extra tile against a non-extra
			// one gives false.compareTo(true), which is negative.
			return another.isExtra.compareTo(isExtra);

		}
		// Otherwise UsageType's declaration order decides, and a tile comes first when the other
		// has no usage type.
		return another.mUsageType == null ? -1 : mUsageType.compareTo(another.mUsageType);

	}

	protected void setFullSpeedBandwidthAvailable(boolean fullSpeedBandwidthAvailable) {
		mUsageCircleView.setFullSpeedBandwidthAvailable(fullSpeedBandwidthAvailable);
	}

	public ViewType getViewType() {
		return mViewType;
	}

}
