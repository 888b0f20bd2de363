/*
 * Shows one of two web pages in a WebView, chosen by the "ACTION" extra of the launching intent;
 * "PRIVACY" also sets the title text. onCreate configures the WebView settings and installs
 * PageWebViewClient before loading, so every navigation stays inside this view and drives the
 * loading indicator. The page is hidden behind the progress bar when loading starts and shown
 * again once its content is visibly committed. The hardware back key first steps back through the
 * WebView history and only then falls through to the normal activity behaviour.
 */
package galtetia.batterychargealertmanagement;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class WebviewActivity extends Activity {
    private WebView webView;
    private WebSettings webSettings;
    private ProgressBar progressBar;
    private TextView titleText;

    public void onBtnBackClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progress1);
        titleText = findViewById(R.id.textView13);

        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        // Fits the page to the screen width, with zooming turned off and text laid out in a single
        // column.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // The cache is bypassed, so every opening fetches the page again from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);

        String sUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getStringExtra("ACTION");
            switch(action) {
                case "PRIVACY":
                    titleText.setText("Privacy Policy");
                    sUrl = "https://blog.example/169";
                    break;
                // The title keeps whatever the layout defines, because only the "PRIVACY" case
                // sets it.
                case "HELP":
                    sUrl = "https://blog.example/187";
                    break;
            }
        }
        webView.loadUrl(sUrl);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        // Returning true consumes the key, so back navigates inside the page history until
        // canGoBack() is false, and then the activity handles it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return ret;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private class PageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WebviewActivity.this);


            String message = "SSL Certificate error.";
            // Picks a message matching the primary error code; any other code keeps the generic
            // text, and the question is appended in either case.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " Do you want to continue anyway?";

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ignore SSL certificate errors
                    handler.proceed();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The WebView stays INVISIBLE until onPageCommitVisible below reverses both views, so
            // a half-loaded page is never shown.
            progressBar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }
}
