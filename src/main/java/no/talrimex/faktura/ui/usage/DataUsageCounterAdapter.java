package no.talrimex.faktura.ui.usage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.usage.CounterUtils;
import no.talrimex.faktura.bl.usage.UsageAmountDisplayUtils;
import no.talrimex.faktura.data.CounterType;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.data.usage.UsageAmountDisplay;
import no.talrimex.faktura.data.usage.UsageType;
import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.view.usage.CircleView;
import no.talrimex.faktura.ui.view.usage.UsageView;

/**
 * Custom adapter to use for showing data usage counters. Handles inclusion and updating of list
 * section headings (Available and Expired/Used up data counters).
 */
public class DataUsageCounterAdapter extends ArrayAdapter<Counter_v2> {

    /**
     * Creates an instance of the adapter with the specified counter list.
     *
     * @param context         The context.
     * @param counters        Data usage counters, available counters should appear first.
     */
    public DataUsageCounterAdapter(final Context context, final List<Counter_v2> counters) {
        // The layout id passed here is unused by getView, which always inflates the same layout
        // itself; the list is backed directly, so later changes to it show after
        // notifyDataSetChanged.
        super(context, R.layout.list_item_data_usage_counter, counters);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Recycled rows keep their ViewHolder tag, so every field set in one branch must be reset
        // in the other or stale values from a previous counter leak into the row.
        View view = convertView;
        if (view == null) {
            view = inflateView();
        }
        // Every view reaching here was built by inflateView, so the tag is always a ViewHolder; a
        // view from elsewhere would throw ClassCastException.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        updateContent(viewHolder, position);

        return view;
    }

