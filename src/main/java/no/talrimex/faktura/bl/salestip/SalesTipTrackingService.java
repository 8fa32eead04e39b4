package no.talrimex.faktura.bl.salestip;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.util.HashMap;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.ConnectionUtil;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.util.logging.Log;

/**
 * {@link IntentService} that handles tracking of sales tip operations and broadcasts
 * whether the tracking succeeded or failed.
 *
 */
public class SalesTipTrackingService extends IntentService {

    /**
     * The enum name, upper-cased, becomes a path segment in the tracking URL.
     */
    public static enum TrackType {
        ORDERED, PRESENTED, CLICKED;
    }

    // Intent actions

    public static final String ACTION_TIP_TRACKING_SUCCESS = "no.talrimex.faktura.bl.ACTION_TIP_TRACKING_SUCCESS";

    public static final String ACTION_TIP_TRACKING_FAILED = "no.talrimex.faktura.bl.ACTION_TIP_TRACKING_FAILED";

    // Intent extras

    public static String EXTRA_SALES_TIP = "salesTip";

    private static String EXTRA_TRACK_TYPE = "trackType";

    // Query parameters

    private static String QUERY_PARAM_PAGE_NAME = "pageName";

    // State vars

    private SalesTip mTip;

    private TrackType mTrackType;

    /**
     * Send specified tip with trackType to the tip tracking service
     *
     * @param context context used to start the service
     * @param tip tip to track
     * @param trackType kind of tracking
     */
    public static void startTipTracking(Context context, SalesTip tip, TrackType trackType) {

        // Send Omniture state/action
        if (TrackType.PRESENTED.equals(trackType)) {
            // Send Omniture state
            OmnitureManager.getStateBuilder()
                    .setName(R.string.tracking_state_salestip_presented)
                    .addSalesTip(tip)
                    .build()
                    .send();
        } else if (TrackType.CLICKED.equals(trackType)) {
            // Send Omniture action
            OmnitureManager.getActionBuilder()
                    .setName(R.string.tracking_action_salestip_clicked)
                    .addSalesTip(tip)
                    .build()
                    .send();
        }

        // Send sales tip
        final Intent trackIntent = new Intent(context, SalesTipTrackingService.class);
        // SalesTip is passed as a Serializable extra and read back with getSerializableExtra.
        trackIntent.putExtra(EXTRA_SALES_TIP, tip);
        trackIntent.putExtra(EXTRA_TRACK_TYPE, trackType);
        context.startService(trackIntent);

    }

    public SalesTipTrackingService() {
        super(SalesTipTrackingService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d("TipTracking onHandleIntent");

        // IntentService handles intents one at a time on a worker thread, so these fields hold the
        // current intent only while it is being handled.
        mTip = (SalesTip) intent.getSerializableExtra(EXTRA_SALES_TIP);
        mTrackType = (TrackType) intent.getSerializableExtra(EXTRA_TRACK_TYPE);

        try {

            // Mark sales tip as read
            if (TrackType.CLICKED.equals(mTrackType)) {
                // Runs before the network call, so a click marks the tip old even if tracking then
                // fails.
                SalesTipManager.getInstance().setSalesTipOld(mTip);
            }

            // Ignore order tracking in dev mode
            if (!TelenorApplication.isASTOrderedTrackingEnabled() && TrackType.ORDERED.equals(mTrackType)) {
                // Ordered tracking is skipped when disabled, but the success broadcast is still
                // sent and the finally block still records the order.
                Log.d("Tip order tracking for" + mTip.salesTipId + " skipped in developer mode");
            } else {

                // Send tip tracking to backend
                final InputStream inputStream = ConnectionUtil.connect(createUrl().toString(), "POST", createHeaders(), null, null, null, true);

                // Report status
                final String status = AppUtil.readStream(inputStream);
                Log.d("Tip tracking response: " + status);

            }

            // Notify sales tip tracking service success
            sendSalesTipBroadcast(ACTION_TIP_TRACKING_SUCCESS);

        } catch (final Exception e) {

            Log.d("Tip tracking failed.", e);

            // Notify sales tip tracking service failed
            sendSalesTipBroadcast(ACTION_TIP_TRACKING_FAILED);

        } finally {

            // Remember ordered tips in memory in order to filter out
            // these tips locally
            if (TrackType.ORDERED.equals(mTrackType)) {
                // The tip is recorded as ordered even when the request failed. The in-memory list
                // is static and is lost when the process ends.
                SalesTipUtils.storeTipOrder(mTip.salesTipId);

                // Age the current cache so that cached data is refreshed
                AppUtil.makeCurrentCacheOlder();
            }

        }

    }

    /**
     * Send ACTION_TIP_TRACKING_XYZ broadcast
     *
     * @param action broadcast action
     */
    private void sendSalesTipBroadcast(String action) {

        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_SALES_TIP, mTip);
        intent.putExtra(EXTRA_TRACK_TYPE, mTrackType);
        sendBroadcast(intent);

    }

    /**
     * Return uri used by the {@link ConnectionUtil} to track the tips
     */
    private Uri createUrl() {

        // Build uri
        return Uri.parse(TelenorConstants.URL_TIPS).
                buildUpon().
                appendPath(mTip.salesTipId).
                appendPath(mTrackType.name().toUpperCase()).
                appendQueryParameter(QUERY_PARAM_PAGE_NAME, mTip.pageName.toString()).
                build();

    }

    /**
     * The Authorization header is left out when no access token is present, so the request is sent
     * without it.
     */
    public HashMap<String, String> createHeaders() {

        final HashMap<String, String> headers = new HashMap<String, String>();

        // set accesstoken
        final String accessToken = UserManager.getInstance().getAccessToken();
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }

        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        return headers;

    }


}
