/*
 * Binds a list of price lines to list rows, setting each row's name and price text from one
 * PriceItem. Rows are recycled through convertView, and items are read by position from the list
 * given to the constructor.
 */
package no.talrimex.faktura.ui.roaming;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import no.talrimex.faktura.R;

/**
 * Lists price lines, each row showing the name and the formatted price of one {@link PriceItem}.
 */
public class PriceItemListAdapter extends BaseAdapter {

	/**
	 * A line of a price list.
	 */
	public interface PriceItem {
		String getName();

		String getPriceAsString();
	}

	private final Context mContext;
	/**
	 * The list is stored as passed and never changed here. The wildcard lets lists of any
	 * PriceItem implementation, such as roaming price segments, be shown without conversion.
	 */
	private final List<? extends PriceItem> mItems;

	public PriceItemListAdapter(Context context, List<? extends PriceItem> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public PriceItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A row is inflated only when no recycled view is offered. Both text views are always
		// overwritten, so a reused row keeps no old text.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.list_item_price_item, parent, false);
		}
		PriceItem item = getItem(position);
		((TextView) view.findViewById(R.id.price_item_name)).setText(item.getName());
		((TextView) view.findViewById(R.id.price_item_price)).setText(item.getPriceAsString());
		return view;
	}
}
