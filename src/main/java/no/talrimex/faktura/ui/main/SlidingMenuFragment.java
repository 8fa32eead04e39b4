/*
 * Builds the navigation drawer's list from MENU_ITEM and forwards taps to the host activity. The
 * list position, the enum ordinal and the row drawn for it are the same number, because the
 * adapter is filled from MENU_ITEM.values(); the click listener and selectMenuItem rely on this.
 * The host calls the refresh methods and setMainButtonText whenever data changes. Each stores its
 * value in a field and redraws only when the adapter exists, so values given before onCreateView
 * are kept and shown once the view is built.
 */
package no.talrimex.faktura.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.billing.InvoiceManager;
import no.talrimex.faktura.bl.contact.ContactManager;
import no.talrimex.faktura.bl.contact.ContactUtils;
import no.talrimex.faktura.bl.salestip.SalesTipManager;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.data.SubscriptionContact;
import no.talrimex.faktura.data.SubscriptionModel;

/**
 * The drawer menu of MainActivity: the current subscription on top and one row per menu item,
 * with the unpaid invoice count on the billing row and the new sales tip count on the tips row.
 * The host activity must implement SlidingMenuEventInterface.
 */
public class SlidingMenuFragment extends Fragment {

    /**
     * The host activity must implement this; selectMenuItem casts getActivity() to it and throws
     * ClassCastException otherwise.
     */
    public interface SlidingMenuEventInterface {
        void onMenuSelected(MENU_ITEM menuItem);
    }

    /**
     * Declaration order is the menu order: position 0 is USAGE and position 5 is SEE_COVERAGE, so
     * reordering the constants reorders the rows.
     */
    public enum MENU_ITEM {
        USAGE, BILLING_OVERVIEW, CONTACT_US, SETTINGS, ALL_TIPS, SEE_COVERAGE
    }

    private TextView mSubscription;
    private ListView mMenuList;
    private MenuAdapter mAdapter;

    /**
     * Label of the USAGE row; null until set by setMainButtonText or defaulted in onCreateView.
     */
    private String mMainButtonText;
    /**
     * Badge counts, read by getBadgeCount each time a row is drawn.
     */
    private int mUnpaidInvoiceCount;
    private int mNewSalesTipCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sliding_menu, container, false);
        mSubscription = (TextView) rootView.findViewById(R.id.sliding_menu_subscription);
        mMenuList = (ListView) rootView.findViewById(R.id.sliding_menu_list);

        // Only defaulted when unset, so a label given earlier through setMainButtonText survives
        // view creation.
        if (mMainButtonText == null) {
            mMainButtonText = getString(R.string.menu_usage);
        }
        mAdapter = new MenuAdapter(getActivity());
        mMenuList.setAdapter(mAdapter);
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, tapping position 1 selects BILLING_OVERVIEW, since positions match
                // ordinals.
                selectMenuItem(MENU_ITEM.values()[position]);
            }
        });

        // Pulls current values in case the refresh calls came before the view existed.
        refreshSubscription();
        refreshUnpaidInvoices();
        refreshSalesTips();
        return rootView;
    }

    /**
     * Shows the current subscription's number, with the contact name when one matches it; the
     * header is hidden while no subscription is selected.
     */
    public void refreshSubscription() {
        // Before onCreateView there is no header to update; onCreateView calls this again.
        if (mSubscription == null) {
            return;
        }
        SubscriptionModel subscription = SubscriptionManager.getInstance().getCurrentSubscription();
        if (subscription == null) {
            mSubscription.setVisibility(View.GONE);
            return;
        }
        String text = ContactUtils.getFormattedPhoneNumber(subscription.msisdn);
        SubscriptionContact contact = ContactManager.getInstance().getContactByPhoneNumber(subscription.msisdn);
        if (contact != null) {
            // Without a matching contact only the formatted number is shown.
            text += " - " + contact.getName();
        }
        mSubscription.setText(text);
        mSubscription.setVisibility(View.VISIBLE);
    }

    /**
     * The count is stored first, so it is kept even when the view does not exist yet.
     */
    public void refreshUnpaidInvoices() {
        mUnpaidInvoiceCount = InvoiceManager.getInstance().getUnpaidInvoiceCount();
        notifyMenuChanged();
    }

    public void refreshSalesTips() {
        mNewSalesTipCount = SalesTipManager.getInstance().getNewSalesTipCount();
        notifyMenuChanged();
    }

    /**
     * Marks the item as selected and tells the host, which shows the item's screen.
     */
    public void selectMenuItem(MENU_ITEM menuItem) {
        if (mMenuList != null) {
            // The row index is the ordinal; the check state is skipped while the view is not
            // built, but the host is still told.
            mMenuList.setItemChecked(menuItem.ordinal(), true);
        }
        ((SlidingMenuEventInterface) getActivity()).onMenuSelected(menuItem);
    }

    /**
     * Sets the label of the USAGE row; it may be called before the menu's view exists.
     */
    public void setMainButtonText(String text) {
        mMainButtonText = text;
        notifyMenuChanged();
    }

    private void notifyMenuChanged() {
        // The adapter is null until onCreateView.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private String getLabel(MENU_ITEM menuItem) {
        switch (menuItem) {
            case USAGE:
                return mMainButtonText;
            case BILLING_OVERVIEW:
                return getString(R.string.invoice_list_screen_title);
            case CONTACT_US:
                return getString(R.string.menu_contact);
            case SETTINGS:
                return getString(R.string.settings_screen_title);
            case ALL_TIPS:
                return getString(R.string.sliding_menu_all_tips);
            // SEE_COVERAGE, the only constant left, falls to the default.
            default:
                return getString(R.string.title_see_coverage);
        }
    }

    /**
     * Only the billing and tips rows can have a badge; 0 means none.
     */
    private int getBadgeCount(MENU_ITEM menuItem) {
        switch (menuItem) {
            case BILLING_OVERVIEW:
                return mUnpaidInvoiceCount;
            case ALL_TIPS:
                return mNewSalesTipCount;
            default:
                return 0;
        }
    }

    private class MenuAdapter extends ArrayAdapter<MENU_ITEM> {

        MenuAdapter(Context context) {
            // One row per constant, in declaration order.
            super(context, R.layout.list_item_sliding_menu, MENU_ITEM.values());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Rows are recycled, and both the title and the badge are set on every call, so a
                // reused row shows no stale values.
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_sliding_menu, parent, false);
            }
            MENU_ITEM menuItem = getItem(position);
            ((TextView) view.findViewById(R.id.sliding_menu_item_title)).setText(getLabel(menuItem));

            TextView countView = (TextView) view.findViewById(R.id.sliding_menu_item_count);
            int count = getBadgeCount(menuItem);
            countView.setText(String.valueOf(count));
            // A count of 0 hides the badge; for example, 3 unpaid invoices show "3" on the billing
            // row.
            countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
