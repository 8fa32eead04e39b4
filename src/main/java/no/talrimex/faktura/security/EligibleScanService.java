/*
 * Decides on an IntentService worker thread whether the logged-in user may use the security
 * features, and records the outcome in SecurityManager. The application setting sEligibleCheck can
 * force the answer. Otherwise the path starts with a check for installed device-management
 * packages, then checks the phone-state permission and the SIM's IMSI, and ends in a server brand
 * lookup. When there is no IMSI or no permission, or the brand lookup throws, it falls back to a
 * lookup of all the user's subscriptions. Each decision ends in setSecurityEligibility or
 * onEligibleCheckFailed; these store the check time, pass the next check interval to
 * SecurityManager and broadcast a success or failure action.
 */
package no.talrimex.faktura.security;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Calendar;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.GetBrandOfUserOperation;
import no.talrimex.faktura.operation.MobileSubscriptionOperation;
import no.talrimex.faktura.util.ServerCodeException;
import no.talrimex.faktura.util.ServerErrorException;
import no.talrimex.faktura.util.logging.Log;

/**
 * This service let user to enable security features. Firstly, check if user can use security features
 * (is not in corporate plan and used Telenor subscription) through the Telenor Backend (the API).
 * After that, if user is able does some configuration checks.
 */
public class EligibleScanService extends IntentService {

    /**
     * The service reads this extra only in the DEPENDS_ON_USER branch; EligibleScanAlarmReceiver
     * sets it to true.
     */
    public static final String EXTRA_START_SERVICES_IF_JUST_NOW_ENABLE = "StartServicesIfJustNowEnable";

    public static final String ACTION_ELIGIBLE_CHECK_SUCCESS = "EligibleCheckSuccess";
    public static final String ACTION_ELIGIBLE_CHECK_FAILED = "EligibleCheckFailed";

    private static final String THE_CLASS = EligibleScanService.class.getSimpleName();

    /**
     * Assigned from the intent only in the DEPENDS_ON_USER branch, so other branches use whatever
     * value this instance already holds, which is false on a fresh instance.
     */
    private boolean mStartServicesIfJustNowEnabled = false;

    public EligibleScanService() {
        super(THE_CLASS);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a valid access token the user is marked ineligible and the server is not
        // contacted.
        if (UserManager.getInstance().hasValidAccessToken() ) {
            switch (TelenorApplication.sEligibleCheck) {
                case ALWAYS_ALLOW:
                    setSecurityEligibility(true);
                    break;
                case NEVER_ALLOW:
                    setSecurityEligibility(false);
                    SecurityManager.getInstance().setLastEligibleScanResultString(
                            "Disabled, because configuration settings (TelenorApplication.sEligibleCheck = NEVER_ALLOW");
                    break;
                case DEPENDS_ON_USER:
                    mStartServicesIfJustNowEnabled = intent.getBooleanExtra(EXTRA_START_SERVICES_IF_JUST_NOW_ENABLE, false);

                    checkUserEligibility();
                    break;
            }
        } else {
            setSecurityEligibility(false);
        }
    }

    private void setSecurityEligibility(boolean eligible) {
        // The earlier state is read first so that only changes trigger side effects. setIneligible
        // runs only when the user was eligible before, and it is passed isAnyServiceEnabled. The
        // antivirus starts only on a false-to-true change requested through the extra. For
        // example, eligible before and eligible now changes only the timestamp and the schedule.
        boolean previousEligibility = SecurityManager.getInstance().isEligible();

        if (eligible) {
            SecurityManager.getInstance().setEligible();
        } else if (previousEligibility) {
            SecurityManager.getInstance().setIneligible(SecurityManager.getInstance().isAnyServiceEnabled());
        }

        if (!previousEligibility && eligible && mStartServicesIfJustNowEnabled) {
            SecurityManager.getInstance().startAntiVirus(false);
        }

        // Every decision, positive or negative, stores the check time, passes the normal interval
        // (180 days by default) to SecurityManager, and then broadcasts success.
        SecurityManager.getInstance().setLastEligibleScan(Calendar.getInstance());
        SecurityManager.getInstance().setEligibleScan(true, AlarmUtility.INTERVAL_ELIGIBLE_CHECK);
        getApplicationContext().sendBroadcast(new Intent(ACTION_ELIGIBLE_CHECK_SUCCESS));
    }