    /**
     * Inflates a view for use in the circle adapter view list.
     * @return An inflated view.
     */
    private View inflateView() {
        // Inflating with a null parent means layout params from the item root are dropped; the row
        // size comes from the list defaults.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(
                R.layout.list_item_data_usage_counter, null);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Update view with content based on data usage counter at the specified position.
     * @param viewHolder    Holder with references to views.
     * @param position      Position for the counter to use when updating the view.
     */
    private void updateContent(final ViewHolder viewHolder, final int position) {
        // Counter fields are filled first, then the section header logic runs, so header
        // visibility is always decided last for the row.
        Counter_v2 dataUsage = getItem(position);

        updateContent(viewHolder, dataUsage);

        // Make the indicator invisible by default.
        viewHolder.activeCounterIndicator.setVisibility(View.INVISIBLE);

        // Show section headings for available and unavailable counters

        boolean isFirstInList = position == 0;

        // A header is drawn where activeness flips between neighbours. This only yields two
        // sections if active counters come first; an unsorted list shows a header at every flip.
        // Example: active, expired, active gives three headers.
        boolean isActiveCounter = CounterUtils.isActive(dataUsage);
        // Guarded by isFirstInList so position zero never reads getItem(-1).
        boolean isPreviousActiveCounter = !isFirstInList && CounterUtils.isActive(getItem(position - 1));

        boolean isFirstInsideSection = isActiveCounter != isPreviousActiveCounter;

        // At position zero the previous flag is false, so an expired first row also differs from
        // nothing and both checks agree; the explicit first check still covers it.
        if (isFirstInList || isFirstInsideSection) {
            viewHolder.headerContainer.setVisibility(View.VISIBLE);
            viewHolder.headerText.setText(isActiveCounter
                    ? R.string.available_data
                    : R.string.expired_or_used_up_data);
        } else {
            // GONE rather than INVISIBLE removes the header height on rows inside a section.
            viewHolder.headerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Update view with content based on the given data usage counter.
     * @param viewHolder    Holder with references to views.
     * @param counter       A data usage counter to use for updating the views.
     */
    private void updateContent(final ViewHolder viewHolder, final Counter_v2 counter) {

        // Data for common parts of circles/bars used to show percentage are set here (text specific
        // content is filled in below).

        viewHolder.circle.setType(UsageView.getCircleTypeOf(counter));
        // Expired state is never set true here; expiry appears only through the section headings
        // and expiration text.
        viewHolder.circle.setUsedPercent(UsageView.getUsedPercentOf(counter));
        viewHolder.circle.setIsExpired(false);

        viewHolder.circle.setColor(getContext().getResources().getColor(
                UsageView.getCircleColorResIdOf(counter)));
        viewHolder.circle.setAbroad(UsageView.getIsAbroadOf(counter));

        viewHolder.circle.setFullSpeedBandwidthAvailable(true);

        // Price text is filled in but kept hidden.

        viewHolder.priceText.setVisibility(View.GONE);

        // The price is computed and set even though the view is hidden above, so turning it
        // visible needs no other change.
        String priceText = UiHelper.NumberFormat.formatPrice(CounterUtils.calculatePrice(counter,
                UsageType.DATA));
        viewHolder.priceText.setText(priceText);

        String expirationText = UsageUiHelper.getExpirationString(getContext(), counter);
        viewHolder.expirationText.setText(expirationText);
        // Visibility follows the text actually set, so a null or empty expiration string hides the
        // line instead of leaving a blank gap.
        viewHolder.expirationText.setVisibility(
                !TextUtils.isEmpty(viewHolder.expirationText.getText())
                        ? View.VISIBLE
                        : View.GONE);

        // Usage

        UsageAmountDisplay usageAmountDisplay = UsageAmountDisplayUtils.getUsageAmountDisplay(
                counter);

        // Comparison is written on the constant so a null counterType falls through to the last
        // branch instead of throwing. The EXTRA branch needs exactly one product with count one;
        // otherwise the size and title are shown, e.g. "1.5 GB data".
        if (CounterType.PAY_AS_YOU_GO.equals(counter.counterType)) {
            // Always show title.

            viewHolder.name.setText(UsageView.getTitleOf(getContext(), counter));
        } else if (CounterType.EXTRA.equals(counter.counterType)
                && counter.products.size() == 1
                && counter.products.get(0).count == 1) {
            // If the counter holds a single product, show the product name.

            viewHolder.name.setText(counter.products.get(0).name);

        } else {
            // Otherwise show size and title of counters.

            String name = UiHelper.NumberFormat.formatMaxOneFractionDigits(
                    usageAmountDisplay.assigned.doubleValue())
                    + " " + usageAmountDisplay.unit
                    + " " + UsageView.getTitleOf(getContext(), counter).toLowerCase();

            viewHolder.name.setText(name);
        }

        // Used amount with unit.

        String usedText = UiHelper.NumberFormat.formatMaxOneFractionDigits(
                usageAmountDisplay.consumed)
                + " " + usageAmountDisplay.unit;

        viewHolder.usedText.setText(usedText);

        // Pay-as-you-go rows use white used-amount text, others dark text; both branches set the
        // color so recycled rows never keep the wrong one.
        viewHolder.usedText.setTextColor(
                getContext().getResources().getColor(
                        CounterType.PAY_AS_YOU_GO.equals(counter.counterType)
                                ? R.color.white
                                : R.color.text_dark));
    }

    /**
     * View-holder pattern used to store and handle references to views used by the enclosing class.
     */
    static class ViewHolder {
        public final TextView name;
        public final CircleView circle;
        public final ImageView activeCounterIndicator;
        public final ViewGroup headerContainer;
        public final TextView headerText;
        public final TextView priceText;
        public final TextView expirationText;
        public final TextView usedText;

        public ViewHolder(final View view) {
            name = (TextView) view.findViewById(R.id.name);
            circle = (CircleView) view.findViewById(R.id.usage_circle_view);
            activeCounterIndicator = (ImageView) view.findViewById(R.id.active_counter_indicator);
            headerContainer = (ViewGroup) view.findViewById(R.id.header_container);
            headerText = (TextView) view.findViewById(R.id.header_text);
            priceText = (TextView) view.findViewById(R.id.price_text);
            expirationText = (TextView) view.findViewById(R.id.expiration_text);
            usedText = (TextView) view.findViewById(R.id.used_text);
        }
    }
}
