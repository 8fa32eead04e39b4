/*
 * Decides which welcome pages still need to be shown and records when each has been shown, using
 * flags in the preferences connector. getWelcomeFragments checks four conditions in a fixed order
 * and returns the fragment classes to show. needtoShowAnyWelcomePages is true when that list is
 * non-empty. The permission page and the push notification page sit on opposite sides of the API
 * 23 check, so at most one of them appears.
 */
package no.talrimex.faktura.bl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.ui.welcome.AskPermissionsFragment;
import no.talrimex.faktura.ui.welcome.PushNotificationFragment;
import no.talrimex.faktura.ui.welcome.SecurityFragment;
import no.talrimex.faktura.ui.welcome.TermsAndConditionsFragment;
import no.talrimex.faktura.util.StringUtils;
import no.talrimex.faktura.util.logging.Log;

/**
 * WelcomeManager, manager for welcome and tutorial pages and steps.
 */
public class WelcomeManager {

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static WelcomeManager mInstance;

    private static final String[] PERMISSION_ARRAY_COMMON = {
            "android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    private static final String[] PERMISSION_ARRAY_TELENOR_EXTENSION = {
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.GET_TASKS",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
            "android.permission.GET_ACCOUNTS",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * Evaluated once, when the class is loaded. With the application flag set, only the common
     * list is checked; otherwise the extension list is added to it.
     */
    private static final String[] PERMISSION_ARRAY = 
            TelenorApplication.isDjuice() ? PERMISSION_ARRAY_COMMON :
            StringUtils.concat(PERMISSION_ARRAY_COMMON, PERMISSION_ARRAY_TELENOR_EXTENSION);

    private WelcomeManager() {
    }

    public static WelcomeManager getInstance() {
        if (mInstance == null) {
            mInstance = new WelcomeManager();
        }
        return mInstance;
    }

    /**
     * Check if any page is to be displayed
     *
     * @return true if at least one welcome page should be shown
     */
    public boolean needtoShowAnyWelcomePages() {
        // Builds the whole list on every call, so each preference flag and permission is read
        // again.
        return getWelcomeFragments().size() != 0;
    }

    public void setTermsAndConditionsShowed(boolean showed) {
        PreferencesConnector.getInstance().setTermsAndConditionsShowed(showed);
    }

    public boolean needToShowTermsAndConditions() {
        return !PreferencesConnector.getInstance().isTermsAndConditionsShowed();
    }

    /**
     * Stating that Security Features is now showed.
     *
     * @param showed true if feature is showed, false otherwise
     */
    public void setSecurityFeatureShowed(boolean showed) {
        PreferencesConnector.getInstance().setSecurityFeatureShowed(showed);
    }

    public boolean needToShowSecurityFeature() {
        // Fully qualified so it does not resolve to java.lang.SecurityManager, which every Java
        // file imports implicitly.
        return no.talrimex.faktura.security.SecurityManager.getInstance().isEligible() && !PreferencesConnector.getInstance().isSecurityFeatureShowed();
    }

    /**
     * Note that we have showed push notifications feature
     *
     * @param showed true if showed, false if we have to go back and show it again
     */
    public void setPushNotificationFeatureShowed(boolean showed) {
        PreferencesConnector.getInstance().setPushNotificationShowed(showed);
    }

    /**
     * The push notification feature is not shown when the new permission model is available
     */
    public boolean needToShowNotificationFeature() {
        // Shown only below API 23, when that manager reports itself available, and until it is
        // marked as shown.
        return !isNewPermissionModelAvailable() && NorSentioManager.getInstance().isAvailable() && !PreferencesConnector.getInstance().isPushNotificationShowed();
    }

    public void setAskPermissionShowed(boolean showed) {
        PreferencesConnector.getInstance().setAskPermissionShowed(showed);
    }

    public boolean needToShowAskPermission() {
        // Requires API 23 or higher, the page not yet marked as shown, and at least one permission
        // missing. Because && short-circuits, the permission check runs only when the first two
        // conditions hold.
        return isNewPermissionModelAvailable() && !PreferencesConnector.getInstance().isAskPermissionShowed()
                && getNotGrantedPermissions(TelenorApplication.getTelenorApplicationContext()).size() != 0;
    }

    public boolean isNewPermissionModelAvailable() {
        // Build.VERSION_CODES.M is API level 23, where runtime permissions begin.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public List<Class> getWelcomeFragments() {
        List<Class> classes = new ArrayList<>();
        // The order of these checks sets the page order: terms, permissions, push notifications,
        // security.
        if (getInstance().needToShowTermsAndConditions()) {
            classes.add(TermsAndConditionsFragment.class);
        }
        if (getInstance().needToShowAskPermission()) {
            classes.add(AskPermissionsFragment.class);
        }
        if (getInstance().needToShowNotificationFeature()) {
            classes.add(PushNotificationFragment.class);
        }
        if (getInstance().needToShowSecurityFeature()) {
            classes.add(SecurityFragment.class);
        }

        return classes;
    }

    /**
     * Get not granted permissions
     *
     * @return list with not granted Strings
     */
    public List<String> getNotGrantedPermissions(Context tac) {
        List<String> notGrantedList = new ArrayList<>();
        for (String permission : PERMISSION_ARRAY) {
            // Each permission not granted is logged and added in array order; granted ones are
            // only logged.
            if (ContextCompat.checkSelfPermission(tac, permission) != PackageManager.PERMISSION_GRANTED) {
                notGrantedList.add(permission);
                Log.d("PERMISSION: " + permission + " not granted");
            } else {
                Log.d("PERMISSION: " + permission + " granted");
            }
        }
        return notGrantedList;
    }
}