    /**
     * Handle device eligibility for Phone.
     * Uses the IMSI of the SIM card to identify the account through the Telenor API and checks
     * whether it is a Telenor subscription.
     * User is eligible if the subscription is a Telenor one and not corporate.
     * Falls back to the tablet check if the request fails.
     *
     * @param IMSI the IMSI of the SIM card
     */
    private void checkEligibleForPhone(String IMSI) {
        // The listener is null and execute is called directly, so the request runs on this worker
        // thread and its results are read right after it returns.
        GetBrandOfUserOperation op = new GetBrandOfUserOperation(new Operation.OperationContext(this), null, IMSI);
        op.setDatasDataSource(DataSource.SERVER);

        // Any exception from the request or from reading its results goes to the subscription-list
        // check, with the exception message as the start of the debug heading.
        try {
            op.execute();
            // These three branches only choose the debug heading; the decision on the next line
            // applies the same two tests. A brand matching case-insensitively with isCorporate
            // false gives eligible, and a corporate account gives ineligible.
            if (!"Telenor".equalsIgnoreCase(op.getBrand())) {
                SecurityManager.getInstance().setLastEligibleScanResultString(
                        buildEligibleCheckDebugInfoHtml("Not Telenor subscription", op));
            } else if (op.isCorporate()) {
                SecurityManager.getInstance().setLastEligibleScanResultString(
                        buildEligibleCheckDebugInfoHtml("It is a corporate subscribtion", op));
            } else {
                SecurityManager.getInstance().setLastEligibleScanResultString(
                        buildEligibleCheckDebugInfoHtml("User eligible", op));
            }
            setSecurityEligibility("Telenor".equalsIgnoreCase(op.getBrand()) && !op.isCorporate());
        } catch (Exception e) {
            // fall back to the tablet check
            checkEligibleForTablet(e.getMessage());
        }
    }

    private String buildEligibleCheckDebugInfoHtml(String heading, GetBrandOfUserOperation op) {
        // Builds an HTML fragment: the heading, then the MSISDN lookup URL in bold followed by its
        // raw response, and a second such block only when a subscription URL was recorded.
        String bodyPattern = "<p>" + heading + "</p>"
                + "<p><b>"+ op.getLastGetLatestMSISDNUrl() + "</b><br/>"
                + op.getLastGetLatestMSISDNUrlRawResponse() + "</p>";
        if (op.getLastGetSubscriptionUrl() != null)
        {
            bodyPattern +=
                    "<p><b>"+ op.getLastGetSubscriptionUrl() + "</b><br/>"
                            + op.getLastGetSubscriptionUrlRawResponse() + "</p>";
        }
        return bodyPattern;
    }

    /**
     * Used when the subscription lookup fails. It can mark the user eligible but never clears
     * eligibility, so passing false leaves the earlier state unchanged. It passes the shorter
     * retry interval (one day outside DEVELOPER) instead of the normal one and broadcasts failure.
     */
    private void onEligibleCheckFailed(boolean eligible) {
        if (eligible) {
            SecurityManager.getInstance().setEligible();
        }

        SecurityManager.getInstance().setLastEligibleScan(Calendar.getInstance());
        SecurityManager.getInstance().setEligibleScan(true, AlarmUtility.INTERVAL_ELIGIBLE_CHECK_RETRY);
        getApplicationContext().sendBroadcast(new Intent(ACTION_ELIGIBLE_CHECK_FAILED));
    }

