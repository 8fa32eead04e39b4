/*
 * Receives push messages through an IntentService, decrypts campaign payloads and republishes them
 * on the shared event bus. Each intent runs on the service's worker thread: the GCM message type
 * is checked, error and deleted types are only logged, and a regular message's "pinchData" extra
 * is AES-decoded with the app secret and a fixed IV string, parsed by Gson into a Campaign, and
 * posted as a GCMEvent on PinchManager.eventBus.
 */
package com.selsaren.library.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.event.GCMEvent;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.library.util.AESCrypt;
import com.selsaren.library.util.PinchUtil;
import com.selsaren.library.util.Timber;

public class GCMIntentService extends IntentService {

    private String appSecret;
    private Gson gson;

    public GCMIntentService(String name) {
        super(name);
    }

    /**
     * Android instantiates services through the public no-arg constructor; the string passed up
     * only names the worker thread.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(GCMIntentService.this);

        // The secret and Gson are loaded on the first intent and cached for later ones;
        // IntentService hands intents to this method one at a time.
        if (appSecret == null) {
            appSecret = PinchUtil.setupSetting(GCMIntentService.this, "AppSecret");
        }

        if (gson == null) {
            gson = new Gson();
        }

        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that \
             * GCM will be extended in the future with new message types, just ignore \
             * any message types you're not interested in, or that you don't \
             * recognize.
             **/
            if (GoogleCloudMessaging.
                    MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Timber.d("onHandleIntent: message error");
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_DELETED.equals(messageType)) {
                Timber.d("onHandleIntent: message deleted");
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String data = intent.getStringExtra("pinchData");
                // Messages without a pinchData extra, like unrecognised message types, are dropped
                // without posting any event.
                if (data != null) {
                    String decryptedData = AESCrypt.decode(appSecret, data, "YOUR_AES_IV");
                    Timber.d("decrypted ~ " + decryptedData);
                    Campaign campaign = gson.fromJson(decryptedData, Campaign.class);
                    PinchManager.eventBus.post(new GCMEvent(campaign));
                }
            }
        }


    }
}
