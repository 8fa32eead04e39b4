package no.talrimex.faktura.operation.config;

import java.io.InputStream;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.ConnectionUtil;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.TelenorOperation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IN: Configuration key
 * OUT: Configuration value for the given key
 * 
 * */
public class GetConfigValueOperation extends TelenorOperation {

	// Available configurations:
	/** The number approaching the limit on which they should be notified*/
    public static final String CONFIG_KEY_DATA_NOTIFICATION_LIMIT = "dataBoosterAtPercentage";	
	/** number of days the customer must be a customer before being able to change their plan*/
    public static final String CONFIG_KEY_DAYS_TIL_SUBSCRIPTION_CHANGE = "quarantineTimeInDaysForSubscriptionChange";
	/** 	Information like catalog for double click report */
    public static final String CONFIG_KEY_DOUBLECLICK_CAT = "DoubleClick_cat";
	/** 	Information source for double click report */
    public static final String CONFIG_KEY_DOUBLECLICK_SRC = "DoubleClick_src";
	/** 	Information about the type of double click report */
    public static final String CONFIG_KEY_DOUBLECLICK_TYPE = "DoubleClick_type";
	/** Key for product status updates in seconds. Products status is updated with the specified interval (in seconds). */
    public static final String CONFIG_KEY_PRODUCT_STATUS_INTERVAL = "productStatusInterval";
	/** 	1. Key for enabling/disabling product status updates i.e. product status updates is accepted? <p> And <p>
	 * 2. Indicates whether there is a new update of product status that the user hasn't viewed, but should see	 */
    public static final String CONFIG_KEY_PRODUCT_STATUS_UPDATE = "productStatusUpdates";
	/** 	The frequency of widget updates in minutes */
    public static final String CONFIG_KEY_WIDGET_UPDATE_FREQUENCY_IN_MIN = "widgetUpdateFrequency2";
	/** 	Set to true if the sim card is golden. Otherwise false. */
    public static final String CONFIG_NEW_SIMCARDS_ARE_GOLDEN ="newSimCardsAreGolden"; 
    
    /** Tracking ID in the ADForm services */
    public static final String CONFIG_KEY_TRACKING_ID = "AdformTrackingId";


    /** The result that can be accessed through {@link #getResult()}*/
    private String result;
    /** The configuration key that we want to fetch*/
	private String key;

	public GetConfigValueOperation(String key, Operation.OperationContext operationContext) {
		super(operationContext, null);
		this.key = key;
		// Config values do not depend on the subscription, so one cache file is shared across
		// subscriptions.
		super.separateCacheFileBySubscription(false);
	}
	
	
	public GetConfigValueOperation(String key, Operation.OperationContext operationContext, IOperationListener operationListener) {
		// Same as the listener-less constructor; both must keep the cache unseparated so a config
		// value is shared across subscriptions.
		super(operationContext, operationListener);
		this.key = key;
		super.separateCacheFileBySubscription(false);
	}
	
	@Override
	protected String getCacheFileName() {
		// Prefixing the key gives each config key its own cache file; a null key becomes "null" so
		// the name never starts with a null reference.
		return (key == null ? "null" : key) + super.getCacheFileName(); //  We separate config values in cache as well so our old value wont be used in future calls
	}
	
	/**
	 * Fetch the configuration value for {@link #key} from the backend.
	 */
	@Override
	public void execute() throws Exception {
		// The base execute runs first, before the login check.
		super.execute();
		// Without a valid access token the call is not attempted; "logged_out" is the message
		// callers can match on.
		if (!UserManager.getInstance().hasValidAccessToken()) {
			throw new Exception("logged_out");
		}
		String getUrl = createGetUrl();
		InputStream instream = ConnectionUtil.connect(getUrl, "GET", createHeaders(), null, getCacheFileName(), null, super.getDebugStatus());
		String rawResponse = AppUtil.readStream(instream);
		this.result = parseResponse(rawResponse);
	}

	/**
	 * Create the single <b>GET</b> url
	 * 
	 * @return single <b>GET</b> url
	 */
	private String createGetUrl() {
		// The key is appended to the path as is, with no escaping, so it must already be URL-safe.
		// The debug status goes in as the useStub flag.
		String getAddress = TelenorConstants.URL_GET_CONFIG_VALUE + key + "?useStub=" + super.getDebugStatus();
		return getAddress;
	}

	private String parseResponse(String rawResponse) throws JSONException {
		// A null body gives an empty string; a missing "value" field also gives an empty string
		// through optString, so callers cannot tell the two apart.
		return rawResponse != null ? new JSONObject(rawResponse).optString("value") : "";
	}
	
	public String getResult() {
		return result;
	}
	

	/**
	 * Returns true if the result is "true", otherwise false. <p>
	 * Meant for <u>boolean</u> configuration values like {@link #CONFIG_KEY_PRODUCT_STATUS_UPDATE}
	 *  
	 * @return true if the result is "true", otherwise false.
	 */
	public boolean getResultAsBoolean(){
		// Case-insensitive match on "true"; a null result, an empty string or any other text gives
		// false.
		return Boolean.TRUE.toString().equalsIgnoreCase(result);
	}
}
