/*
 * Drives the app from its launcher entry through the screens it opens, keeping a stack of
 * Robolectric activity controllers that stands in for the task's back stack. Each round either
 * pushes the screen just started, or, after a finish, restarts the one below. It then waits for
 * loading to end, prints the screen, acts on it when it is a login or welcome screen, and collects
 * the next started intent. The run stops when a screen neither finishes nor starts another, when
 * the stack empties, or after 12 rounds.
 */
package no.talrimex.faktura;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import no.talrimex.faktura.bl.WelcomeManager;
import no.talrimex.faktura.ui.DispatcherActivity;
import no.talrimex.faktura.ui.login.SsoLoginActivity;
import no.talrimex.faktura.ui.welcome.WelcomeActivity;

/**
 * The README's start command: starts the app in its host (Robolectric) with the stand-ins of
 * stubs/, launches DispatcherActivity like the launcher does and follows each screen that the start
 * opens, printing what it shows. On the login page it does the web view's part of the sign-in
 * (TestSupport.signInOnPage) with the seeded user; on the welcome pages it taps each page's
 * continue button, answering the permission request as a user who allows it; a screen that
 * finishes returns to the one below it. Left out of the test run (app/pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        // True while the top of the stack is resumed, so it is paused and stopped exactly once
        // before a new screen covers it.
        boolean topResumed = false;
        Intent next = new Intent(Intent.ACTION_MAIN).setClass(TestApplication.telenorApplicationInstance, DispatcherActivity.class);
        for (int screens = 0; screens < 12; screens++) {
            if (next != null) {
                if (topResumed) {
                    stack.peek().pause().stop();
                }
                // Only explicit intents get here, so the component names the activity class to
                // build; setup takes it through create, start and resume.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(type, next).setup());
            } else if (!stack.isEmpty()) {
                // The screen above has finished and nothing new was started, so the screen below
                // comes back through restart and resume.
                stack.peek().restart().resume();
            } else {
                break;
            }
            topResumed = true;
            Activity activity = stack.peek().get();
            settle(activity);
            print(activity);
            if (activity instanceof SsoLoginActivity) {
                WebView page = activity.findViewById(R.id.sso_login_webview);
                System.out.println("(sign-in as ola.nordmann) -> " + TestSupport.signInOnPage(page, "ola.nordmann", "Sommer2024"));
                // The sign-in result is printed, then the loop settles again so whatever the
                // page's callback started is queued before next is read.
                settle(activity);
            } else if (activity instanceof WelcomeActivity) {
                tapThroughWelcomePages((WelcomeActivity) activity);
            }
            next = shadowOf(activity).getNextStartedActivity();
            // Intents with no component are implicit ones, such as a browser; they are printed and
            // skipped, and the next queued intent is taken.
            while (next != null && next.getComponent() == null) {
                System.out.println("(opens outside the app: " + next + ")");
                next = shadowOf(activity).getNextStartedActivity();
            }
            // A finished screen is destroyed and popped; topResumed is cleared because the screen
            // below is already stopped and must not be paused again.
            if (activity.isFinishing()) {
                stack.pop().pause().stop().destroy();
                topResumed = false;
            } else if (next == null) {
                break;
            }
        }
    }

    /** Taps each welcome page's continue button, printing the page first, until the pages end. */
    private static void tapThroughWelcomePages(WelcomeActivity welcome) throws Exception {
        // The cap of 10 pages ends the loop even when a page never finishes the activity.
        for (int page = 1; !welcome.isFinishing() && page < 10; page++) {
            // The page on screen is the fragment with the user-visible hint set that has a view;
            // get throws if no such fragment exists.
            View current = welcome.getSupportFragmentManager().getFragments().stream()
                    .filter(fragment -> fragment.getUserVisibleHint() && fragment.getView() != null)
                    .findFirst().get().getView();
            System.out.println("-- page " + page);
            TestSupport.texts(current).forEach(System.out::println);
            ShadowActivity.PermissionsRequest before = shadowOf(welcome).getLastRequestedPermission();
            current.findViewById(R.id.next_button).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
            // A new request object appears only when the tap asked for permissions; comparing
            // references tells a new request from the one seen before.
            if (asked != before) {
                // the system's permission dialog, answered "allow"
                shadowOf(welcome.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                // The next started intent is taken off the queue before the result is delivered,
                // so the outer loop later sees only what the result handling starts.
                shadowOf(welcome).getNextStartedActivity();
                System.out.println("(permission dialog: allow " + String.join(", ", asked.requestedPermissions) + ")");
                welcome.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            // Runs what the tap or the permission result posted, so the pager has moved before the
            // next page is looked up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("(welcome pages done; more to show: " + WelcomeManager.getInstance().needtoShowAnyWelcomePages() + ")");
    }

    /** Runs the main looper until no progress bar shows (the screen's operations answered), 10 s at most. */
    private static void settle(Activity activity) throws InterruptedException {
        // The loop sleeps between idles so background threads can post their answers, and it stops
        // after 10 seconds even if a progress bar stays visible.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (loading(activity.getWindow().getDecorView()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean loading(View view) {
        // A view that is not visible hides its whole subtree, so nothing below it counts as
        // loading.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ProgressBar) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (loading(((android.view.ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(Activity activity) {
        // A screen that finished during creation is marked, so the printout shows it was passed
        // through.
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        if (activity.getTitle() != null) {
            System.out.println("title: " + activity.getTitle());
        }
        for (String text : TestSupport.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
