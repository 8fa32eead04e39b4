/*
 * Checks the antivirus screens when the security engine refuses its licence. Sign-in resets the
 * backend and marks the user as eligible, so the settings show the security section. The first
 * test opens the antivirus screen from settings and turns on its switch. It then runs the started
 * services and expects the licence-error toast and the switch turned back off. The second test
 * starts a scan and expects the refusal to finish it without a DELETE request when it stops. It
 * then shows that stop on a screen with no scan running finishes it at once.
 */
package no.talrimex.faktura.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CompoundButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.security.SecurityManager;
import no.talrimex.faktura.ui.main.MainActivity;

/**
 * The security screens behind the engine's licence refusal: the antivirus screen from the
 * profile and the scan.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityScreensTest {

    private Application app;

    @Before
    public void signIn() throws Exception {
        TestApplication.backend().reset();
        TestSupport.signedIn();
        app = RuntimeEnvironment.getApplication();
        // Eligibility is set before each test; the settings' security section and the antivirus
        // screens depend on it.
        SecurityManager.getInstance().setEligible();
    }

    @Test
    public void profileLineOpensTheAntivirusScreenWhoseSwitchTheLicenceTurnsBack() throws Exception {
        // The initial-fragment extra opens the main screen directly on settings.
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
        // The licence request happens in services that run only when run by hand, so the toast and
        // the switch reverting are checked only after this call.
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

    /**
     * Fails unless the next started activity is of the given type, then builds and sets up that
     * activity with the same intent.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
