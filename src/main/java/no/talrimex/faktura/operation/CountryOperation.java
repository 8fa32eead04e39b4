/*
 * Fetches the country list from the server with an authenticated GET and parses each entry of the
 * "countries" array into a CountryModel. The results go into static fields, so every instance
 * shares them and a later parse from any instance replaces what earlier ones stored.
 * getCountryList returns null until some parse has run. The cache file is not split per
 * subscription.
 */
package no.talrimex.faktura.operation;

import java.util.ArrayList;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.CountryModel;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryOperation extends TelenorOperation {

    /**
     * Holds the model built in the last loop pass; with an empty "countries" array it keeps
     * whatever value it held before.
     */
    private static CountryModel mPriceListByCountryModel;
    private static ArrayList<CountryModel> mCountryList;

    public CountryOperation(Operation.OperationContext operationContext, IOperationListener listener) {
        super(operationContext, listener);
        separateCacheFileBySubscription(false);
    }


    @Override
    public void execute() throws Exception {
        super.execute();
        if (!UserManager.getInstance().hasValidAccessToken()) {
            throw new Exception("logged_out");
        }

        String rawResponse = getRawResponse();
        mPriceListByCountryModel = parseInvoiceLastContent(rawResponse);
    }

    /**
     * @return The raw response string from server
     * @throws Exception
     */
    private String getRawResponse() throws Exception {
        return getRawResponse(createGetUrl(), "GET", createHeaders(), null, null);
    }


    /**
     * Method converting json to model class
     *
     * @param jObject JSON string
     * @return the last parsed CountryModel
     * @throws JSONException
     */
    public static CountryModel parseInvoiceLastContent(String jObject)
            throws JSONException {

        JSONObject json_obj = new JSONObject(jObject);
        if (json_obj != null) {
            // The list is rebuilt on each parse, so old countries never mix with new ones.
            mCountryList = new ArrayList<CountryModel>();
            JSONArray mArrayPrice = json_obj.getJSONArray("countries");
            for (int i = 0; i < mArrayPrice.length(); i++) {
                mPriceListByCountryModel = new CountryModel();
                JSONObject json_data = mArrayPrice.getJSONObject(i);
                String name = json_data.getString("name");
                String mcc = json_data.getString("mcc");
                // The prefix is the first character of the name, so a name must be non-empty;
                // "Norway" gives "N", and "[Test]" gives "[" which is turned into "[]".
                String prefix = name.substring(0, 1);
                if (prefix.equals("[")) {
                    prefix = "[]";
                }
                mPriceListByCountryModel.setPrefix(prefix);
                mPriceListByCountryModel.setCountryName(name);
                mPriceListByCountryModel.setMcc(mcc);

                mCountryList.add(mPriceListByCountryModel);
            }
        }
        return mPriceListByCountryModel;
    }

    public ArrayList<CountryModel> getCountryList() {
        return mCountryList;
    }

    /**
     * Generates the url.
     */
    private String createGetUrl() {
        // The useStub query value comes from the inherited debug status, e.g.
        // "...countries?useStub=false".
        return TelenorConstants.URL_GET_COUNTRY_LIST
                + "countries?useStub=" + super.getDebugStatus();
    }
}
