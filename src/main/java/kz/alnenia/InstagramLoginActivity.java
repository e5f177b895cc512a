/*
 * Signs in to Instagram in a WebView and hands the access token back to the activity that started
 * it. Cookies and cache are cleared first, so the login form shows instead of a stored session.
 * Each page start is checked. Once a URL begins with the redirect URL, the token is pulled from it
 * and returned as the "accessToken" extra with RESULT_OK, or RESULT_CANCELED if parsing throws.
 * The activity then finishes.
 */
package kz.alnenia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import kz.alnenia.app.BaseActivity;
import kz.alnenia.instagram.InstagramAuth;

public class InstagramLoginActivity extends BaseActivity {

    public static final String TAG = "AlneNia.InstagramLoginActivity";

    WebView webView;
    ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram_login);

        setUi();
        removeCookies();
        loadUrl();
    }

    private void parseUrl(String url) {
        // Every other URL is an ordinary login page and is left to load.
        if (url == null || !url.startsWith(InstagramAuth.INSTAGRAM_REDIRECT_URL)) {
            return;
        }

        try {
            String access_token = InstagramAuth.parseRedirectUrl(url);
            Intent i = new Intent(InstagramLoginActivity.this, MainActivity.class);
            i.putExtra("accessToken", access_token);
            setResult(Activity.RESULT_OK, i);
        } catch (Exception ex) {
            Log.e(TAG, "Parse URL exception", ex);
            setResult(Activity.RESULT_CANCELED, new Intent());
        }

        // Reached on success and on failure alike, so the activity always closes once the redirect
        // is seen.
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUi() {
        ab.setTitle(getString(R.string.instagram_authentication));

        progress = (ProgressBar) findViewById(R.id.prgLoading);

        webView = (WebView) findViewById(R.id.webInstagramLogin);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.clearCache(true);

        webView.setWebViewClient(new InstagramWebViewClient());
    }

    private void removeCookies() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    private void loadUrl() {
        webView.loadUrl(InstagramAuth.getUrl());
    }

    private class InstagramWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progress.setVisibility(View.VISIBLE);

            // The redirect is caught as it starts loading, before its page needs to render.
            parseUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progress.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Load errors are only logged. The activity stays open and no result is set.
            Log.i(TAG, "GOT Page error : code : " + errorCode + " Desc : "
                + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
