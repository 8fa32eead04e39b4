/*
 * execute checks the access token and then connects through ConnectionUtil. It reads the reply
 * stream into a string and parses it with Gson into a ProductOrder, which getResponse returns.
 * Unlike the GET operations, it does not call super.execute. The data source is pinned to SERVER
 * in both the constructor and the setDatasDataSource override.
 */
package no.talrimex.faktura.operation.mobileproduct;

import com.google.gson.Gson;

import java.io.InputStream;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.mobileproduct.ProductOrder;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.ConnectionUtil;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.TelenorOperation;

/**
 * Posts products to add to or remove from the inventory
 */
public class InventoryPostOperation_v2 extends TelenorOperation {

    private String mEndUserId;
    private ProductOrder mResponse;
    /**
     * Either id may be null; a null id leaves its parameter out of the request body.
     */
    private Long addId;
    private Long removeId;

    public InventoryPostOperation_v2(Operation.OperationContext operationContext, String endUserId,
                                     IOperationListener listener, Long addId, Long removeId) {
        super(operationContext, listener);

        this.addId = addId;
        this.removeId = removeId;
        this.mEndUserId = endUserId;

        setDatasDataSource(DataSource.SERVER);
    }

    /**
     * Ignores the argument and always passes SERVER, so the data source stays SERVER whatever a
     * caller passes.
     */
    @Override
    public void setDatasDataSource(DataSource datasDataSource) {
        super.setDatasDataSource(DataSource.SERVER);
    }

    @Override
    public void execute() throws Exception {
        // No super.execute call here, so the token check is the first step and no connection is
        // made when logged out.
        if(!UserManager.getInstance().hasValidAccessToken()){
            throw new Exception("logged_out");
        }
        mResponse = parse(getRawResponse());
    }

    private String getRawResponse() throws Exception {
        InputStream is = ConnectionUtil.connect(
                getUrl(),
                "POST",
                createHeaders(),
                createRequestBody(),
                getCacheFileName(),
                null,
                super.getDebugStatus());

        String rawResponse = AppUtil.readStream(is);
        return rawResponse;
    }

    private String getUrl() {
        // Built by concatenation rather than Uri.Builder: base, number, "/inventory?useStub=" and
        // the debug status. The number therefore forms its own path segment only if
        // URL_MOBILE_PRODUCT_V2 ends with a separator.
        String url = TelenorConstants.URL_MOBILE_PRODUCT_V2 + getMsisdnWithPrefix() + "/" +
                InventoryOperation_v2.PATH_INVENTORY + "?useStub=" + super.getDebugStatus();

        return url;
    }

    private byte[] createRequestBody() {
        // Example: addId 12 and removeId 34 give "addProductIds=12&removeInventoryProductIds=34".
        // Only removeId 34 gives "removeInventoryProductIds=34", and both null give an empty body.
        StringBuilder content = new StringBuilder();
        if(addId != null) {
            content.append("addProductIds=").append(addId);
        }
        if(removeId != null) {
            if(content.length() > 0) {
                content.append('&');
            }
            content.append("removeInventoryProductIds=").append(removeId);
        }
        // getBytes uses the platform charset; the content is ASCII names and digits, so the bytes
        // are the same in common charsets.
        return content.toString().getBytes();
    }

    public ProductOrder getResponse() {
        return mResponse;
    }

    private ProductOrder parse(String responseTxt) {
        // Gson yields null for an empty body, so getResponse can return null.
        ProductOrder response = new Gson().fromJson(responseTxt, ProductOrder.class);
        return response;
    }
}
