package no.talrimex.faktura;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import no.talrimex.faktura.ui.DispatcherActivity;

/**
 * The README's start command: starts the app in its host (Robolectric) with the stand-ins of
 * stubs/, launches DispatcherActivity like the launcher does, follows each screen that the start
 * opens and prints what it shows. Left out of the test run (app/pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent next = new Intent(Intent.ACTION_MAIN).setClass(TestApplication.telenorApplicationInstance, DispatcherActivity.class);
        for (int screens = 0; next != null && screens < 10; screens++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + type.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            if (activity.getTitle() != null) {
                System.out.println("title: " + activity.getTitle());
            }
            for (String text : TestSupport.texts(activity.getWindow().getDecorView())) {
                System.out.println(text);
            }
            next = shadowOf(activity).getNextStartedActivity();
        }
    }
}
