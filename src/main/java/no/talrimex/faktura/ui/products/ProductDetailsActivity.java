/*
 * Loads the product list of the current subscription, picks the product with the given id and
 * shows it with one action button. onCreate records where the sale comes from, then loadProduct
 * asks ProductDataManager for possibly cached data. OnSuccess sets mProduct, and showProduct
 * chooses the status text and the button from the product's order state. orderOrCancel passes the
 * product to ProductOrderHelper. After a placed order the screen reports RESULT_OK, shows a
 * confirmation, tracks the sales tip if there is one and loads the product again from the server
 * to show its new state.
 */
package no.talrimex.faktura.ui.products;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.ProductDataManager;
import no.talrimex.faktura.bl.mobileproduct.ProductUtils;
import no.talrimex.faktura.bl.salestip.SalesTipTrackingService;
import no.talrimex.faktura.bl.tracking.omniture.Action;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureUtils;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.mobileproduct.Order;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.data.mobileproduct.ProductOrder;
import no.talrimex.faktura.data.mobileproduct.ProductText;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.OperationExceptionHandler;
import no.talrimex.faktura.util.TelenorUtil;

/**
 * Shows one product of the current subscription (from inventory and offers) and lets the user order
 * it, or cancel it when it is active and cancellable. A product opened from a sales tip tracks the
 * tip as ordered once the order is placed.
 */
public class ProductDetailsActivity extends BaseActivity {

    /**
     * Intent keys written by startProductDetailsActivity and read in onCreate.
     */
    private static final String EXTRA_PRODUCT_ID = "productId";
    private static final String EXTRA_SALES_TIP = "salesTip";

    /**
     * 0 when the extra is missing.
     */
    private int mProductId;
    /**
     * Null when the screen was not opened from a sales tip; it decides both the recorded sales
     * source and whether an order is tracked for the tip.
     */
    private SalesTip mTip;
    /**
     * Null until the first successful load; the content holding the action button is only shown by
     * showProduct, after this is set.
     */
    private Product mProduct;

    private ProgressBar mProgressBar;
    private View mContent;
    private Button mActionButton;

