/*
 * Loads product data for the presentation layer through two chained requests: a product-family
 * request, then, on its success, a request for excluded product ids. Both share one
 * IOperationListener and the context and data source stored by getProductList. Once both have
 * completed, the remaining families are flattened into products, split into active and available,
 * sorted, and delivered through OnProductListListener. Static helpers map product families to
 * drawable resource ids by name, falling back to generic drawables, and check for pending orders.
 */
package no.talrimex.faktura.bl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.mobileproduct.ProductUtils;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.mobileproduct.Order;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.operation.ProductsExcludedFromInventoryOperation;
import no.talrimex.faktura.operation.mobileproduct.ProductOperation_v2;

/**
 * Manager providing high level product api for presentation layer.
 */
public class ProductDataManager {
    /**
     * Set by getProductList; the operation listener calls it without a null check, so it must be
     * set there before any request is queued.
     */
    private OnProductListListener mOnProductListListener;
    /**
     * Filled from the second request and read by aggregateDataAndCallback.
     */
    private ArrayList<Long> mExcludedProdutIds;

    private List<ProductFamily> mProducts;
    private Operation.OperationContext mOperationContext;
    private DataSource mDataSource;
    private IOperationListener mOperationListener;

    public ProductDataManager() {
        initOperationListener();
    }

    private void initOperationListener() {
        mOperationListener = new IOperationListener() {
            @Override
            public void commandStarted(Operation command) {
                // Fires once per started request, and a full load starts two requests.
                mOnProductListListener.OnStart();
            }

            @Override
            public void commandInProgress(Operation command) {
            }

            @Override
            public void commandCompleted(Operation command) {
                // The same listener serves both requests, so the type of the completed operation
                // picks the next step: products start the exclusion request, and exclusions
                // trigger aggregation.
                if (command instanceof ProductOperation_v2) {
                    mProducts = ((ProductOperation_v2) command).getResponse();
                    startExcludedProductsOperation();
                } else if (command instanceof ProductsExcludedFromInventoryOperation) {
                    mExcludedProdutIds = ((ProductsExcludedFromInventoryOperation) command).getResponse();
                    aggregateDataAndCallback();
                }
            }

            @Override
            public void commandFailed(Operation command) {
                // A failure of either request ends the chain here, and no aggregation follows.
                mOnProductListListener.OnError(command);
            }

            @Override
            public void commandCancelled(Operation command) {
                mOnProductListListener.OnCancelled();
            }

            @Override
            public void commandQueued(Operation command) {
            }
        };
    }

    public void getProductList(Operation.OperationContext context,
                               DataSource dataSource,
                               OnProductListListener onProductListListener) {
        mOnProductListListener = onProductListListener;
        mOperationContext = context;
        mDataSource = dataSource;
        // The fields set above are reused by the follow-up exclusion request, so calling
        // getProductList again before the first load finishes overwrites them for both requests.
        startProductOperation();
    }

    /************************
     * proudct data performing
     *************************/

    private void startExcludedProductsOperation() {
        Operation request = new ProductsExcludedFromInventoryOperation(mOperationContext, mOperationListener);
        // Uses the same data source as the product request, so both halves come from one source.
        request.setDatasDataSource(mDataSource);
        OperationController.getInstance().queueCommand(request);
    }

    private void startProductOperation() {
        Operation operation = new ProductOperation_v2(mOperationContext, mOperationListener);
        operation.setDatasDataSource(mDataSource);
        OperationController.getInstance().queueCommand(operation);
    }

    private void aggregateDataAndCallback() {
        List<ProductFamily> filteredProductGroups = new ArrayList<>();
        List<Product> activeProducts = new ArrayList<>();
        List<Product> availableProducts = new ArrayList<>();

        // ProductUtils.removeExcludedProductFamilies applies the excluded ids to the family list,
        // and its result is both the source of the products and the family list returned.
        filteredProductGroups = ProductUtils.removeExcludedProductFamilies(mExcludedProdutIds, mProducts);

        // Get all products from the remaining product groups
        List<Product> products = ProductUtils.collectProducts(filteredProductGroups);

        // Separate all products in active and available categories
        for (Product dataProduct : products) {
            // Each product lands in exactly one of the two lists, decided by isActive.
            if (dataProduct.isActive()) activeProducts.add(dataProduct);
            else availableProducts.add(dataProduct);
        }

        // Sort all data collections
        Collections.sort(filteredProductGroups);
        // Sorting uses the natural ordering of each class, so the Product and ProductFamily
        // comparison rules decide the display order.
        Collections.sort(activeProducts);
        Collections.sort(availableProducts);
        mOnProductListListener.OnSuccess(activeProducts, availableProducts, filteredProductGroups);
    }

    public interface OnProductListListener {
        void OnStart();

        void OnError(Operation operation);

        void OnCancelled();

        void OnSuccess(List<Product> activeProducts, List<Product> availableProducts, List<ProductFamily> mProducts);
    }

    public static int getImageResourceLarge(Product product) {
        // The fallback stays when productFamily is null. For example, family id 7 looks up a
        // drawable named pg_id_7_large, and a missing one makes getIdentifier return 0, which is
        // replaced by the fallback.
        int drawableResId = R.drawable.pg_id_fallback_large;
        if (product.productFamily != null) {
            String productGroupIdString = "pg_id_" + product.productFamily.productFamilyId + "_large";
            drawableResId = TelenorApplication.getAppResources().
                    getIdentifier(productGroupIdString, "drawable", TelenorApplication.getContext().getPackageName());
            if (drawableResId == 0) drawableResId = R.drawable.pg_id_fallback_large;
        }
        return drawableResId;
    }

    public static int getImageResource(ProductFamily productGroup, boolean isTransparent) {
        return getImageResource(productGroup.productFamilyId, isTransparent);
    }

    public static int getImageResource(Product product, boolean isTransparent) {
        // Like getImageResourceLarge, a null productFamily gives the fallback drawable.
        if (product.productFamily == null) {
            return (isTransparent ? R.drawable.pg_id_fallback_transparent : R.drawable.pg_id_fallback);
        }
        return getImageResource(product.productFamily.productFamilyId, isTransparent);
    }

    public static int getImageResource(int productGroupId, boolean isTransparent) {
        // For example, id 7 with isTransparent true looks up pg_id_7_transparent, and with false
        // it looks up pg_id_7; a name with no drawable yields 0 and the matching fallback.
        String productGroupIdString = "pg_id_" + productGroupId + (isTransparent ? "_transparent" : "");
        int drawableResId = TelenorApplication.getAppResources().
                getIdentifier(productGroupIdString, "drawable", TelenorApplication.getContext().getPackageName());

        if (drawableResId == 0) {
            drawableResId = (isTransparent ? R.drawable.pg_id_fallback_transparent : R.drawable.pg_id_fallback);
        }
        return drawableResId;
    }

    /**
     * Returns true if there are products in the products list that have orders to be done
     *
     * @param products list of products
     * @return true if a product is in ordering state
     */
    public static boolean isOrderingInProgress(List<Product> products) {
        // Returns true at the first order whose status differs from NO_CHANGE; an empty product
        // list, or products with no orders, give false.
        for (Product product : products) {
            for (Order order : product.orders) {
                if (!Order.STATUS.NO_CHANGE.equals(order.status))
                    return true;
            }
        }
        return false;
    }
}
