/*
 * Background IntentService that sends a one-time tracking request to a DoubleClick activity URL.
 * startTracking queues the service, and onHandleIntent checks the status kept in
 * PreferencesConnector. When a send is due, it fetches the advertising ID and three config values,
 * builds the URL with a hashed ID and a random ord value, and issues a GET. Success stores SENT;
 * any exception stores FAILED, so a later start retries.
 */
package no.talrimex.faktura.bl.tracking.doubleclick;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.WelcomeManager;
import no.talrimex.faktura.network.framework.ConnectionUtil;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.config.GetConfigValueOperation;
import no.talrimex.faktura.util.logging.Log;

public class DoubleClickTrackService extends IntentService {

    /**
     * Stored through PreferencesConnector: SENT stops further sends, and FAILED makes the next run
     * retry.
     */
    public enum DoubleClickTrackStatus {
        NOT_SENT, FAILED, SENT;
    }

    public DoubleClickTrackService() {
        // IntentService takes a name for its worker thread; the class name is used.
        super(DoubleClickTrackService.class.getSimpleName());
    }


    public static void startTracking(Context context) {
        Intent intent = new Intent(context, DoubleClickTrackService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DoubleClickTrackStatus doubleClickTrackStatus = PreferencesConnector.getInstance().getDoubleClickTrackStatus();
        // Sends only when the status is not yet SENT and either the terms still need showing or a
        // previous attempt FAILED. NOT_SENT with no terms to show sends nothing.
        if (!doubleClickTrackStatus.equals(DoubleClickTrackStatus.SENT)
                && (WelcomeManager.getInstance().needToShowTermsAndConditions() || doubleClickTrackStatus.equals(DoubleClickTrackStatus.FAILED))) {
            try {
                sendDoubleClickTrack();
                Log.d("Doubleclick tracker sent");
                PreferencesConnector.getInstance().setDoubleClickTrackStatus(DoubleClickTrackStatus.SENT);
            } catch (Exception e) {
                Log.d("Doubleclick tracker send failed, will retry later", e);
                PreferencesConnector.getInstance().setDoubleClickTrackStatus(DoubleClickTrackStatus.FAILED);
            }
        }
    }

    private String getConfigValue(String key) throws Exception{
        GetConfigValueOperation getConfigValueOperation = new GetConfigValueOperation(key, new Operation.OperationContext(this));
        // getResult is read after execute; a null or empty value throws, which aborts the send
        // before any request is made.
        getConfigValueOperation.execute();
        String value = getConfigValueOperation.getResult();
        if (TextUtils.isEmpty(value)){
            throw new Exception("Failed get " + key + " key from config API");
        }
       return value;
    }


    private void sendDoubleClickTrack() throws GooglePlayServicesNotAvailableException, IOException, GooglePlayServicesRepairableException, Exception{
        // The advertising ID lookup is a blocking Play services call that must not run on the main
        // thread; onHandleIntent runs on the service's worker thread.
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
        String src = getConfigValue("DoubleClick_src");
        String cat = getConfigValue("DoubleClick_cat");
        String type = getConfigValue("DoubleClick_type");
        String url = buildURL(src, cat, type, adInfo.getId());
        Log.d("DoubleClick track url: " + url);
        // The GET is made only after all three config values are found, so a missing key records
        // FAILED without any hit being sent.
        ConnectionUtil.connect(url, "GET", null, null, null, null, true);
    }

    private String buildURL(String src, String cat, String type, String id) {
        StringBuilder sb = new StringBuilder();
        // The base URL from preferences is used as is, and the parameters follow it directly,
        // giving base + "src=S;cat=C;type=T;dc_muid=<32 hex chars>;ord=42".
        sb.append(PreferencesConnector.getInstance().getDoubleClickActivityUrl());
        sb.append("src=").append(src);
        sb.append(";cat=").append(cat);
        sb.append(";type=").append(type);
        sb.append(";").append("dc_muid=").append(md5(id));
        sb.append(";").append("ord=").append(Long.toString(random(9999)));
        return sb.toString();
    }

    private static String md5(String str) {
        String strHash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a signed byte into 0..255. A byte of 10 gives "a", which
                // is padded to "0a", so the 16 digest bytes always yield 32 hex characters.
                String hex = Integer.toHexString(0xFF & messageDigest[i]);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            strHash = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return strHash;
    }

    private long random(int topLimit) {
        // Math.random is in [0,1), so rounding the product gives a value from 0 through 9999
        // inclusive.
        return Math.round(Math.random() * topLimit);
    }
}
