package no.talrimex.faktura.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.bl.tracking.doubleclick.DoubleClickTrackService;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.MobileSubscriptionOperation;
import no.talrimex.faktura.ui.login.SsoLoginActivity;
import no.talrimex.faktura.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DispatcherActivityTest {

    private static final String EXTRA_WIDGET_SUBSCRIPTION = "no.talrimex.faktura.ui.main.extra.SELECTED_SUBSCRIPTION ";

    @Test
    public void withoutTokenOpensLoginAndStartsInstallTracking() {
        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class).setup().get();

        Intent next = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(SsoLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(dispatcher.isFinishing());
        assertTrue(startedServices().contains(DoubleClickTrackService.class.getName()));
    }

    @Test
    public void withValidTokenOpensMainScreenWithTheIncomingExtras() throws Exception {
        TestSupport.signedIn();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DispatcherActivity.class)
                .putExtra(EXTRA_WIDGET_SUBSCRIPTION, "4790000001")
                .putExtra("ACCESS_TOKEN_EXPIRED", true);

        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, start).setup().get();

        Intent next = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4790000001", next.getStringExtra(EXTRA_WIDGET_SUBSCRIPTION));
        assertTrue(next.getBooleanExtra("ACCESS_TOKEN_EXPIRED", false));
    }

    @Test
    public void expiredTokenRestartsAtTheDispatcher() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        MobileSubscriptionOperation operation = new MobileSubscriptionOperation(
                new Operation.OperationContext(screen), null);

        try {
            operation.execute();
        } catch (Exception loggedOut) {
            assertEquals("logged_out", loggedOut.getMessage());
        }

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DispatcherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("ACCESS_TOKEN_EXPIRED", false));
    }

    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            names.add(service.getComponent().getClassName());
        }
        return names;
    }
}