    public static void startProductDetailsActivity(Context context, int productId, SalesTip salesTip) {
        Intent intent = new Intent(context, ProductDetailsActivity.class);
        // NEW_TASK lets a non-activity context start this screen
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        // SalesTip travels as a Serializable extra and is read back with getSerializableExtra.
        intent.putExtra(EXTRA_SALES_TIP, salesTip);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        mProductId = getIntent().getIntExtra(EXTRA_PRODUCT_ID, 0);
        mTip = (SalesTip) getIntent().getSerializableExtra(EXTRA_SALES_TIP);
        if (mTip != null) {
            // Orders from a tip are recorded as TIP with a location taken from the tip, all others
            // as MANUAL from the product detail screen.
            OmnitureManager.getInstance().saveSalesSource(Action.SALES_TYPE.TIP, OmnitureUtils.getSalesLocationFrom(mTip));
        } else {
            OmnitureManager.getInstance().saveSalesSource(Action.SALES_TYPE.MANUAL, Action.SALES_LOCATION.PRODUCT_DETAIL);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A single-space title stands in until showProduct puts the product name there.
        ActionBarStyler.setCustomTitle(actionBar, " ");

        mProgressBar = (ProgressBar) findViewById(R.id.product_details_progress);
        mContent = findViewById(R.id.product_details_content);
        mActionButton = (Button) findViewById(R.id.product_details_action_button);
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderOrCancel();
            }
        });

        // The first load may use cached data; after an order the product is read from the server.
        loadProduct(DataSource.FRESH_CACHE);
    }

    private void loadProduct(DataSource dataSource) {
        mProgressBar.setVisibility(View.VISIBLE);
        // Content stays hidden until a product is found, so the button cannot be pressed while
        // mProduct is unset.
        mContent.setVisibility(View.GONE);
        new ProductDataManager().getProductList(new Operation.OperationContext(this), dataSource,
                new ProductDataManager.OnProductListListener() {
                    @Override
                    public void OnStart() {
                    }

                    @Override
                    public void OnError(Operation operation) {
                        mProgressBar.setVisibility(View.GONE);
                        new OperationExceptionHandler(ProductDetailsActivity.this).handle(operation, null);
                    }

                    @Override
                    public void OnCancelled() {
                        // A cancelled load only hides the spinner; the content stays hidden.
                        mProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void OnSuccess(List<Product> activeProducts, List<Product> availableProducts, List<ProductFamily> productFamilies) {
                        mProgressBar.setVisibility(View.GONE);
                        // The active copy of the product comes first, so an owned product can be cancelled
                        List<Product> products = new ArrayList<Product>(ProductUtils.getProductById(activeProducts, mProductId));
                        // For example, an owned product that is also on offer appears in both
                        // lists, and the active copy at index 0 is the one shown.
                        products.addAll(ProductUtils.getProductById(availableProducts, mProductId));
                        if (products.isEmpty()) {
                            // With no match the dialog is shown and the screen stays empty.
                            AppUtil.showAlertDialog(ProductDetailsActivity.this, getString(R.string.product_not_found), null);
                        } else {
                            mProduct = products.get(0);
                            showProduct();
                        }
                    }
                });
    }

    private void showProduct() {
        ActionBarStyler.setCustomTitle(getSupportActionBar(), mProduct.productName);

        ImageView image = (ImageView) findViewById(R.id.product_details_image);
        TextView name = (TextView) findViewById(R.id.product_details_name);
        TextView price = (TextView) findViewById(R.id.product_details_price);
        TextView description = (TextView) findViewById(R.id.product_details_description);
        TextView status = (TextView) findViewById(R.id.product_details_status);

        image.setImageResource(ProductDataManager.getImageResourceLarge(mProduct));
        name.setText(mProduct.productName);
        String[] priceAndDescription = TelenorUtil.getPriceFormattedForProduct(mProduct);
        // trim drops the joining space when the second part is empty.
        price.setText((priceAndDescription[0] + " " + priceAndDescription[1]).trim());
        String text = ProductUtils.getText(mProduct, ProductText.TYPE.PRODUCT_DESCRIPTION);
        // A product without a description text shows an empty field.
        description.setText(text == null ? "" : text);

        Order order = mProduct.getOrder();
        // With no order the product is not owned, so it can be ordered.
        if (order == null) {
            status.setVisibility(View.GONE);
            mActionButton.setText(R.string.product_order_button);
            mActionButton.setVisibility(View.VISIBLE);
        } else if (Order.STATUS.NO_CHANGE.equals(order.status)) {
            status.setText(R.string.product_active);
            status.setVisibility(View.VISIBLE);
            mActionButton.setText(R.string.product_cancel_button);
            mActionButton.setVisibility(mProduct.isCancellable ? View.VISIBLE : View.GONE);
        } else {
            // An order or a cancellation is already being processed
            status.setText(R.string.product_order_in_progress);
            status.setVisibility(View.VISIBLE);
            mActionButton.setVisibility(View.GONE);
        }
        mContent.setVisibility(View.VISIBLE);
    }

    private void orderOrCancel() {
        // isActive decides the action; the same flag picks the success message and whether the tip
        // is tracked.
        final boolean cancel = mProduct.isActive();
        ProductOrderHelper.confirmAndOrder(this, mProduct, cancel, new ProductOrderHelper.OnOrderListener() {
            @Override
            public void onOrderPlaced(ProductOrder order) {
                // Only a new order, not a cancellation, counts as ordering the tip's product.
                if (mTip != null && !cancel) {
                    SalesTipTrackingService.startTipTracking(ProductDetailsActivity.this, mTip, SalesTipTrackingService.TrackType.ORDERED);
                }
                // The caller learns that the product changed even if the user leaves before the
                // reload finishes.
                setResult(RESULT_OK);
                AppUtil.showAlertDialog(ProductDetailsActivity.this,
                        getString(cancel ? R.string.product_cancel_success : R.string.product_order_success), null);
                // Reloads from the server, hiding the content meanwhile, so the button and status
                // show the new order state.
                loadProduct(DataSource.SERVER);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
