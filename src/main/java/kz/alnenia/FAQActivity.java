/*
 * Loads the FAQ address from Settings into a WebView with JavaScript turned on. The progress bar
 * shows while a page loads and hides when the page finishes, or at once when no address is set.
 * setUi must run before loadUrl, because loadUrl uses the webView and progress fields that setUi
 * fills.
 */
package kz.alnenia;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import kz.alnenia.app.BaseActivity;
import kz.alnenia.utils.Settings;

/**
 * Shows the printing FAQ page whose address comes with the server settings.
 */
public class FAQActivity extends BaseActivity {

    public static final String TAG = "AlneNia.FAQActivity";

    WebView webView;
    ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        setUi();
        loadUrl();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUi() {
        ab.setTitle(getString(R.string.ac_faq));

        progress = (ProgressBar) findViewById(R.id.prgLoading);

        webView = (WebView) findViewById(R.id.webFaq);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new FAQWebViewClient());
    }

    private void loadUrl() {
        String url = Settings.getInstance(this).faq_url;

        if (url != null) {
            webView.loadUrl(url);
        } else {
            Log.w(TAG, "No FAQ address in the settings");
            // With no load, no page callback runs, so the bar is hidden here instead of in
            // onPageFinished.
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Ties the progress bar to page loads. Links followed inside the WebView start a new load, so
     * they show the bar again until that page finishes.
     */
    private class FAQWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progress.setVisibility(View.GONE);
        }
    }
}
