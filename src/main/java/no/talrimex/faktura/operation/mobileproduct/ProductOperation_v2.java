/*
 * execute checks the token, then runs an InventoryOperation_v2 and an OffersOperation_v2 one after
 * the other in the same thread. It merges the offers into the inventory list and sorts the result.
 * Inventory families come first, so when ids match, the inventory's family objects are kept and
 * offer products are moved into them.
 */
package no.talrimex.faktura.operation.mobileproduct;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.TelenorOperation;

public class ProductOperation_v2 extends TelenorOperation {

    private List<ProductFamily> mResponse;

    public ProductOperation_v2(Operation.OperationContext operationContext, IOperationListener operationListener) {
        super(operationContext, operationListener);
    }

    @Override
    public void execute() throws Exception {
        super.execute();

        if(!UserManager.getInstance().hasValidAccessToken()){
            throw new Exception("logged_out");
        }

        //Inventory
        InventoryOperation_v2 inventoryOperation = new InventoryOperation_v2(mOperationContext, null);
        inventoryOperation.execute();
        mResponse = inventoryOperation.getResponse();

        //Offers
        OffersOperation_v2 offersOperation = new OffersOperation_v2(mOperationContext, null, null);
        offersOperation.execute();
        List<ProductFamily> offers = offersOperation.getResponse();

        //Merge inventory and offers
        merge(mResponse, offers);

        //Sort
        Collections.sort(mResponse);
        for (ProductFamily inventory : mResponse) {
            Collections.sort(inventory.products);
        }
    }

    public List<ProductFamily> getResponse() {
        return mResponse;
    }

    /**
     * If dest has a family with the same id, each offer product not already there (by
     * List.contains, i.e. Product.equals) is added and re-linked to that family; otherwise the
     * whole offer family is appended. Example: inventory family 3 holds P and offers family 3
     * holds P and Q, so Q joins family 3; offers family 4 is appended.
     */
    private void merge(List<ProductFamily> dest, List<ProductFamily> src) {
        for (ProductFamily inventory : src) {
            ProductFamily destFamily = getById(dest, inventory.productFamilyId);
            if(destFamily != null) {
                for (Product product : inventory.products) {
                    if(!destFamily.products.contains(product)) {
                        destFamily.products.add(product);
                        product.productFamily = destFamily;
                    }
                }
            }
            else {
                dest.add(inventory);
            }
        }
    }

    /**
     * Linear search comparing int ids; returns the first match, or null when none matches.
     */
    private ProductFamily getById(List<ProductFamily> list, int id) {
        for (ProductFamily productFamily : list) {
            if(productFamily.productFamilyId == id) {
                return productFamily;
            }
        }
        return null;
    }
}
