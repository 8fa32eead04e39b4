/*
 * Singleton that keeps the current subscription in PreferencesConnector and answers questions
 * about a subscription: its roles, and when its plan may next be changed.
 * getSubscriptionChangeAvailableDate adds a day count from preferences to lastChanged, and
 * isSubscriptionChangeAvailable compares that date with now.
 */
package no.talrimex.faktura.bl.subscription;

import android.support.annotation.NonNull;

import java.util.Calendar;

import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.util.logging.Log;

public class SubscriptionManager {

    private static SubscriptionManager mInstance;

    public static SubscriptionManager getInstance() {
        if(mInstance == null) {
            mInstance = new SubscriptionManager();
        }

        return mInstance;
    }

    private SubscriptionManager() {

    }

    public void setCurrentSubscription(SubscriptionModel subscription) {
        Log.d("PendingIntent: set current subscription" + (subscription == null ? "null" : subscription.msisdn));
        PreferencesConnector.getInstance().setCurrentSubscription(subscription);
    }

    public SubscriptionModel getCurrentSubscription() {
        return PreferencesConnector.getInstance().getCurrentSubscription();
    }

    public boolean isOwner(SubscriptionModel subscription) {
        // Role checks are exact, case-sensitive matches against the roles collection.
        return subscription.roles.contains("OWNER");
    }

    public boolean isUser(SubscriptionModel subscription) {
        return subscription.roles.contains("USER");
    }

    public Calendar getSubscriptionChangeAvailableDate(@NonNull SubscriptionModel subscription){
        Calendar notChangebleTil=null;
        if(subscription.lastChanged!=null) {
            int daysTilSubscriptionChange = PreferencesConnector.getInstance().getDaysTilSubscriptionChange();
            // The clone keeps the added days from shifting the model's own lastChanged.
            notChangebleTil = (Calendar) subscription.lastChanged.clone();
            // Example: a configured count of 30 gives the same time of day, 30 days after
            // lastChanged.
            notChangebleTil.add(Calendar.DATE, daysTilSubscriptionChange);
        }
        return notChangebleTil;
    }

    public boolean isSubscriptionChangeAvailable(@NonNull SubscriptionModel subscription) {

        Calendar notChangebleTil=getSubscriptionChangeAvailableDate(subscription);

        // No lastChanged means there is no waiting period, so a change is allowed.
        if(notChangebleTil==null){
            return true;
        }

        Calendar today =  Calendar.getInstance();
        // after() is strict, so a change becomes available only once now is past the computed
        // instant.
        return today.after(notChangebleTil);
    }
}
