/*
 * Base for mobile-product GET requests whose reply is a list of product families. execute runs the
 * parent's execute and requires a valid access token, then requests the URL from getUriBuilder.
 * The parsed list is stored in mResponse, which getResponse returns. parse accepts either a JSON
 * array or a single object, then calls onParseFinished. That step splits multi-order products,
 * links each product to its family, sets roaming flags and sorts. The subclasses shown extend
 * getUriBuilder with path segments and onParseFinished with filtering, calling super first.
 */
package no.talrimex.faktura.operation.mobileproduct;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.mobileproduct.Order;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.TelenorOperation;

public abstract class BaseOperation_v2 extends TelenorOperation {

    /**
     * Stays null until execute succeeds; it is protected so subclasses such as
     * OffersDataBoostersOperation can assign it directly.
     */
    protected List<ProductFamily> mResponse;
    private static final String QUERY_PARAM_LANGUAGE = "textLanguage";

    public BaseOperation_v2(Operation.OperationContext operationContext, IOperationListener listener) {
        super(operationContext, listener);
    }

    @Override
    public void execute() throws Exception {
        super.execute();
        // Checked after super.execute but before the request, so a logged-out user gets an
        // Exception with message "logged_out" and no GET is sent.
        if(!UserManager.getInstance().hasValidAccessToken()){
            throw new Exception("logged_out");
        }
        mResponse = parse(getRawResponse());
    }

    private String getRawResponse() throws Exception {
        return getRawResponse(
                getUriBuilder().build().toString(),
                "GET",
                createHeaders(),
                null,
                null);
    }

    public List<ProductFamily> getResponse() {
        return mResponse;
    }

    /**
     * Override and include to the specific products and or include roaming
     *
     * @return the uriBuilder for this Operation
     */
    protected Uri.Builder getUriBuilder() {
        // Uri.Builder keeps path and query apart, so segments that subclasses append after this
        // call still land before ?textLanguage=.
        return Uri.parse(TelenorConstants.URL_MOBILE_PRODUCT_V2).buildUpon()
                .appendPath(getMsisdnWithPrefix())
                .appendQueryParameter(QUERY_PARAM_LANGUAGE, getLanguage());
    }

    private String getLanguage() {
        // Only an exact nb_NO match, ignoring case, gives "no"; for example nn_NO or en_US both
        // give "en".
        return Locale.getDefault().toString().equalsIgnoreCase("nb_NO") ? "no" : "en";
    }

    protected List<ProductFamily> parse(String responseTxt) {
        List<ProductFamily> response = null;
        try {
            // The anonymous TypeToken subclass captures the generic ArrayList<ProductFamily> type,
            // which Gson needs to build the list elements.
            Type type = new TypeToken<ArrayList<ProductFamily>>() {
            }.getType();
            response = new Gson().fromJson(responseTxt, type);

        }catch (JsonSyntaxException e){
            // A single JSON object instead of an array makes the list parse fail, so the body is
            // parsed again as one family. It is wrapped in an ArrayList so later steps can modify
            // and sort it; a failure here propagates.
            ProductFamily singleObject = new Gson().fromJson(responseTxt, ProductFamily.class);
            if(singleObject != null){
                response = new ArrayList<>(Arrays.asList(singleObject));
            }
        }

        // When Gson yields null, an empty list is used instead, so onParseFinished and getResponse
        // never see null after a parse.
        if (response == null) {
            response = new ArrayList<>();
        }

        // onParseFinished changes the list in place; the same list object is returned.
        onParseFinished(response);

        return response;
    }

    /**
     * Allows processing of the products after parse has finished
     */
    protected void onParseFinished(List<ProductFamily> response) {
        // Splitting runs first so that the new single-order copies also get their family link and
        // roaming flags; sorting runs last, on the final contents.
        separateProductByOrders(response);
        setFamilyOfProduct(response);
        setRoamingFromProductFamily(response);
        setRoamingFromOtherRoamingProduct(response);

        // Uses the natural (Comparable) order of ProductFamily and then of Product within each
        // family.
        Collections.sort(response);
        for (ProductFamily inventory : response) {
            Collections.sort(inventory.products);
        }
    }

    /**
     * Flags every product in every family as roaming, whatever its family tag;
     * OffersRoamingMccOperation_v2 uses this.
     */
    protected void setAllRoaming(List<ProductFamily> response) {
        for (ProductFamily inventory : response) {
            Iterator<Product> iterator = inventory.products.iterator();
            while (iterator.hasNext()) {
                Product product = iterator.next();
                product.isRoaming = true;
            }
        }
    }

    /**
     * Removes each product whose isRoaming is false through the iterator, so the list can change
     * during the loop; families left empty stay in the response.
     */
    protected void filterForRoaming(List<ProductFamily> response) {
        for (ProductFamily inventory : response) {
            Iterator<Product> iterator = inventory.products.iterator();
            while (iterator.hasNext()) {
                Product product = iterator.next();
                if (!product.isRoaming) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Every product in a family tagged ABROAD becomes roaming; calling equals on the constant also
     * copes with a null tag.
     */
    private void setRoamingFromProductFamily(List<ProductFamily> response) {
        for (ProductFamily inventory : response) {
            if (ProductFamily.TAG.ABROAD.equals(inventory.productFamilyTag)) {
                Iterator<Product> iterator = inventory.products.iterator();
                while (iterator.hasNext()) {
                    Product product = iterator.next();
                    product.isRoaming = true;
                }
            }
        }
    }

    private void setFamilyOfProduct(List<ProductFamily> response) {
        for (ProductFamily inventory : response) {
            for (Product product : inventory.products) {
                product.productFamily = inventory;
            }
        }
    }

    /**
     * Only the first ABROAD family is consulted. A product in any other family becomes roaming
     * when its productId equals that of a product in it; for example, ABROAD ids 5 and 7 flag a
     * product with id 7 elsewhere.
     */
    private void setRoamingFromOtherRoamingProduct(List<ProductFamily> response) {

        ProductFamily roamingProduct = null;
        for (ProductFamily inventory : response) {
            if (ProductFamily.TAG.ABROAD.equals(inventory.productFamilyTag)) {
                roamingProduct = inventory;
                break;
            }
        }
        if (roamingProduct != null) {
            for (ProductFamily inventory : response) {
                if (!ProductFamily.TAG.ABROAD.equals(inventory.productFamilyTag)) {
                    for (Product product : inventory.products) {
                        for (Product residentRoaming : roamingProduct.products) {
                            if (product.productId == residentRoaming.productId) {
                                product.isRoaming = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a product with N orders into N products that each hold one order; products with zero
     * or one order are left alone, and orders must not be null. For orders [A,B,C], A is taken
     * first, then B: the list becomes original[C], copy[A], copy[B]. ListIterator.add inserts
     * behind the cursor, so next() never revisits the copies.
     */
    private void separateProductByOrders(List<ProductFamily> productFamilies) {
        for (ProductFamily inventory : productFamilies) {
            ListIterator<Product> iterator = inventory.products.listIterator();
            while (iterator.hasNext()) {
                Product product = iterator.next();
                while (product.orders.size() > 1) {
                    Order order = product.orders.get(0);
                    product.orders.remove(0);
                    // The copy's orders are cleared and then given only the order just removed
                    // from the original.
                    Product copy = Product.copy(product);
                    copy.orders.clear();
                    copy.orders.add(order);
                    iterator.add(copy);
                }
            }
        }
    }
}
