/*
 * Common base for the authenticated operations in this package. It supplies the request headers
 * with the bearer token, the msisdn to use, an optional msisdn prefix on the cache file name, and
 * shared parsers for usage types and store lists. Subclasses call execute first, which triggers a
 * logout when the token has expired locally, and then check the token themselves before building a
 * URL and calling getRawResponse.
 */
package no.talrimex.faktura.operation;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.TelenorRetailer;
import no.talrimex.faktura.data.usage.UsageType;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.util.TelenorUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TelenorOperation extends Operation {

	/**
	 * True by default, so cache files are kept per subscription. Operations whose data does not
	 * depend on the subscription turn it off in their constructor.
	 */
	private boolean mSeparateCacheFileBySubscription = true;
	
	private String mMsisdn = null;
	
	public TelenorOperation(Operation.OperationContext context,
                            IOperationListener listener) {
		super(context, listener);
	}
	
	protected String getMsisdnWithPrefix() {
		return TelenorUtil.getMsisdFromPhonenumber(getMsisdn(), TelenorUtil.MsisdnFormat.WITH_PREFIX);		
	}

	@Override
	protected String getCacheFileName() {
		// For example, with msisdn "123" and a base cache name "file", the name becomes "123file".
		// When separation is off, it stays "file".
		return mSeparateCacheFileBySubscription ? getMsisdn() + super.getCacheFileName() : super.getCacheFileName();
	}
	
	protected void separateCacheFileBySubscription(boolean separate) {
		mSeparateCacheFileBySubscription = separate;
	}

	public void setMsisdn(String msisdn) {
		mMsisdn = msisdn;
	}

	public String getMsisdn() {
		// An explicitly set msisdn takes priority. Otherwise the current subscription's msisdn
		// from preferences is used, and if there is no current subscription the result is an empty
		// string.
		return TextUtils.isEmpty(mMsisdn)
				? PreferencesConnector.getInstance().getCurrentSubscription() != null ? PreferencesConnector.getInstance().getCurrentSubscription().msisdn : ""
				: mMsisdn;
	}

	@Override
	public void clean() throws Exception {
		// Implement if needed
	}

	@Override
	public void execute() throws Exception {
		// Only logs and starts the logout. It does not throw, so each subclass repeats the token
		// check to stop the request.
		if(!UserManager.getInstance().hasValidAccessToken()){
			Log.d("Access token", "Access token expired locally");
			logoutUserAfterAccessTokenExpired();
		}
	}

	@Override
	public void init() throws Exception {
		// Implement if needed
	}
	

	protected UsageType parseUsageType(String content) {
		// Matches "data", "talk", "sms", "mms", "other" and "bandwidth" ignoring case, and returns
		// null for any other value. A null content throws NullPointerException from
		// equalsIgnoreCase.
		return content.equalsIgnoreCase("data") ? UsageType.DATA : content.equalsIgnoreCase("talk") ? UsageType.TALK : content
				.equalsIgnoreCase("sms") ? UsageType.SMS
				: content.equalsIgnoreCase("mms") ? UsageType.MMS
				: content.equalsIgnoreCase("other") ? UsageType.OTHER
				: content.equalsIgnoreCase("bandwidth") ? UsageType.BANDWIDTH : null;
	}

	
	/**
	 * Parses telenor stores response to an arraylist of TelenorRetailer objects.
	 * 
	 * @throws JSONException
	 */
	protected ArrayList<TelenorRetailer> parseTelenorStoresArray(String response)
			throws JSONException {
		// An empty or null body is reported as a JSON error, not as an empty list.
		if (TextUtils.isEmpty(response))
			throw new JSONException("Response was empty");

		JSONArray jsonStores = new JSONArray(response);
		ArrayList<TelenorRetailer> stores = new ArrayList<TelenorRetailer>();

		for (int i = 0; i < jsonStores.length(); i++) {
			JSONObject jsonStore = jsonStores.getJSONObject(i);

			long telenorStoreId = jsonStore.optLong("telenorStoreId");
			String name = jsonStore.optString("name");
			String storeType = jsonStore.optString("storeType");
			String county = jsonStore.optString("county");
			String postCode = jsonStore.optString("postCode");
			String city = jsonStore.optString("city");
			String address = jsonStore.optString("address");
			String latitudeString = jsonStore.optString("latitude");
			String longitudeString = jsonStore.optString("longitude");
			String emailAddress = jsonStore.optString("emailAddress");
			String phoneNumber = jsonStore.optString("phonenumber");
			String openingHours = jsonStore.optString("openingHours");

			TelenorRetailer store = new TelenorRetailer();
			store.setTelenorStoreId(telenorStoreId);
			store.setName(name);

			// Only the store-type constant, matched ignoring case, gives the known type. Any other
			// value, including a missing field, gives UNKNOW_STORE.
			if (storeType.equalsIgnoreCase("TELENOR_STORE")) {
				store.setStoreType(TelenorRetailer.StoreType.TELENOR_STORE);
			} else {
				store.setStoreType(TelenorRetailer.StoreType.UNKNOW_STORE);
			}

			store.setCounty(county);
			store.setPostCode(postCode);
			store.setCity(city);
			store.setAddress(address);

			// Coordinates are required. A missing coordinate becomes "" through optString, fails
			// to parse, and is rethrown as a JSONException that fails the whole list.
			try {
				double latitude = Double.parseDouble(latitudeString);
				double longitude = Double.parseDouble(longitudeString);
				store.setLatitude(latitude);
				store.setLongitude(longitude);
			} catch (NumberFormatException e) {
				throw new JSONException((String) null);
			}

			store.setEmailAddress(emailAddress);
			store.setPhoneNumber(phoneNumber);
			store.setOpeningHours(openingHours);

			stores.add(store);
		}

		return stores;
	}

	public HashMap<String, String> createHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		String accesstoken = UserManager.getInstance().getAccessToken();
		// The Authorization header is added only when a token exists. The Accept and form-encoded
		// Content-Type headers are always set, on a new map for each call.
		if (accesstoken != null) {
			headers.put("Authorization", "Bearer " + accesstoken);
		}
		headers.put("Accept", "application/json");
		headers.put("Content-Type",
				"application/x-www-form-urlencoded;charset=UTF-8");
		return headers;
	}
}
