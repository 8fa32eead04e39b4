/*
 * Manages the access token's lifetime and a local logout, keeping its state in the preferences
 * connector. setAccessToken saves the token and an absolute expiry computed from server time.
 * getAccessToken checks that expiry with a ten-second margin before decrypting the stored value,
 * and hasValidAccessToken reduces the result to non-empty. logoutLocally clears cached data across
 * several managers, the home-screen widgets and static lists on the subscription screen.
 */
package no.talrimex.faktura.bl;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.billing.InvoiceManager;
import no.talrimex.faktura.bl.contact.ContactManager;
import no.talrimex.faktura.bl.salestip.SalesTipManager;
import no.talrimex.faktura.data.norsentio.UserState;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.ui.subscription.SubscriptionSelectionFragment;
import no.talrimex.faktura.util.CalendarUtil;
import no.talrimex.faktura.util.SimpleEncryptionHelper;
import no.talrimex.faktura.util.TelenorUtil;
import no.talrimex.faktura.util.logging.Log;
import no.talrimex.faktura.widget.WidgetProvider_v2;
import no.talrimex.faktura.widget.WidgetService;

public class UserManager {

    /**
     * A single shared instance, created on the first getInstance call.
     */
    private static UserManager sInstance;

    public static UserManager getInstance() {
        if(sInstance == null) {
            sInstance = new UserManager();
        }
        return sInstance;
    }

    private UserManager() {}

    public boolean hasValidAccessToken() {
        // False when the token is expired or within ten seconds of expiry, when decryption throws
        // one of the caught exceptions, or when the decrypted text is empty.
        return !TextUtils.isEmpty(getAccessToken());
    }

    /**
     * Returns the decrypted Access Token, or null if it is expired or cannot be decrypted.
     *
     * @return Access Token
     */
    public String getAccessToken() {
        String accessToken = null;
        // Expiry is checked first, so a token that is about to expire is never decrypted.
        if (!isTokenTimeValid()) {
            Log.d("ACCESS TOKEN get access token returns null, because token expired");
        } else {
            try {
                // The three caught exceptions are only logged and leave the result null; any other
                // runtime exception reaches the caller.
                accessToken = SimpleEncryptionHelper.decrypt(PreferencesConnector.getInstance().getAccessToken(), SimpleEncryptionHelper.getPasswordForEncoding());
            } catch (GeneralSecurityException e) {
                Log.d("ACCESS TOKEN get access token returns null, because GeneralSecurityException");
            } catch (UnsupportedEncodingException e) {
                Log.d("ACCESS TOKEN get access token returns null, because UnsupportedEncodingException");
            } catch (IllegalArgumentException e) {
                Log.d("ACCESS TOKEN get access token returns null, because IllegalArgumentException");
            }
        }
        return accessToken;
    }

    /**
     * date.after(now() + 10 seconds) = true that means is valid
     *
     * @return true if now is less the expire date
     */
    private boolean isTokenTimeValid() {
        // Uses the same server-time source that setAccessToken uses to compute the expiry, so both
        // sides compare on one clock.
        long currentTimeLong = TelenorUtil.getServerTime().getTimeInMillis();
        long expireTimeMilliseconds = PreferencesConnector.getInstance().getAccessTokenExpirationInMillis();
        // Zero means no expiry has been stored, and the token then counts as valid however old it
        // is.
        if (expireTimeMilliseconds == 0) {
            Log.d("ACCESS TOKEN valid, because we not set expiration");
            return true;
        }

        Calendar expireTime = Calendar.getInstance();
        expireTime.setTimeInMillis(expireTimeMilliseconds);
        Log.d("ACCESS TOKEN isValid check = " + CalendarUtil.formatFullDateTime(expireTime) + " returns " + (currentTimeLong + 10000 < expireTimeMilliseconds));

        // Ten-second margin: with now at 1,000,000 ms and expiry at 1,008,000 ms, 1,010,000 <
        // 1,008,000 is false, so the token is already treated as expired.
        return (currentTimeLong + 10000 < expireTimeMilliseconds);
    }


    /**
     * expiresIn is added to a millisecond timestamp, so it is taken in milliseconds, and the
     * stored expiry is absolute; e.g. server time 1,000,000 plus 3,600,000 gives 4,600,000.
     * getAccessToken reads the token back through SimpleEncryptionHelper.decrypt.
     */
    public void setAccessToken(String accessToken, long expiresIn) {
        PreferencesConnector.getInstance().setAccessToken(accessToken);

        Log.d("ACCESS TOKEN expiresIn = " + CalendarUtil.getFormattedTimeSpan(expiresIn));
        long expireTimeMilliseconds = TelenorUtil.getServerTime().getTimeInMillis() + expiresIn;
        Calendar expireTime = Calendar.getInstance();
        expireTime.setTimeInMillis(expireTimeMilliseconds);
        Log.d("ACCESS TOKEN valid until = " + CalendarUtil.formatFullDateTime(expireTime));

        PreferencesConnector.getInstance().setAccessTokenExpirationInMillis(expireTimeMilliseconds);
    }


    /**
     * Removes all data stored on device logging off locally on singleton
     */
    public void logoutLocally() {
        // delete all files in cache
        AppUtil.deleteCache();

        //reset all widget preferences
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(TelenorApplication.getContext());
        // Only widgets registered for the WidgetProvider_v2 provider are reset.
        int[] appWidgetIDs = appWidgetManager.getAppWidgetIds(new ComponentName(TelenorApplication.getContext(), WidgetProvider_v2.class));

        for (int widgetId : appWidgetIDs) {
            // Setting a null config clears each widget's saved configuration.
            PreferencesConnector.getInstance().setWidgetConfig(widgetId, null);
        }

        // Started after the loop, so the update runs against the cleared configurations.
        WidgetService.startWidgetUpdate(TelenorApplication.getContext());

        // clear login information
        PreferencesConnector.getInstance().clearLoginInformation();

        // clear contact cache
        ContactManager.getInstance().clearCache();

        // clear subscriptions/phonenumber cache
        SubscriptionSelectionFragment.mSubscriptions = new ArrayList<>();
        // These static lists are replaced with new empty lists rather than set to null. After the
        // remaining caches are cleared, the user state is sent last, once login information has
        // already been removed.
        SubscriptionSelectionFragment.mContacts = new ArrayList<>();

        // clear SalesTips Cache
        SalesTipManager.getInstance().clearOldSalesTipCache();

        // clear unpaid invoice count
        InvoiceManager.getInstance().clearUnpaidInvoiceCount();

        //delete N@S campaign at logout
        NorSentioManager.getInstance().deleteCampaign();

        // clear AppServiceMgr
        AppServiceManager.getInstance().clear();

        // clear CustomersManager
        CustomersManager.getInstance().clear();

        // sending User State
        NorSentioManager.getInstance().sendUserStatus(UserState.getCurrentInstance());
    }
}
