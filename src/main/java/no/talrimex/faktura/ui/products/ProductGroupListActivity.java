/*
 * Shows the subscription's product catalog as one flat list, in which each product family row is
 * followed by the rows of its products. Loading happens in onResume rather than onCreate, so the
 * list is fetched when the screen first appears and again on every return to it. The loader's
 * success callback rebuilds mRows and notifies mAdapter, which reads mRows for the row count, the
 * row types and the row views. Family rows are disabled headers, and tapping a product row opens
 * that product's details by its product id.
 */
package no.talrimex.faktura.ui.products;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.ProductDataManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.OperationExceptionHandler;
import no.talrimex.faktura.util.TelenorUtil;

/**
 * Product catalog of the current subscription: each product family (inventory and offers) with its
 * products below it. Tapping a product opens {@link ProductDetailsActivity}.
 */
public class ProductGroupListActivity extends BaseActivity {

    /**
     * Row view types for the adapter. They must stay 0 and 1, because getViewTypeCount returns 2
     * and a list view expects type values from zero up to that count minus one.
     */
    private static final int TYPE_FAMILY = 0;
    private static final int TYPE_PRODUCT = 1;

    private ProgressBar mProgressBar;
    /** Families followed by their products, in display order */
    private List<Object> mRows = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_group_list);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        ActionBarStyler.setCustomTitle(actionBar, getString(R.string.product_groups_screen_title));

        mProgressBar = (ProgressBar) findViewById(R.id.product_groups_progress);
        ListView listView = (ListView) findViewById(R.id.product_groups_list);
        // mAdapter is a field initialiser, so it already exists here even though it is declared
        // further down.
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mRows directly, which works because no header view is added to
                // this list. Family rows never reach this listener, since isEnabled is false for
                // them, and the instanceof check guards against them as well.
                Object row = mRows.get(position);
                if (row instanceof Product) {
                    ProductDetailsActivity.startProductDetailsActivity(ProductGroupListActivity.this, ((Product) row).productId, null);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on return, as an order on the details screen changes the products
        loadProducts();
    }

    private void loadProducts() {
        mProgressBar.setVisibility(View.VISIBLE);
        // The progress bar is shown before the request and hidden in each of the error, cancel and
        // success callbacks. OnStart therefore has nothing left to do.
        new ProductDataManager().getProductList(new Operation.OperationContext(this), DataSource.FRESH_CACHE,
                new ProductDataManager.OnProductListListener() {
                    @Override
                    public void OnStart() {
                    }

                    @Override
                    public void OnError(Operation operation) {
                        mProgressBar.setVisibility(View.GONE);
                        new OperationExceptionHandler(ProductGroupListActivity.this).handle(operation, null);
                    }

                    @Override
                    public void OnCancelled() {
                        mProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void OnSuccess(List<Product> activeProducts, List<Product> availableProducts, List<ProductFamily> productFamilies) {
                        mProgressBar.setVisibility(View.GONE);
                        // mRows is cleared before it is refilled, so a reload replaces the rows
                        // instead of appending to them. For example, families of 3 and 2 products
                        // give 7 rows: F1, P, P, P, F2, P, P.
                        mRows.clear();
                        for (ProductFamily productFamily : productFamilies) {
                            mRows.add(productFamily);
                            // Only the families and their products are shown; the active and
                            // available product lists passed to this callback are not used here.
                            mRows.addAll(productFamily.products);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Any row that is not a family counts as a product, which matches the cast to Product
            // in getView.
            return mRows.get(position) instanceof ProductFamily ? TYPE_FAMILY : TYPE_PRODUCT;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled rows cannot be clicked or selected, so onItemClick only ever receives
            // product rows.
            return getItemViewType(position) == TYPE_PRODUCT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(ProductGroupListActivity.this);
            if (getItemViewType(position) == TYPE_FAMILY) {
                ProductFamily productFamily = (ProductFamily) mRows.get(position);
                // A recycled view can be reused here because the adapter reports two view types,
                // so convertView always has the layout of this row's type.
                View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_product_group, parent, false);
                ((ImageView) view.findViewById(R.id.product_group_image)).setImageResource(ProductDataManager.getImageResource(productFamily, false));
                ((TextView) view.findViewById(R.id.product_group_name)).setText(productFamily.name);
                return view;
            } else {
                Product product = (Product) mRows.get(position);
                View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_product, parent, false);
                ((TextView) view.findViewById(R.id.product_name)).setText(product.productName);
                String[] priceAndDescription = TelenorUtil.getPriceFormattedForProduct(product);
                ((TextView) view.findViewById(R.id.product_price)).setText((priceAndDescription[0] + " " + priceAndDescription[1]).trim());
                // The active marker is set in both directions because a recycled view may still
                // carry the previous row's visibility.
                view.findViewById(R.id.product_active).setVisibility(product.isActive() ? View.VISIBLE : View.GONE);
                return view;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button acts like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
