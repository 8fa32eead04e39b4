/*
 * Lists the data products that can be bought and orders the one tapped. A caller starts it through
 * one of the startProductGridActivityForResult methods, which put the MCC, the abroad flag and the
 * sales source into the intent. onCreate reads them back, records the sales source and queues
 * OffersDataBoostersOperation. The result replaces mProducts, which the anonymous adapter reads to
 * fill the grid. Tapping a cell goes through ProductOrderHelper, and a placed order ends the
 * screen with RESULT_OK so the caller can refresh.
 */
package no.talrimex.faktura.ui.products;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.ProductDataManager;
import no.talrimex.faktura.bl.mobileproduct.ProductUtils;
import no.talrimex.faktura.bl.tracking.omniture.Action;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileproduct.ProductOrder;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.mobileproduct.OffersDataBoostersOperation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.view.ProductView;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.OperationExceptionHandler;

/**
 * Grid of the data products that can be bought for the current subscription, national or abroad
 * (for the country of the given MCC). Buying one finishes the screen with RESULT_OK.
 */
public class DataProductGridActivity extends BaseActivity {

    /**
     * Intent keys shared by createIntent and onCreate; both sides must use the same keys.
     */
    private static final String EXTRA_MCC = "mcc";
    private static final String EXTRA_IS_ABROAD = "isAbroad";
    private static final String EXTRA_SALES_LOCATION = "salesLocation";
    private static final String EXTRA_SALES_TYPE = "salesType";

    private GridView mGridView;
    private ProgressBar mProgressBar;
    private TextView mEmptyView;

    /**
     * Passed unchanged to the offers request; null when the caller gave none.
     */
    private String mMcc;
    private boolean mIsAbroad;
    /**
     * Starts empty so the adapter reports 0 cells before the response arrives; it is replaced, not
     * filled, on success.
     */
    private List<Product> mProducts = new ArrayList<Product>();

    /**
     * The fragment overload delivers the result to the fragment's onActivityResult, the activity
     * overload to the activity's.
     */
    public static void startProductGridActivityForResult(Fragment fragment, int requestCode, String mcc, boolean isAbroad,
                                                         Action.SALES_LOCATION salesLocation, Action.SALES_TYPE salesType) {
        fragment.startActivityForResult(createIntent(fragment.getActivity(), mcc, isAbroad, salesLocation, salesType), requestCode);
    }

    public static void startProductGridActivityForResult(Activity activity, int requestCode, String mcc, boolean isAbroad,
                                                         Action.SALES_LOCATION salesLocation, Action.SALES_TYPE salesType) {
        activity.startActivityForResult(createIntent(activity, mcc, isAbroad, salesLocation, salesType), requestCode);
    }

    private static Intent createIntent(Activity activity, String mcc, boolean isAbroad,
                                       Action.SALES_LOCATION salesLocation, Action.SALES_TYPE salesType) {
        Intent intent = new Intent(activity, DataProductGridActivity.class);
        intent.putExtra(EXTRA_MCC, mcc);
        intent.putExtra(EXTRA_IS_ABROAD, isAbroad);
        // The sales enums are stored as Serializable extras, which is why onCreate reads them with
        // getSerializableExtra and casts.
        intent.putExtra(EXTRA_SALES_LOCATION, salesLocation);
        intent.putExtra(EXTRA_SALES_TYPE, salesType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_product_grid);

        mMcc = getIntent().getStringExtra(EXTRA_MCC);
        // Without the extra, national offers are requested.
        mIsAbroad = getIntent().getBooleanExtra(EXTRA_IS_ABROAD, false);
        // Purchases made here are tracked with the place and kind of sale the caller gave
        OmnitureManager.getInstance().saveSalesSource((Action.SALES_TYPE) getIntent().getSerializableExtra(EXTRA_SALES_TYPE),
                (Action.SALES_LOCATION) getIntent().getSerializableExtra(EXTRA_SALES_LOCATION));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        ActionBarStyler.setCustomTitle(actionBar, getString(R.string.product_grid_screen_title));

        mGridView = (GridView) findViewById(R.id.product_grid);
        mProgressBar = (ProgressBar) findViewById(R.id.product_grid_progress);
        mEmptyView = (TextView) findViewById(R.id.product_grid_empty);
        // mAdapter is set by a field initializer, so it already exists here even though it is
        // declared further down.
        mGridView.setAdapter(mAdapter);

        loadProducts();
    }

    private void loadProducts() {
        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        // The abroad flag and the MCC choose which offers are requested.
        OffersDataBoostersOperation operation = new OffersDataBoostersOperation(new Operation.OperationContext(this), null,
                mIsAbroad, mMcc, new SimpleOperationListener() {
            @Override
            public void commandCompleted(Operation command) {
                mProgressBar.setVisibility(View.GONE);
                // The new list replaces the old one before the adapter is told, so getCount and
                // getItem read the fresh list.
                mProducts = ProductUtils.collectProducts(((OffersDataBoostersOperation) command).getResponse());
                mAdapter.notifyDataSetChanged();
                // An empty answer shows the empty text instead of a blank grid.
                mEmptyView.setVisibility(mProducts.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void commandFailed(Operation command) {
                mProgressBar.setVisibility(View.GONE);
                // The empty text also covers a failed load; with a null listener, the error dialog
                // does not load the list again.
                mEmptyView.setVisibility(View.VISIBLE);
                new OperationExceptionHandler(DataProductGridActivity.this).handle(command, null);
            }
        });
        OperationController.getInstance().queueCommand(operation);
    }

    private void buy(Product product) {
        // false asks for an order, not a cancellation; nothing happens here until the helper
        // reports a placed order.
        ProductOrderHelper.confirmAndOrder(this, product, false, new ProductOrderHelper.OnOrderListener() {
            @Override
            public void onOrderPlaced(ProductOrder order) {
                Toast.makeText(DataProductGridActivity.this, R.string.product_order_success, Toast.LENGTH_LONG).show();
                // RESULT_OK tells the caller that something was bought.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mProducts.size();
        }

        @Override
        public Product getItem(int position) {
            return mProducts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The product's productId doubles as the row id.
            return getItem(position).productId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Product product = getItem(position);
            // A new ProductView is built on every call; convertView is not reused.
            ProductView productView = new ProductView(DataProductGridActivity.this, product);
            productView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The product is captured per cell, so each tap orders the product that cell
                    // shows.
                    buy(product);
                }
            });
            return productView;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves as back, so the caller gets the default RESULT_CANCELED unless an
        // order was placed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
