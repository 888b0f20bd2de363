/*
 * In-app browser for the app's help and privacy pages. onCreate sets up the WebView, picks a page
 * address from the "ACTION" extra and loads it. The inner client swaps a progress bar and the
 * WebView while a page loads, cancels loads that hit SSL errors and explains the error in a
 * dialog, and keeps every followed link inside this WebView. onKeyDown lets the back key walk the
 * WebView's history before the default handling takes over.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public class YellowWebviewActivity extends Activity {
    /**
     * Shared with the inner client, which toggles its visibility, and with onKeyDown for history
     * navigation.
     */
    private WebView webView;
    private WebSettings webSettings;
    private ProgressBar progressBar;
    /**
     * Set only for the PRIVACY action. For HELP it keeps the text from the layout.
     */
    private TextView titleText;

    public void onBtnBackClicked(View view) {
        finish();
    }

    /**
     * 로딩 중 진행 표시, SSL 오류 확인 대화상자, 링크를 웹뷰 안에서 여는 처리를 담당하는 WebViewClient.
     */
    private class YellowWebViewClient extends WebViewClient {

        /**
         * Pairs with onPageStarted: the page is revealed only once its content is ready to draw.
         * INVISIBLE keeps the view's layout space while loading.
         */
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The load is cancelled before the dialog is built, so the page never proceeds
            // whatever the user does. The dialog only informs, and OK just dismisses it.
            handler.cancel();
            final AlertDialog.Builder builder = new AlertDialog.Builder(YellowWebviewActivity.this);
            // Kept for primary error codes the switch does not list, such as SSL_DATE_INVALID.
            String message = "SSL Certificate error.";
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
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();

            // Skips showing the dialog when the activity is already finishing.
            if (!isFinishing()) {
                if (null != dialog && !dialog.isShowing()) dialog.show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 요청한 URI를 외부 브라우저가 아닌 이 웹뷰 안에서 연다.
            view.loadUrl(url);
            // Returning true after loading the URL ourselves keeps every link inside this WebView
            // instead of handing it to another app.
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yellow_activity_webview);

        // 각각 웹뷰, 로딩 중 보여줄 진행 표시 및 제목 텍스트 뷰를 준비한다.
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progress1);
        titleText = findViewById(R.id.textView13);

        // 웹뷰와 WebViewClient를 연결해준다.
        webView.setWebViewClient(new YellowWebViewClient());

        // 웹뷰 및 자바스크립트 설정을 한다.
        webView.setWebChromeClient(new WebChromeClient());
        webSettings = webView.getSettings();
        // JavaScript and DOM storage are on. Pop-up windows are off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // LOAD_NO_CACHE makes every load go to the network and never uses cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);

        // Stays empty for an unknown ACTION value, a missing extra or an exception. Only the last
        // two show the toast.
        String requestPageAddress = "";
        Intent vActionIntent = getIntent();

        if (vActionIntent != null) {
            try {
                String vActionName = vActionIntent.getStringExtra("ACTION");

                if (vActionName != null) {
                    switch (vActionName) {
                        case "PRIVACY":
                            titleText.setText("Privacy Policy");
                            requestPageAddress = "https://devblog.example/169";
                            break;
                        case "HELP":
                            requestPageAddress = "https://devblog.example/187";
                            break;
                        default:
                            break;
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.content_txt_100),
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, getResources().getString(R.string.content_txt_100),
                        Toast.LENGTH_LONG).show();
            }
        }

        // 결정된 주소의 페이지를 로드한다.
        webView.loadUrl(requestPageAddress);
    }

    /**
     * The back key goes through the WebView's history first. Other keys, and the back key when
     * there is no history, get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 웹뷰에 이전 페이지가 있으면 백 버튼으로 이전 페이지로 돌아간다.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        // 위의 경우를 제외하고는 무조건 KeyDown 처리로 전달한다.
        return super.onKeyDown(keyCode, event);
    }
}
