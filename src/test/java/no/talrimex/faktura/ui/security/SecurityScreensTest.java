package no.talrimex.faktura.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.security.SecurityManager;
import no.talrimex.faktura.ui.main.MainActivity;

/**
 * The security screens behind the engine's licence refusal: the antivirus screen from the
 * profile, the scan, the results of an earlier scan and the infection alert.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityScreensTest {

    private static final String SAMPLE_APP = "com.example.malwaretest";

    private Application app;

    @Before
    public void signIn() throws Exception {
        TestApplication.backend().reset();
        TestSupport.signedIn();
        app = RuntimeEnvironment.getApplication();
        SecurityManager.getInstance().setEligible();
    }

    @Test
    public void profileLineOpensTheAntivirusScreenWhoseSwitchTheLicenceTurnsBack() throws Exception {
        Intent settings = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_INITIAL_FRAGMENT, "Settings");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, settings).setup().get();
        assertEquals(List.of(app.getString(R.string.settings_antivirus_title), app.getString(R.string.security_inactive)),
                TestSupport.texts(main.findViewById(R.id.security_section)));
        main.findViewById(R.id.settings_anti_virus).performClick();
        AntiVirusActivity antiVirus = next(main, AntiVirusActivity.class);
        assertEquals(List.of(app.getString(R.string.security_anti_virus_protection), app.getString(R.string.security_inactive),
                app.getString(R.string.security_scan_never_completed), app.getString(R.string.security_scan_now)),
                TestSupport.texts(antiVirus.findViewById(android.R.id.content)));

        CompoundButton protection = antiVirus.findViewById(R.id.anti_virus_switch);
        assertFalse(protection.isChecked());
        protection.performClick();
        TestSupport.runStartedServices();

        assertEquals(app.getString(R.string.security_init_license_error), ShadowToast.getTextOfLatestToast());
        assertFalse(protection.isChecked());
        assertFalse(SecurityManager.getInstance().isAntiVirusEnabled());
    }

    @Test
    public void scanAsksForTheLicenceAndClosesOnItsRefusal() throws Exception {
        AntiVirusActivity antiVirus = Robolectric.buildActivity(AntiVirusActivity.class).setup().get();
        antiVirus.findViewById(R.id.anti_virus_scan_button).performClick();
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class,
                shadowOf(antiVirus).getNextStartedActivity()).setup();
        assertEquals(List.of("0%", app.getString(R.string.security_stop_scanning)),
                TestSupport.texts(scan.get().findViewById(android.R.id.content)));

        TestSupport.runStartedServices();
        assertEquals(app.getString(R.string.security_init_license_error), ShadowToast.getTextOfLatestToast());
        assertTrue(scan.get().isFinishing());
        // leaving the screen gives back a licence only if one was activated: none was
        scan.pause().stop();
        TestSupport.runStartedServices();
        assertTrue(TestApplication.backend().requests().stream().noneMatch(r -> r.startsWith("DELETE mobile-security")));

        // with no scan running, stop closes the screen at once
        ScanActivity another = Robolectric.buildActivity(ScanActivity.class).setup().get();
        another.findViewById(R.id.stop_scanning).performClick();
        assertTrue(another.isFinishing());
    }

    @Test
    public void resultsOfAnEarlierScanListDeleteAndUninstall() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "eicar.com");
        Files.write(file.toPath(), "test".getBytes());
        foundEarlier(file.getPath());
        ScanResultsActivity results = Robolectric.buildActivity(ScanResultsActivity.class).setup().get();
        ListView list = results.findViewById(R.id.threatListView);
        assertEquals(List.of(List.of("2", app.getString(R.string.security_other_item_found_during_virus_scan, 2)),
                List.of("Sample Game", app.getString(R.string.security_virus_description_trojan), app.getString(R.string.security_delete_item)),
                List.of("eicar.com", file.getParent() + "/", app.getString(R.string.security_delete_item))), rows(list));

        list.getAdapter().getView(2, null, list).findViewById(R.id.delete_button).performClick();
        assertFalse(file.exists());
        assertEquals(List.of("1", app.getString(R.string.security_one_item_found_during_virus_scan)), rows(list).get(0));

        // the app is uninstalled through the system's dialog; cancelled first, then confirmed
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete_button).performClick();
        ShadowActivity.IntentForResult uninstall = shadowOf(results).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
        assertEquals("package:" + SAMPLE_APP, uninstall.intent.getDataString());
        shadowOf(results).receiveResult(uninstall.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.security_app_not_uninstalled), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(app.getPackageManager()).deletePackage(SAMPLE_APP);
        shadowOf(results).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, results.findViewById(R.id.viruses_found_container).getVisibility());
        assertEquals(List.of(app.getString(R.string.security_virus_removed)),
                TestSupport.texts(results.findViewById(R.id.no_viruses_found_container)));
    }

    @Test
    public void alertCountsTheFindingsAndLeadsToTheResults() throws Exception {
        foundEarlier(null);
        AntiVirusAlertActivity alert = Robolectric.buildActivity(AntiVirusAlertActivity.class).setup().get();
        assertTrue(TestSupport.texts(alert.findViewById(android.R.id.content))
                .contains(app.getString(R.string.security_one_item_found_during_virus_scan)));

        alert.findViewById(R.id.anti_virus_alert_show_results).performClick();
        assertEquals(ScanResultsActivity.class.getName(), shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
        assertTrue(alert.isFinishing());
    }

    /**
     * What an earlier scan left in the engine's found lists: the installed app "Sample Game" and,
     * if given, a file.
     */
    private void foundEarlier(String filePath) {
        PackageInfo sample = new PackageInfo();
        sample.packageName = SAMPLE_APP;
        sample.applicationInfo = new ApplicationInfo();
        sample.applicationInfo.packageName = SAMPLE_APP;
        sample.applicationInfo.nonLocalizedLabel = "Sample Game";
        shadowOf(app.getPackageManager()).installPackage(sample);
        app.getSharedPreferences("com.obdator.engine.preferences", Context.MODE_PRIVATE).edit()
                .putString("MALWARE_FOUND_APPS", "[{\"packageName\":\"" + SAMPLE_APP
                        + "\",\"threatName\":\"Android.Test.Sample\",\"category\":\"Trojan\"}]")
                .putString("MALWARE_FOUND_FILES", filePath == null ? "[]" : "[{\"filePath\":\"" + filePath
                        + "\",\"threatName\":\"EICAR-Test-File\",\"category\":\"Unclassified\"}]")
                .commit();
    }

    /** The texts of each row of the list, its header first. */
    private static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(TestSupport.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
