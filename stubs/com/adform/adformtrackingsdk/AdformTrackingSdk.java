package com.adform.adformtrackingsdk;

import android.content.Context;

/**
 * Stand-in for Adform's tracking SDK (com.adform.adformtrackingsdk), which is not served. It only
 * records that tracking was started and with which tracking id; nothing is sent anywhere.
 */
public class AdformTrackingSdk {

    private static volatile boolean sStarted;

    private static volatile int sTrackingId;

    private AdformTrackingSdk() {
    }

    /**
     * The context is ignored here.
     */
    public static void startTracking(Context context, int trackingId) {
        sTrackingId = trackingId;
        sStarted = true;
    }
}
