// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm), which Maven
// does not serve. Only the members the library calls. register() does what the GCM service does
// for this device: it issues a registration id for the sender ids on their first registration and
// keeps it, so a later registration (by this or another instance, in this run) gets the same id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final Map<String, String> registrations = new HashMap<>();

    private static GoogleCloudMessaging instance;

    /**
     * The context is ignored here.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** The type a push intent carries in its "message_type" extra; a plain message has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    /**
     * Never blocks on the network or throws IOException here, unlike the real register, which
     * calls the GCM service and throws IOException when that fails.
     */
    public String register(String... senderIds) throws IOException {
        synchronized (registrations) {
            String senders = Arrays.toString(senderIds);
            String id = registrations.get(senders);
            if (id == null) {
                id = "APA91b" + UUID.randomUUID().toString().replace("-", "");
                registrations.put(senders, id);
            }
            return id;
        }
    }
}
