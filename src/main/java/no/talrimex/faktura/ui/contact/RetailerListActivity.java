/*
 * Lists retailers in the order the manager returns them. onCreate requests the list with a
 * listener; the listener hides the progress bar and either builds a new adapter or hands the
 * failure to the error handler. The adapter shows each row's distance only when the manager has a
 * location. Tapping a row opens the detail screen by store id.
 */
package no.talrimex.faktura.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.ServerCallBackListener;
import no.talrimex.faktura.bl.TelenorRetailerManager;
import no.talrimex.faktura.data.TelenorRetailer;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.DistanceFormatter;
import no.talrimex.faktura.util.OperationExceptionHandler;

/**
 * All retailers in the order TelenorRetailerManager gives them: by distance when the location is
 * known (the distance is then shown on each row), else by name. A tap opens the retailer's detail.
 */
public class RetailerListActivity extends BaseActivity {

    private ListView mListView;
    private ProgressBar mProgressBar;
    /**
     * Created before the request, because getRetailers receives it.
     */
    private ServerCallBackListener<ArrayList<TelenorRetailer>> mAllTelenorRetailersListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retailer_list);
        setCustomTitle(getString(R.string.retailer_list_screen_title));
        initViews();
        // Must run before getRetailers below, or the request would carry a null listener.
        createAllTelenorRetailersListener();
        // A cached list is delivered at once, without commandStarted, so the progress bar starts
        // visible in the layout.
        TelenorRetailerManager.getInstance().getRetailers(new Operation.OperationContext(this, null),
                mAllTelenorRetailersListener);
    }

    private void initViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.retailer_list_progress);
        mListView = (ListView) findViewById(R.id.retailer_list_view);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // getItemAtPosition returns the adapter's TelenorRetailer for the tapped row.
                final TelenorRetailer retailer = (TelenorRetailer) parent.getItemAtPosition(position);
                final Intent detailIntent = new Intent(RetailerListActivity.this, TelenorRetailerDetailActivity.class);
                // Only the store id is passed, and the detail screen looks the retailer up from
                // it.
                detailIntent.putExtra(TelenorRetailerDetailActivity.EXTRA_KEY_RETAILER_ID, retailer.getTelenorStoreId());
                startActivity(detailIntent);
            }
        });
    }

    private void createAllTelenorRetailersListener() {
        mAllTelenorRetailersListener = new ServerCallBackListener<ArrayList<TelenorRetailer>>() {
            @Override
            public void commandStarted() {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void commandCompleted(final ArrayList<TelenorRetailer> retailers) {
                mProgressBar.setVisibility(View.GONE);
                // A null result shows an empty list instead of failing in the adapter.
                final List<TelenorRetailer> shown = retailers != null ? retailers : new ArrayList<TelenorRetailer>();
                // A new adapter on every delivery; whether a location is known is read now, so
                // distances match this result.
                mListView.setAdapter(new RetailerAdapter(RetailerListActivity.this, shown,
                        TelenorRetailerManager.getInstance().hasLocation()));
            }

            @Override
            public void commandFailed(final String message, final Exception e) {
                mProgressBar.setVisibility(View.GONE);
                // The progress bar is hidden first so it does not stay visible behind the error.
                new OperationExceptionHandler(RetailerListActivity.this).handle(e, null);
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home (Up) button behaves like the back button.
                onBackPressed();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private static class RetailerAdapter extends ArrayAdapter<TelenorRetailer> {

        /**
         * Fixed per adapter; a new location state needs a new adapter.
         */
        private final boolean mShowDistance;

        RetailerAdapter(final Context context, final List<TelenorRetailer> retailers, final boolean showDistance) {
            // Resource 0, because getView below always inflates its own row layout.
            super(context, 0, retailers);
            mShowDistance = showDistance;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_retailer, parent, false);
            }
            final TelenorRetailer retailer = getItem(position);

            ((TextView) view.findViewById(R.id.retailer_list_item_name)).setText(retailer.getName());
            ((TextView) view.findViewById(R.id.retailer_list_item_address)).setText(getAddressLine(retailer));

            final TextView distance = (TextView) view.findViewById(R.id.retailer_list_item_distance);
            // Every row sets the visibility, so a recycled row never keeps a stale distance.
            if (mShowDistance) {
                distance.setText(DistanceFormatter.getFormattedDistance(retailer.getDistanceInMetres()));
                distance.setVisibility(View.VISIBLE);
            } else {
                distance.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Address, then postcode and city, leaving out empty parts, e.g. "Storgata 1, 0150 Oslo".
         */
        private static String getAddressLine(final TelenorRetailer retailer) {
            final StringBuilder line = new StringBuilder();
            if (!TextUtils.isEmpty(retailer.getAddress())) {
                line.append(retailer.getAddress());
            }
            // The postcode gets a trailing space only when present, and trim removes it when the
            // city is missing; postcode "0150" alone gives "0150".
            final String postcodeCity = (TextUtils.isEmpty(retailer.getPostCode()) ? "" : retailer.getPostCode() + " ")
                    + (TextUtils.isEmpty(retailer.getCity()) ? "" : retailer.getCity());
            // When both parts are empty, no separator is added; the address alone gives "Storgata
            // 1", and nothing at all gives "".
            if (!TextUtils.isEmpty(postcodeCity.trim())) {
                if (line.length() > 0) {
                    line.append(", ");
                }
                line.append(postcodeCity.trim());
            }
            return line.toString();
        }
    }
}
