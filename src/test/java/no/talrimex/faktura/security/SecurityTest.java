/*
 * Exercises the security jobs under Robolectric: the eligibility check run as a service, the alarm
 * that repeats it, and the antivirus switch on the welcome page and the antivirus screen. It also
 * covers the boot and package-replaced receivers and the notification each state shows. In these
 * runs, turning antivirus on meets the engine's licence refusal, so it ends up off with its
 * services stopped. Results are read from the SecurityManager singleton, the shadow alarm manager,
 * the recorded broadcasts and stopped services, and the active notifications. Started services
 * only run when TestSupport.runStartedServices is called.
 */
package no.talrimex.faktura.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obdator.engine.ActiveProtectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.WelcomeManager;
import no.talrimex.faktura.ui.main.MainActivity;
import no.talrimex.faktura.ui.security.AntiVirusActivity;
import no.talrimex.faktura.ui.welcome.SecurityFragment;
import no.talrimex.faktura.ui.welcome.WelcomeActivity;

/**
 * The security jobs behind the engine's licence refusal: the eligibility check and its alarm,
 * antivirus on and off from the welcome page and the receivers, notifications and alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    /**
     * Actions of the intents behind the app's alarms and broadcasts; alarm() matches scheduled
     * alarms on these exact strings, so a different action in the app would make the lookups
     * return null.
     */
    private static final String ELIGIBLE_CHECK = "no.talrimex.faktura.security.alarmscheduler.action.ELIGIBLE_CHECK";
    private static final String FULL_SCAN = "no.talrimex.faktura.security.alarmscheduler.action.FULL_SCAN_ALARM";
    private static final String RUNNING_PACKAGES = "no.talrimex.faktura.security.alarmscheduler.action.SCAN_RUNNING_PACKAGES_ALARM";
    private static final String LICENSE_INIT_FAILED = "no.talrimex.faktura.security.action.LICENSE_INIT_FAILED";
    /**
     * Subscriber ids that the test backend resolves to a private and to a corporate subscription,
     * as the eligibility tests show.
     */
    private static final String PRIVATE_IMSI = "242010000000001";
    private static final String CORPORATE_IMSI = "242010000000003";

    private Application app;

    @Before
    public void signIn() throws Exception {
        // Reset first because eligibilityOutcomes removes subscriptions from the backend and reads
        // its request log, and neither may carry over between tests.
        TestApplication.backend().reset();
        TestSupport.signedIn();
        app = RuntimeEnvironment.getApplication();
        // the user has been through the first welcome pages
        WelcomeManager.getInstance().setTermsAndConditionsShowed(true);
        WelcomeManager.getInstance().setAskPermissionShowed(true);
    }

    @Test
    public void eligibilityAlarmFindsAPrivateSubscriptionAndOffersTheSecurityPage() throws Exception {
        phone(PRIVATE_IMSI);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the starts made while the main screen was set up, so the next started activity
        // read below is the one the alarm caused.
        shadowOf(app).clearNextStartedActivities();
        // Schedules the repeating eligibility alarm, which must exist here because it is fired
        // next.
        SecurityManager.getInstance().setEligibleScan(true, AlarmUtility.INTERVAL_ELIGIBLE_CHECK);

        alarms().fireAlarm(alarm(ELIGIBLE_CHECK));
        // The alarm only starts the check service; the service runs when TestSupport executes the
        // started services.
        TestSupport.runStartedServices();

        assertTrue(SecurityManager.getInstance().isEligible());
        assertTrue(SecurityManager.getInstance().getLastEligibleScanResultString().startsWith("<p>User eligible</p>"));
        assertTrue(broadcasts().contains("EligibleCheckSuccess"));
        // the main screen hears of it and offers the security page
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(List.of(SecurityFragment.class), WelcomeManager.getInstance().getWelcomeFragments());
        // the next check is a full interval from now
        assertEquals(AlarmUtility.INTERVAL_ELIGIBLE_CHECK, alarm(ELIGIBLE_CHECK).getIntervalMs());
        // A full interval counted from now, less one minute of slack for the time the test itself
        // takes.
        assertTrue(alarm(ELIGIBLE_CHECK).getTriggerAtMs() > System.currentTimeMillis() + AlarmUtility.INTERVAL_ELIGIBLE_CHECK - 60000);
        // the newly eligible user's antivirus is turned on, which the licence check refuses
        assertTrue(broadcasts().contains(LICENSE_INIT_FAILED));
        // The refusal broadcast above and this flag together show that the antivirus start was
        // undone.
        assertFalse(SecurityManager.getInstance().isAntiVirusEnabled());
    }

    @Test
    public void eligibilityOutcomes() throws Exception {
        // a device-management app makes the device ineligible without asking the backend
        PackageInfo mdm = new PackageInfo();
        mdm.packageName = "com.airwatch.androidagent";
        // Installing the package through the shadow package manager is enough for the check to
        // find it.
        shadowOf(app.getPackageManager()).installPackage(mdm);
        phone(PRIVATE_IMSI);
        assertFalse(check());
        assertEquals("com.airwatch.androidagent installed", SecurityManager.getInstance().getLastEligibleScanResultString());
        // No request mentioning mobile-subscription shows the decision was made on the device.
        assertTrue(TestApplication.backend().requests().stream().noneMatch(r -> r.contains("mobile-subscription")));
        // Removed again so the later steps are judged on the subscription, not on this package.
        shadowOf(app.getPackageManager()).deletePackage(mdm.packageName);

        // the SIM's subscription is a corporate one
        phone(CORPORATE_IMSI);
        assertFalse(check());
        assertTrue(SecurityManager.getInstance().getLastEligibleScanResultString().startsWith("<p>It is a corporate subscribtion</p>"));

        // without the phone permission the user's subscriptions decide: one is not private
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertFalse(check());
        assertTrue(SecurityManager.getInstance().getLastEligibleScanResultString().contains("one or more not private subscription"));

        // all private, once the company subscription is gone
        TestApplication.backend().area("subscriptions").remove("4790000003");
        assertTrue(check());
        assertTrue(SecurityManager.getInstance().getLastEligibleScanResultString().contains("user eligible"));
        // A successful check reschedules at the normal interval.
        assertEquals(AlarmUtility.INTERVAL_ELIGIBLE_CHECK, alarm(ELIGIBLE_CHECK).getIntervalMs());

        // a failing backend keeps the user eligible and retries sooner
        TestApplication.backend().state().remove("subscriptions");
        // Removing the whole subscriptions entry, not one number, is what makes the backend
        // request fail.
        assertTrue(check());
        assertTrue(broadcasts().contains("EligibleCheckFailed"));
        assertEquals(AlarmUtility.INTERVAL_ELIGIBLE_CHECK_RETRY, alarm(ELIGIBLE_CHECK).getIntervalMs());
    }

    @Test
    public void welcomeSecurityPageTurnsAntivirusOnWhichTheLicenceRefuses() throws Exception {
        SecurityManager.getInstance().setEligible();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        CheckBox antiVirus = welcome.findViewById(R.id.settings_anti_virus_checkbox);
        // For an eligible user the page shows antivirus already ticked.
        assertTrue(antiVirus.isChecked());

        // Next records the page as shown and finishes the activity; the services it starts only
        // run at the following call.
        welcome.findViewById(R.id.next_button).performClick();
        assertTrue(PreferencesConnector.getInstance().isSecurityFeatureShowed());
        assertTrue(welcome.isFinishing());
        TestSupport.runStartedServices();

        // The refusal is broadcast before the settings change, and subList needs at least two
        // recorded security broadcasts or it throws.
        assertEquals(List.of(LICENSE_INIT_FAILED, "no.talrimex.faktura.security.action.SECURITY_SETTIGS_CHANGED"),
                broadcasts().subList(0, 2));
        assertFalse(SecurityManager.getInstance().isAntiVirusEnabled());
        // No full-scan or running-packages alarm remains once antivirus has ended up off.
        assertNull(alarm(FULL_SCAN));
        assertNull(alarm(RUNNING_PACKAGES));
        assertTrue(notifications().isEmpty());
        // leaving the welcome pages checked eligibility again
        assertTrue(broadcasts().contains("EligibleCheckSuccess"));
    }

    @Test
    public void welcomePageAndAntivirusScreenTurnAntivirusOffWithoutTheLicence() throws Exception {
        SecurityManager.getInstance().setEligible();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The click unticks the box that an eligible user sees ticked.
        welcome.findViewById(R.id.settings_anti_virus_checkbox).performClick();
        welcome.findViewById(R.id.next_button).performClick();
        TestSupport.runStartedServices();
        assertTrue(broadcasts().contains(SecurityService.ACTION_SECURITY_SETTIGS_CHANGED));
        // stoppedServices drains the shadow's stop queue, so its later call sees only the stops
        // caused by the switch.
        assertTrue(stoppedServices().containsAll(List.of(ScanRunningPackagesService.class.getName(),
                ActiveProtectionService.class.getName())));

        // the antivirus screen's switch, with antivirus on as an earlier run left it
        SecuritySharedPreferencesConnector.getInstance().setAntiVirusEnabled(true);
        AntiVirusActivity antiVirus = Robolectric.buildActivity(AntiVirusActivity.class).setup().get();
        CompoundButton protection = antiVirus.findViewById(R.id.anti_virus_switch);
        // The switch shows the stored flag set just above.
        assertTrue(protection.isChecked());
        protection.performClick();
        TestSupport.runStartedServices();
        // Both the stored flag and the switch end up off.
        assertFalse(SecurityManager.getInstance().isAntiVirusEnabled());
        assertFalse(protection.isChecked());
        assertTrue(stoppedServices().contains(ScanRunningPackagesService.class.getName()));
        // turning it off asks for no licence and warns of nothing
        assertFalse(broadcasts().contains(LICENSE_INIT_FAILED));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void bootAndPackageReplacementRestoreTheStoredState() throws Exception {
        // the state an earlier run left: eligible, checked a day ago, antivirus on
        SecurityManager.getInstance().setEligible();
        SecurityManager.getInstance().setEligibleScan(false, AlarmUtility.INTERVAL_ELIGIBLE_CHECK);
        Calendar dayAgo = Calendar.getInstance();
        dayAgo.add(Calendar.DAY_OF_MONTH, -1);
        // Last check a day ago, so the rescheduled alarm falls one day short of a full interval
        // from now.
        SecurityManager.getInstance().setLastEligibleScan(dayAgo);
        SecuritySharedPreferencesConnector.getInstance().setAntiVirusEnabled(true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper, so the looper must be idled before the alarm can
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        // Boot schedules from the last check: dayAgo plus the interval, not now plus the interval.
        assertEquals(dayAgo.getTimeInMillis() + AlarmUtility.INTERVAL_ELIGIBLE_CHECK, alarm(ELIGIBLE_CHECK).getTriggerAtMs());
        TestSupport.runStartedServices();
        // restarting antivirus meets the refusal: it is off, and what it runs is stopped
        assertTrue(broadcasts().contains(LICENSE_INIT_FAILED));
        assertFalse(SecurityManager.getInstance().isAntiVirusEnabled());
        assertTrue(stoppedServices().containsAll(List.of(ScanRunningPackagesService.class.getName(),
                ActiveProtectionService.class.getName())));
        assertTrue(notifications().isEmpty());

        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(ELIGIBLE_CHECK).operation);
        // The alarm was cancelled just above through its own pending intent, so any eligibility
        // alarm found afterwards was scheduled again by the package-replaced receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarm(ELIGIBLE_CHECK));
        // Replacing the package only reschedules; it starts no services.
        assertTrue(TestSupport.runStartedServices().isEmpty());
    }

    @Test
    public void notificationTextsPerState() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // antivirus off: the full-scan alarm shows nothing
        app.sendBroadcast(new Intent(FULL_SCAN).setPackage(app.getPackageName()));
        // Idling runs the app's receiver for the broadcast just sent to its own package.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());

        // antivirus on but no licence activated: the alarm's text as given (none), leading to the antivirus screen
        SecuritySharedPreferencesConnector.getInstance().setAntiVirusEnabled(true);
        app.sendBroadcast(new Intent(FULL_SCAN).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Found by id on the notification manager's shadow; the checks read its title, its text
        // and the intent a tap would send.
        Notification general = shadowOf(notifications).getNotification(NotificationUtility.NOTIFICATION_ID_GENERAL);
        assertEquals(app.getString(R.string.security_notification_title), shadowOf(general).getContentTitle());
        assertEquals("", shadowOf(general).getContentText());
        assertEquals(AntiVirusActivity.class.getName(),
                shadowOf(general.contentIntent).getSavedIntent().getComponent().getClassName());

        // a user with antivirus on who is no longer eligible is told the device is not protected
        SecurityManager.getInstance().setEligible();
        // Eligible was set just before, so this corporate check turns eligible into not eligible.
        phone(CORPORATE_IMSI);
        assertFalse(check());
        // Exactly one active notification: the general one from before is gone and only the
        // not-protected one is shown.
        assertEquals(List.of(NotificationUtility.NOTIFICATION_ID_NOT_PROTECTED), notifications());
        Notification off = shadowOf(notifications).getNotification(NotificationUtility.NOTIFICATION_ID_NOT_PROTECTED);
        assertEquals(app.getString(R.string.security_switched_off_notification_message), shadowOf(off).getContentText());
    }

    @Test
    public void runningPackagesScanFromItsAlarmStopsWithoutLicenceAndIsStoppedWithAntivirus() throws Exception {
        app.sendBroadcast(new Intent(RUNNING_PACKAGES).setPackage(app.getPackageName()));
        // The alarm's receiver starts the scanner on the main looper; runStartedServices then runs
        // it and returns the service objects.
        shadowOf(Looper.getMainLooper()).idle();
        List<Service> started = TestSupport.runStartedServices();
        // get() throws if no scanner was started, which fails the test.
        Service scanner = started.stream().filter(s -> s instanceof ScanRunningPackagesService).findFirst().get();
        // Without a licence the scanner ends itself.
        assertTrue(shadowOf(scanner).isStoppedBySelf());

        SecurityManager.getInstance().stopAntiVirus(true, false);
        TestSupport.runStartedServices();
        // Stopping antivirus also stops the scanner service explicitly.
        assertTrue(stoppedServices().contains(ScanRunningPackagesService.class.getName()));
    }

    /** A phone whose SIM has this IMSI, with the permission to read it. */
    private void phone(String imsi) {
        // Granted each time so the IMSI can be read; eligibilityOutcomes later denies it to force
        // the other path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
    }

    /** Runs the eligibility check as the welcome pages start it; whether the user is eligible. */
    private boolean check() throws Exception {
        // Started as a plain service and run at once; the result is the stored eligible flag,
        // which a failed check leaves as it was.
        app.startService(new Intent(app, EligibleScanService.class));
        TestSupport.runStartedServices();
        return SecurityManager.getInstance().isEligible();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarm with this action, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // The first alarm whose pending intent carries the action; alarms without a pending intent
        // are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // The shadow keeps every broadcast sent during the test, so earlier ones count too; only
        // security actions and those starting with Eligible are kept, in the order they were sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith("no.talrimex.faktura.security.action") || intent.getAction().startsWith("Eligible")) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    private List<String> stoppedServices() {
        List<String> stopped = new ArrayList<>();
        // Each getNextStoppedService call removes one entry, so the queue is empty afterwards.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        return stopped;
    }

    /** The ids of the notifications shown. */
    private List<Integer> notifications() {
        List<Integer> ids = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notifications still active are listed, by id.
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            ids.add(shown.getId());
        }
        return ids;
    }
}
