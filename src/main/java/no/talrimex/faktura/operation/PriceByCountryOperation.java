/*
 * Fetches roaming prices for one mobile country code and keeps only the price segment that matches
 * the current subscription's customer type. The constructor picks the segment name. execute
 * downloads the country's price document and parses it with a static method. The chosen segment
 * and the resulting list live in static fields, so every instance shares the segment that was set
 * most recently and the list produced by the latest parse.
 */
package no.talrimex.faktura.operation;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.data.RoamingPriceSegment;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.ConnectionUtil;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceByCountryOperation extends TelenorOperation {
    private String mMcc;
    private static ArrayList<RoamingPriceSegment> mPriceList = null;
    private static RoamingPriceSegment mRoamingPriceSegment;
    private  boolean mIsuserPreapaid;
    private boolean mIsUserPrivate = false;
    /**
     * Static, so each new instance overwrites it, and the static parser reads whatever value was
     * written last.
     */
    private static String mBedrifOrPrivate;
    private static final String SEGMENT_BEDRIFT = "bedrift";
    private static final String SEGMENT_PRIVAT = "privat";
    private static String TAG = PriceByCountryOperation.class.getSimpleName();

    public PriceByCountryOperation(Operation.OperationContext context, IOperationListener listener,
            String mcc) {
        super(context, listener);
        separateCacheFileBySubscription(false);
        mMcc = mcc;
        SubscriptionModel subscriptionModel = SubscriptionManager.getInstance().getCurrentSubscription();
        if(subscriptionModel!=null){
           mIsuserPreapaid = subscriptionModel.isPrepaid;
           mIsUserPrivate = subscriptionModel.isPrivate;
        }
        
        // The business segment is chosen only when the subscription is neither prepaid nor
        // private. With no current subscription both flags stay false, so the business segment
        // "bedrift" is used as well.
        if(!mIsuserPreapaid && !mIsUserPrivate){
           mBedrifOrPrivate = SEGMENT_BEDRIFT; 
        }else{
            mBedrifOrPrivate = SEGMENT_PRIVAT;
        }
    }

    @Override
    public void execute() throws Exception {
        super.execute();
        if (!UserManager.getInstance().hasValidAccessToken())
            throw new Exception("logged_out");

        parseInvoiceLastContent(getRawResponse());
    }

    private String getRawResponse() throws Exception {
        // Connects directly through ConnectionUtil, using a cache file name without the msisdn
        // prefix, and reads the whole stream into a string.
        InputStream is = ConnectionUtil.connect(createGetUrl(), "GET", createHeaders(), null,
                getCacheFileName(), null, super.getDebugStatus());
        return AppUtil.readStream(is);
    }

    public static void parseInvoiceLastContent(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        Log.w("response","" +response);
        if (jsonObject != null) {
            JSONArray segmentsArray = jsonObject.getJSONArray("segments");
            String countryName = jsonObject.getJSONObject("country").getString("name");
            Log.w(TAG, countryName);

            JSONArray priceArray = null;
            for (int i = 0; i < segmentsArray.length(); i++) {

                JSONObject segmentPriceJsonObject = segmentsArray.getJSONObject(i);
                // Segment names are compared with equals, which is case-sensitive. If several
                // segments match, the last one wins because each match overwrites priceArray.
                String segmentType = segmentPriceJsonObject.optString("name");
                if (segmentType.equals(mBedrifOrPrivate)) {
                    priceArray = segmentPriceJsonObject.getJSONArray("prices");
                }
            }
            // When no segment matches, the shared list becomes null instead of empty, so callers
            // of getPriceList must handle null.
            if (priceArray == null) {
                mPriceList = null;
            } else {
                mPriceList = new ArrayList<RoamingPriceSegment>();

                for (int j = 0; j < priceArray.length(); j++) {
                    mRoamingPriceSegment = new RoamingPriceSegment();
                    JSONObject priceHolderObject = priceArray.getJSONObject(j);
                    String description = priceHolderObject.getString("description");
                    String price = priceHolderObject.getString("price");
                    mRoamingPriceSegment.description = description;
                    mRoamingPriceSegment.price = price;
                    // Every price row takes the country name from the document's top-level country
                    // object. getString throws when description or price is missing, which ends
                    // the parse.
                    mRoamingPriceSegment.countryName = countryName;
                    mPriceList.add(mRoamingPriceSegment);
                }
            }
        }
    }

    public ArrayList<RoamingPriceSegment> getPriceList() {
        return mPriceList;
    }

    /**
     * For example, mcc "242" gives URL_GET_COUNTRY_LIST + "mcc/242?useStub=" followed by the debug
     * status.
     */
    private String createGetUrl() {
        String url = TelenorConstants.URL_GET_COUNTRY_LIST + "mcc/" + mMcc + "?useStub="
                + super.getDebugStatus();
        return url;
    }

}
