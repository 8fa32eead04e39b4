/*
 * Puts a product order or cancellation behind a yes/no dialog, and on yes queues one inventory
 * post for the current subscription's number. The operation's listener marks cached data as older
 * and sends a tracking action for success or failure, carrying the sales source and the product.
 * On success it then hands the returned order to the caller's OnOrderListener. On failure the
 * caller gets no callback; the shared error handler reports the failure instead.
 */
package no.talrimex.faktura.ui.products;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.bl.tracking.omniture.Action;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileproduct.ProductOrder;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.mobileproduct.InventoryPostOperation_v2;
import no.talrimex.faktura.util.OperationExceptionHandler;

/**
 * Orders or cancels a product of the current subscription after the user confirms, and tracks the
 * result with the sales source saved before.
 */
class ProductOrderHelper {

    /**
     * Called only after a successful post, and always after cache aging and tracking. The order
     * may be null if the response carried none.
     */
    interface OnOrderListener {
        void onOrderPlaced(ProductOrder order);
    }

    /**
     * @param cancel true to cancel the product's inventory order, false to order the product
     */
    static void confirmAndOrder(final Activity activity, final Product product, final boolean cancel, final OnOrderListener listener) {
        // The message includes the product name. The No button has no listener, so it only
        // dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(cancel ? R.string.product_cancel_confirm_message : R.string.product_order_confirm_message,
                        product.productName))
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        order(activity, product, cancel, listener);
                    }
                })
                .setNegativeButton(R.string.common_no, null)
                .show();
    }

    private static void order(final Activity activity, final Product product, final boolean cancel, final OnOrderListener listener) {
        // Exactly one of the two ids is set. An order adds the product by its productId, while a
        // cancellation removes the held inventory entry, which requires product.getOrder() to be
        // non-null.
        Long addId = cancel ? null : (long) product.productId;
        Long removeId = cancel ? Long.valueOf(product.getOrder().inventoryProductId) : null;

        InventoryPostOperation_v2 operation = new InventoryPostOperation_v2(new Operation.OperationContext(activity),
                SubscriptionManager.getInstance().getCurrentSubscription().msisdn, new SimpleOperationListener() {
            @Override
            public void commandCompleted(Operation command) {
                ProductOrder order = ((InventoryPostOperation_v2) command).getResponse();
                // Cached product and usage data are outdated after an order
                AppUtil.makeCurrentCacheOlder();

                // Success and failure both start from the same builder chain, with the sales
                // source and the product, so the two results can be compared in tracking.
                Action.Builder builder = OmnitureManager.getActionBuilder().addSaleSource().addDetailedProduct(product);
                // A response without an order is still tracked, just without an order id.
                if (order != null) {
                    builder.addOrderId(order.receiptId);
                }
                if (cancel) {
                    // Only a cancellation adds the product's cancel price to the action.
                    builder.addCancelPrice(product);
                }
                builder.setName(R.string.tracking_action_order_result).build().send();

                listener.onOrderPlaced(order);
            }

            @Override
            public void commandFailed(Operation command) {
                Action.Builder builder = OmnitureManager.getActionBuilder().addSaleSource().addDetailedProduct(product);
                // A failure is recorded as a failed cancellation or a failed purchase, depending
                // on the same flag that chose the ids.
                if (cancel) {
                    builder.addCancellationFailed();
                } else {
                    builder.addPurchaseFailed();
                }
                builder.setName(R.string.tracking_action_order_result).build().send();

                new OperationExceptionHandler(activity).handle(command, null);
            }
        }, addId, removeId);
        // The flag is set before queueing, so it is already in place when the controller receives
        // the operation.
        operation.isNonCancelable = true;
        OperationController.getInstance().queueCommand(operation);
    }
}
