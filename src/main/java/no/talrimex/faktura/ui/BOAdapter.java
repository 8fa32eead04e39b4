/*
 * Abstract list adapter that wraps each row in a vertical LinearLayout. The row holds the
 * subclass's item view and, when needed, a group header at index 0. getView creates or reuses a
 * row through the RowHolder kept in its tag. displayHeader then shows, replaces or hides the
 * header as the displayer decides, and getItemDisplayed fills the item. The displayer can be
 * swapped at any time, which redraws the list.
 */
package no.talrimex.faktura.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.List;

/**
 * List adapter over a list of business objects. Each row is the item layout, optionally preceded
 * by a group header that a {@link GroupHeaderDisplayer} decides on and fills. The list is held by
 * reference, so changes made by the owner show after {@link #notifyDataSetChanged()}.
 */
public abstract class BOAdapter<T> extends BaseAdapter {

	/**
	 * getHeaderLayoutId picks the layout to inflate, isHeaderDisplayed decides for each row, and
	 * getHeaderDisplayed fills the header once it is visible.
	 */
	public interface GroupHeaderDisplayer<T> {
		int getHeaderLayoutId();

		boolean isHeaderDisplayed(T item, int index);

		void getHeaderDisplayed(View header, T item, int index);
	}

	private final Activity mActivity;
	private final Fragment mFragment;
	/**
	 * May be null; getCount then reports 0, so the list asks for no rows.
	 */
	private final List<T> mItems;
	private final int mItemLayoutId;
	/**
	 * Null means no row shows a header.
	 */
	private GroupHeaderDisplayer<T> mGroupHeaderDisplayer;

	public BOAdapter(Activity activity, Fragment fragment, List<T> items, int itemLayoutId) {
		mActivity = activity;
		mFragment = fragment;
		mItems = items;
		mItemLayoutId = itemLayoutId;
	}

	/**
	 * Fills the item view of one row.
	 */
	protected abstract void getItemDisplayed(View view, T item, int index);

	public void setGroupHeaderDisplayer(GroupHeaderDisplayer<T> groupHeaderDisplayer) {
		mGroupHeaderDisplayer = groupHeaderDisplayer;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder;
		// A new row holds only the item view; a header is added later, only for rows that need
		// one.
		if (convertView == null) {
			LinearLayout row = new LinearLayout(mActivity);
			row.setOrientation(LinearLayout.VERTICAL);
			holder = new RowHolder(row);
			// Passing the row as root with attachToRoot false gives the item LinearLayout
			// parameters from its XML; it is then added explicitly.
			holder.item = LayoutInflater.from(mActivity).inflate(mItemLayoutId, row, false);
			row.addView(holder.item);
			row.setTag(holder);
		} else {
			// Recycled views always come from this method, so the tag always holds a RowHolder.
			holder = (RowHolder) convertView.getTag();
		}

		// The displayers read the fragment's resources, which are not available once it is
		// detached; the row is then returned as it is.
		if (mFragment != null && !mFragment.isAdded()) {
			return holder.row;
		}

		T item = mItems.get(position);
		displayHeader(holder, item, position);
		getItemDisplayed(holder.item, item, position);
		return holder.row;
	}

	/**
	 * Reuses a header whose layout id still matches and inflates a new one when the id changed.
	 * Example: a row recycled from a header with layout A and now shown with layout B has A
	 * removed and B inserted. Rows without a header keep it as GONE, so a later reuse can show it
	 * again without inflating.
	 */
	private void displayHeader(RowHolder holder, T item, int position) {
		if (mGroupHeaderDisplayer != null && mGroupHeaderDisplayer.isHeaderDisplayed(item, position)) {
			int headerLayoutId = mGroupHeaderDisplayer.getHeaderLayoutId();
			if (holder.header == null || holder.headerLayoutId != headerLayoutId) {
				if (holder.header != null) {
					holder.row.removeView(holder.header);
				}
				holder.header = LayoutInflater.from(mActivity).inflate(headerLayoutId, holder.row, false);
				holder.headerLayoutId = headerLayoutId;
				// Index 0 places the header above the item view.
				holder.row.addView(holder.header, 0);
			}
			holder.header.setVisibility(View.VISIBLE);
			mGroupHeaderDisplayer.getHeaderDisplayed(holder.header, item, position);
		} else if (holder.header != null) {
			// Hiding instead of removing keeps the inflated header for the next position this row
			// shows.
			holder.header.setVisibility(View.GONE);
		}
	}

	private static class RowHolder {
		final LinearLayout row;
		View item;
		View header;
		int headerLayoutId;

		RowHolder(LinearLayout row) {
			this.row = row;
		}
	}
}