    /**
     * Tablets and un-identifying devices for Phone
     * Eligibility fails if the user has any non-private subscription, eligible otherwise.
     */
    private void checkEligibleForTablet(String handledException) {
        MobileSubscriptionOperation op = new MobileSubscriptionOperation(new Operation.OperationContext(this), null);
        op.setDatasDataSource(DataSource.SERVER);
        try {
            op.execute();

            // One non-private subscription is enough to deny eligibility; an empty list leaves the
            // flag false, so the user is eligible.
            boolean hasNonPrivateSubscription = false;
            for (SubscriptionModel sub : op.getSubscriptions()) {
                if (!sub.isPrivate) {
                    hasNonPrivateSubscription = true;
                    break;
                }
            }
            if (!hasNonPrivateSubscription)
            {
                SecurityManager.getInstance().setLastEligibleScanResultString(
                        buildEligibleCheckDebugInfoHtml(handledException + ", user eligible", op));
                setSecurityEligibility(true);
            } else {
                Log.d("User have not private subscription, security not available");
                setSecurityEligibility(false);
                SecurityManager.getInstance().setLastEligibleScanResultString(
                        buildEligibleCheckDebugInfoHtml(handledException
                                + ", and user have one or more not private subscription.", op));
            }
        } catch (ServerErrorException e) {
            // Server error and server code failures mark the user eligible. These more specific
            // exception types are caught before the general Exception below, which would otherwise
            // take them.
            SecurityManager.getInstance().setLastEligibleScanResultString(
                    buildEligibleCheckDebugInfoHtml(handledException
                            + ", and server error", op));
            onEligibleCheckFailed(true);

        } catch (ServerCodeException e) {
            SecurityManager.getInstance().setLastEligibleScanResultString(
                    buildEligibleCheckDebugInfoHtml(handledException
                            + ", server code error", op));
            onEligibleCheckFailed(true);

        } catch (Exception e) {
            // Any other failure stores a plain-text reason and leaves the eligibility state
            // unchanged.
            SecurityManager.getInstance().setLastEligibleScanResultString(handledException +
                    ", disabled because EXCEPTION " + e.getMessage());
            onEligibleCheckFailed(false);
        }
    }

    /**
     * This overload is for the subscription-list operation and shows only that operation's URL and
     * raw response.
     */
    private String buildEligibleCheckDebugInfoHtml(String heading, MobileSubscriptionOperation op) {
        String bodyPattern = "<p>" + heading + "</p>"
                + "<p><b>"+ op.getLatestMobileSubscriptionUrl() + "</b><br/>"
                + op.getLatestMobileSubscriptionResponse() + "</p>";
        return bodyPattern;
    }

    private void checkUserEligibility() {
        Log.m(THE_CLASS, "checkUserEligibility");

        // If any listed device-management package is installed, the user is ineligible and no
        // server request is made; the package lookup runs a second time to build the message.
        if (!TextUtils.isEmpty(getMDMInstalledPackageName())) {
            // Ineligible (because MDM profile is installed)
            SecurityManager.getInstance().setLastEligibleScanResultString(
                    getMDMInstalledPackageName() + " installed");
            setSecurityEligibility(false);
        } else {
            checkSecurityEligibilityForUser();
        }
    }

    /**
     * func checkSecurityEligibilityForUser
     *
     * Decides if user is using Telenor mobile subscription or not
     */
    private void checkSecurityEligibilityForUser() {
        Log.m(THE_CLASS, "checkSecurityEligibilityForUser");

        boolean deviceSupportPhoneFunctionality;
        // Reading the IMSI needs READ_PHONE_STATE, so without that permission the device is
        // handled like a tablet.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            deviceSupportPhoneFunctionality = true;
        } else {
            deviceSupportPhoneFunctionality = false;
        }
        if (deviceSupportPhoneFunctionality) {
            // telephony
            String IMSI = getIMSI();

            // A null or empty IMSI, such as when no SIM is inserted, also takes the tablet path.
            if(TextUtils.isEmpty(IMSI)) {
                checkEligibleForTablet("No SIM, maybe it is a tablet");
            } else {
                checkEligibleForPhone(IMSI);
            }
        } else {
            checkEligibleForTablet("No READ_PHONE_STATE permission, try it as a tablet");
        }
    }

    /**
     * Check IMSI
     *
     * If TelenorApplication.useFakeIMSI() = true
     *      - the fake one from TelenorApplication.getFakeIMSI()
     * Else
     *      - the real one
     *
     * @return IMSI
     */
    private String getIMSI() {
        String IMSI;
        if (TelenorApplication.useFakeIMSI()) {
            IMSI = TelenorApplication.getFakeIMSI();
        } else {
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            IMSI = manager.getSubscriberId();
        }
        return IMSI;
    }

    private String getMDMInstalledPackageName() {
        Log.m(THE_CLASS, "getMDMInstalledPackageName");
        // Returns the first name from the resource array that the package manager knows.
        // NameNotFoundException just means that package is absent, so the loop moves on; null
        // means none of them is installed.
        for (String packageName : getResources().getStringArray(R.array.security_package_names)) {
            try {
                PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(
                        packageName, 0);
                if (packageInfo != null) {
                    return packageName;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return null;
    }
}
