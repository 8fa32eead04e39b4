/*
 * Signs in, opens the main screen and checks that it sends the user to the welcome pages, which
 * take two steps: accepting the terms and asking for permissions. The main activity is paused and
 * stopped while the welcome activity runs, as when a new screen covers it, and is later restarted
 * and resumed to show that no welcome page is due any more. currentPage() finds the page the pager
 * shows, so each next button is clicked on the right page, and the permission answer is handed to
 * the activity by hand.
 */
package no.talrimex.faktura.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.bl.WelcomeManager;
import no.talrimex.faktura.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void mainScreenShowsTheWelcomePagesWhichAdvanceAndFinish() throws Exception {
        TestSupport.signedIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent toWelcome = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), toWelcome.getComponent().getClassName());
        // The main screen is put in the background here so that restart().resume() below takes it
        // through the same check it makes on returning.
        main.pause().stop();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, toWelcome).setup().get();
        ViewPager pager = welcome.findViewById(R.id.activity_terms_and_feedback_pager);
        assertEquals(2, pager.getAdapter().getCount());

        // terms: continue accepts them; the page list stays as it was taken
        currentPage(welcome).findViewById(R.id.next_button).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, pager.getAdapter().getCount());
        assertFalse(WelcomeManager.getInstance().needToShowTermsAndConditions());

        // permissions: continue asks for them; the answer, even a refusal, ends the pages
        currentPage(welcome).findViewById(R.id.next_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
        // One DENIED per requested permission, so the answer has the length the activity asked
        // for.
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        welcome.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());

        // back on the main screen no page is due any more
        shadowOf(main.get()).clearNextStartedActivities();
        main.restart().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    private static View currentPage(WelcomeActivity welcome) {
        // The pager marks only the page it shows with the user-visible hint; without such a page
        // with a view, get() throws NoSuchElementException.
        return welcome.getSupportFragmentManager().getFragments().stream()
                .filter(page -> page.getUserVisibleHint() && page.getView() != null).findFirst().get().getView();
    }
}
