/*
 * Fetches the list of product IDs that are excluded from inventory. The server sends them as one
 * comma-separated "value" string inside a JSON object. The string is split and each piece is
 * parsed as a long. Pieces that fail to parse are logged and skipped, and the surviving IDs are
 * exposed through getResponse.
 */
package no.talrimex.faktura.operation;

import java.util.ArrayList;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.util.logging.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductsExcludedFromInventoryOperation extends TelenorOperation {

	private ArrayList<Long> mResponse;
	
	public ProductsExcludedFromInventoryOperation(Operation.OperationContext context,
			IOperationListener listener) {
		super(context, listener);
		separateCacheFileBySubscription(false);
		// The list is created once here. The parser appends to it, so running execute again on the
		// same instance adds to the IDs already collected.
		mResponse = new ArrayList<Long>();
	}

	@Override
	public void execute() throws Exception {
		super.execute();

		if (!UserManager.getInstance().hasValidAccessToken())
			throw new Exception("logged_out");
		String response = getRawResponse(createGetUrl(), "GET", createHeaders(),
				null, null);
		mResponse = productsExcludedFromInventory(response);
	}

	private String createGetUrl() {
		String url = TelenorConstants.URL_PRODUCTS_EXCLUDED_FROM_INVENTORY
				+ "?useStub=" + super.getDebugStatus();
		return url;
	}
	
	private ArrayList<Long> productsExcludedFromInventory(String response) throws JSONException {
		System.out.println("response--"+response);
		JSONObject json = new JSONObject(response);
		System.out.println("key=="+json.optString("key"));
		String aa= json.optString("value");
		// For example, "12,abc,7" yields 12 and 7, and "abc" is logged. A missing or empty "value"
		// splits into one empty piece, which fails to parse, so nothing is added.
		String[] commapArr=aa.split(",");
		for(int i = 0; i < commapArr.length; i++){
			try{
				mResponse.add(Long.parseLong(commapArr[i]));
			}catch(NumberFormatException e){
				Log.d("faliled to parse productId in excludedProducts", e);
			}
		}
		return mResponse;
	}

	public ArrayList<Long> getResponse() {
		return mResponse;
	}

}
