/*
 * Robolectric tests for YellowWebviewActivity opened with the PRIVACY action extra. They check the
 * URL and title it shows, and how its WebViewClient swaps the progress view and the web view
 * around page start and commit. They also check that the back key first walks WebView history and
 * then finishes the activity, and that SSL errors cancel the load and show a dialog worded by
 * error type. Each test builds its own activity through openPrivacy and drives shadow state such
 * as canGoBack and the latest dialog directly, not through real navigation.
 */
package galtetia.batterychargealertmanagement;

import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebviewPrivacyTest {

    /**
     * setup() runs create, start and resume, so the layout is inflated and the first URL is loaded
     * before the caller looks up views.
     */
    private static YellowWebviewActivity openPrivacy() {
        return Robolectric.buildActivity(YellowWebviewActivity.class,
                new Intent().putExtra("ACTION", "PRIVACY")).setup().get();
    }

    /**
     * Sends a full down then up pair, as a real key press does, so the test does not depend on
     * which half the activity reacts to.
     */
    private static void pressBack(YellowWebviewActivity page) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void privacyPageLoadsAndBackKeyWalksHistoryThenLeaves() {
        YellowWebviewActivity page = openPrivacy();
        WebView web = page.findViewById(R.id.webView);
        View progress = page.findViewById(R.id.progress1);
        assertEquals("https://devblog.example/169", shadowOf(web).getLastLoadedUrl());
        assertEquals("Privacy Policy", ((TextView) page.findViewById(R.id.textView13)).getText().toString());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The shadow WebView does not run its client on load, so the test calls the callbacks by
        // hand; while loading, the spinner shows and the page stays hidden.
        client.onPageStarted(web, "https://devblog.example/169", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        client.onPageCommitVisible(web, "https://devblog.example/169");
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // With history available, back goes to the previous page once and the activity stays open;
        // after canGoBack is turned off, the same key finishes it.
        shadowOf(web).setCanGoBack(true);
        pressBack(page);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(web).setCanGoBack(false);
        pressBack(page);
        assertTrue(page.isFinishing());

        // A fresh activity is built because the first one is already finishing; the back button
        // handler is called with a null view.
        page = openPrivacy();
        page.onBtnBackClicked(null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void sslErrorCancelsTheLoadAndSaysWhy() {
        YellowWebviewActivity page = openPrivacy();
        WebView web = page.findViewById(R.id.webView);
        // A one-element array lets the anonymous handler count calls to cancel, one expected per
        // error.
        final int[] cancelled = {0};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0]++; }
        };
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://devblog.example/169"));
        // getLatestDialog gives the most recently shown dialog, so each assertion reads the dialog
        // raised by the error just sent.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The certificate has expired.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // A date-invalid error is expected to get the generic message, so only the expired case
        // has its own text here.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                new SslError(SslError.SSL_DATE_INVALID, (SslCertificate) null, "https://devblog.example/169"));
        assertEquals("SSL Certificate error.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Both errors cancelled the load; the handler was never told to proceed.
        assertEquals(2, cancelled[0]);
    }
}
