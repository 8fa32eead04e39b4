/*
 * Binds URL ignore entries to rows with a title and a checkbox, and tracks which entries are
 * checked in a set kept apart from the rows, so checked state survives row recycling. Each getView
 * attaches a listener for the row's current item before setting the checkbox. Any change is
 * therefore recorded against that item and forwarded to an optional external listener.
 * setCheckable hides or shows the checkboxes, and getSelectedItems hands out a copy of the set.
 */
package no.talrimex.faktura.ui.security;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obdator.engine.UrlIgnoreItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.talrimex.faktura.R;
import no.talrimex.faktura.util.logging.Log;

class UrlIgnoreItemAdapter extends ArrayAdapter<UrlIgnoreItem> {

	public interface OnIgnoreItemCheckedChangeListener {

		void onIgnoreItemCheckedChange(UrlIgnoreItem urlIgnoreItem, boolean checked);
	}

	/**
	 * Membership follows UrlIgnoreItem's equals and hashCode; clear empties it together with the
	 * items.
	 */
	private final Set<UrlIgnoreItem>				mItemsChecked			= new HashSet<UrlIgnoreItem>() {
																			};

	private OnIgnoreItemCheckedChangeListener	mOnIgnoreItemCheckedChangeListener;

	private boolean								mCheckable;

	public UrlIgnoreItemAdapter(Context context,
										List<UrlIgnoreItem> _items) {
		super(context, R.layout.list_item_url_ignore, _items);
	}

	public void setOnIgnoreItemCheckedChangeListener(OnIgnoreItemCheckedChangeListener onIgnoreItemCheckedChangeListener) {
		mOnIgnoreItemCheckedChangeListener = onIgnoreItemCheckedChangeListener;
	}

	private static class ViewHolder {

		public TextView title;
		public CheckBox checkBox;
	}

	/**
	 * The listener is replaced before the checkbox is set. Otherwise, setting a recycled checkbox
	 * would fire the previous item's listener and change that item's checked state.
	 */
	@Override
	public View getView(int position,
						View convertView,
						ViewGroup parent) {
		final UrlIgnoreItem item = getItem(position);
		View layout = getLayout(convertView, parent);
		final ViewHolder holder = (ViewHolder) layout.getTag();
		setViewListeners(holder, item);
		updateIgnoreItemData(holder, item);

		return layout;
	}

	private void updateIgnoreItemData(ViewHolder holder,
										UrlIgnoreItem item) {
		holder.title.setText(item.getUrl());
		holder.checkBox.setChecked(isChecked(item));
		// INVISIBLE rather than GONE keeps the row layout the same whether or not checkboxes are
		// shown.
		holder.checkBox.setVisibility(mCheckable? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void clear() {
		super.clear();
		mItemsChecked.clear();
	}

	private void setViewListeners(ViewHolder holder,
									final UrlIgnoreItem item) {
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
											boolean isChecked) {
				Log.d("UrlIgnoreItem check " + item.getUrl() + " " + isChecked);
				setChecked(item, isChecked);
				if (mOnIgnoreItemCheckedChangeListener != null) {
					mOnIgnoreItemCheckedChangeListener.onIgnoreItemCheckedChange(item, isChecked);
				}
			}
		});
	}

	/**
	 * Only freshly inflated rows get a ViewHolder tag; recycled rows already carry the one set
	 * when they were inflated, and getView relies on that tag.
	 */
	private View getLayout(View convertView,
							ViewGroup parent) {
		View layout = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.list_item_url_ignore, parent, false);
			ViewHolder holder = createViewHolder(layout);
			layout.setTag(holder);
		} else {
			layout = convertView;
		}

		return layout;
	}

	private ViewHolder createViewHolder(View _layout) {
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) _layout.findViewById(R.id.title);
		holder.checkBox = (CheckBox) _layout.findViewById(R.id.checkbox);
		return holder;
	}

	public boolean isChecked(UrlIgnoreItem item) {
		return mItemsChecked.contains(item);
	}

	public void setChecked(UrlIgnoreItem item,
							boolean checked) {
		if (checked) {
			mItemsChecked.add(item);
		} else {
			mItemsChecked.remove(item);
		}
	}

	/**
	 * Redraws all rows so the new checkbox visibility takes effect at once.
	 */
	public void setCheckable(boolean checkable) {
		this.mCheckable = checkable;
		notifyDataSetChanged();
	}

	/**
	 * Returns a copy, so callers cannot change the adapter's checked set, and later checks do not
	 * alter a set already returned.
	 */
	public Set<UrlIgnoreItem> getSelectedItems() {
		return new HashSet<>(mItemsChecked);
	}

}
