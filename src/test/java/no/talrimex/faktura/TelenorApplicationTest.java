/*
 * Checks what the app's start leaves in place under TestApplication: backend addresses taken from
 * the seeded settings, the error-message database copied from assets, and the campaign library's
 * announcement to PinchServer. Two further cases change a setting or an asset name and rerun the
 * part of the start that reads it. One checks the fallback to the production backend, the other a
 * database that still works without its bundled copy.
 */
package no.talrimex.faktura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.backend.BackendSelectionManager;
import no.talrimex.faktura.database.TelenorDBAdapter;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.TelenorConstants;

@RunWith(RobolectricTestRunner.class)
public class TelenorApplicationTest {

    @Test
    public void startPointsTheAppAtTheConfiguredBackendAndOpensItsStores() throws Exception {
        // backend() starts the server only once per JVM, so url() is the same address that the
        // application's onCreate seeded.
        String backend = TestApplication.backend().url();
        assertEquals(backend, TelenorConstants.URL_BASE);
        assertEquals(backend + "mobile-subscription/v1/mobile", TelenorConstants.URL_SUBSCRIPTON_MOBILE);
        // The selected backend's login URL is that same address, not a separate login host.
        assertEquals(backend, BackendSelectionManager.getInstance().getSelectedBackend().URL_LOGIN);

        // the bundled error-message database was copied in
        assertEquals("2024-01-01T00:00:00", TelenorDBAdapter.getInstance().getTimeStamp());
        assertEquals("Usage is temporarily unavailable.", AppUtil.getStringForErrorCode("mobile-usage:1001:EN"));
        assertTrue(AppUtil.errorMessageWithSameTimeStamp("mobile-usage:1001:EN"));

        // NorSentio started: the campaign library announced the app to its server
        assertTrue(TestApplication.pinch().waitFor(
                () -> TestApplication.pinch().events().contains("ApplicationLoaded"), 10000));
    }

    @Test
    public void unknownBackendSettingFallsBackToProduction() {
        // Clearing the stored URL and naming a backend key that init does not know makes it take
        // its default, which is the production addresses asserted below.
        PreferencesConnector.getInstance().setBackendUrl(null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BACKEND_KEY", "RETIRED").commit();

        BackendSelectionManager.getInstance().init();

        assertEquals("https://api.billing.example/", TelenorConstants.URL_BASE);
        assertEquals("https://api.billing.example/mobile-subscription/v1/{endUserId}", TelenorConstants.URL_GET_SUBSCRIPTION);
    }

    @Test
    public void missingDatabaseAssetLeavesTheCreatedDatabaseWorking() throws Exception {
        // Pointing the static asset name at a file that is not in assets makes copyDataBase throw
        // IOException.
        TelenorDBAdapter.DATABASE_NAME_ASSETS = "absent.db";
        try {
            TelenorDBAdapter.getInstance().copyDataBase();
            fail("copied a missing asset");
        } catch (IOException expected) {
            // onCreate prints it and goes on
        }

        // Writing an entry and then reading it back shows that the database created without the
        // copy still stores and returns entries.
        TelenorDBAdapter.getInstance().updateEntryForKey("mobile-invoice:7:EN", "No invoices", "2024-01-01T00:00:00");
        assertEquals("No invoices", AppUtil.getStringForErrorCode("mobile-invoice:7:EN"));
    }
}
