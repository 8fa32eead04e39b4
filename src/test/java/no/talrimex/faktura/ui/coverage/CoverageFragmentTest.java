/*
 * Robolectric test of the coverage screen, opened from the sliding menu of the signed-in main
 * activity. It drives the web view's client callbacks by hand through the shadow: a failed load
 * followed by 100 % progress must show the error and a retry button, and after the retry only a
 * finished load may replace the progress bar with the page. Once the page has loaded, the fragment
 * runs script that clicks the map's fullscreen button.
 */
package no.talrimex.faktura.ui.coverage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.ui.main.MainActivity;
import no.talrimex.faktura.ui.main.SlidingMenuFragment;

@RunWith(RobolectricTestRunner.class)
public class CoverageFragmentTest {

    /**
     * The address the coverage screen is expected to load into its web view.
     */
    private static final String PAGE = "http://www.mobilnett.example/privat/dekning/dekning_data.jsp";

    @Test
    public void coveragePageShowsAfterARetry() throws Exception {
        TestSupport.signedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.sliding_menu_list))
                .performItemClick(null, SlidingMenuFragment.MENU_ITEM.SEE_COVERAGE.ordinal(), 0);
        // The fragment container whose texts show which state the screen is in: error, empty while
        // loading, or the page.
        View screen = main.findViewById(R.id.main_fragment_container);
        WebView page = main.findViewById(R.id.webView);
        ShadowWebView engine = shadowOf(page);
        assertEquals(PAGE, engine.getLastLoadedUrl());
        // The progress bar shows from the start of the load.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());

        // the page cannot be reached; the engine still reports 100 %
        engine.getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "host not found", PAGE);
        // Progress reaching 100 after an error must not hide the error; the screen shows the error
        // message and the retry button.
        engine.getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(Arrays.asList(main.getString(R.string.common_unknown_error), main.getString(R.string.common_retry)),
                TestSupport.texts(screen));

        // The retry clears the error and shows the progress bar again.
        main.findViewById(R.id.retryButton).performClick();
        assertEquals(Collections.emptyList(), TestSupport.texts(screen));
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());
        engine.getWebChromeClient().onProgressChanged(page, 100);
        // Only onPageFinished, not progress reaching 100, brings the page into view.
        engine.getWebViewClient().onPageFinished(page, PAGE);
        assertEquals(Collections.singletonList("page: " + PAGE), TestSupport.texts(screen));
        // The script runs once the page has finished loading.
        assertEquals("document.getElementsByClassName('leaflet-control-fullscreen-button')[0].click()",
                engine.getLastEvaluatedJavascript());
    }
}
