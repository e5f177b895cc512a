/*
 * Signs the user in to Twitter inside a WebView, then posts the share text with the token it
 * receives. The WebView client hands every page start to parseUrl, which waits for the callback
 * URL, reads oauth_token from it and starts one asynchronous status post. The posting flag stops
 * later page loads from posting again. On success the share discount goes to the order, the coupon
 * flag is cleared and the activity finishes with RESULT_OK. A refused sign-in or a failed post
 * finishes it without setting a result.
 */
package kz.alnenia.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import kz.alnenia.R;
import kz.alnenia.app.BaseActivity;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.Settings;

import org.apache.http.Header;
import org.json.JSONObject;

public class TwitterLoginActivity extends BaseActivity {
    private static final String TAG = "AlneNia.TwitterLoginActivity";
    WebView webview;
    ProgressBar progress;
    OrderUtils order;
    Settings settings;
    String twitterUrl;
    String callbackUrl;
    boolean posting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_login);
        setUi();
    }

    private void setUi() {
        ab.setTitle(getString(R.string.twitter_authentication));
        progress = (ProgressBar) findViewById(R.id.prgLoading);
        order = OrderUtils.getInstance(this);
        settings = Settings.getInstance(this);
        twitterUrl = getString(R.string.twitter_url);
        // The authorize page redirects here after sign-in, and parseUrl recognises the redirect by
        // this prefix.
        callbackUrl = twitterUrl + "callback";

        webview = (WebView) findViewById(R.id.webInstagramLogin);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.clearCache(true);
        webview.setWebViewClient(new TwitterWebViewClient());

        webview.loadUrl(twitterUrl + "authorize?redirect_uri=" + callbackUrl);
    }

    private void parseUrl(String url) {
        // Lets only the first callback through: null URLs, any load after posting has started, and
        // pages not under callbackUrl return at once.
        if (url == null || posting || !url.startsWith(callbackUrl)) return;

        Log.i(TAG, "url=" + url);
        // The about:blank load re-enters parseUrl through onPageStarted but fails the prefix check
        // there.
        webview.loadUrl("about:blank");

        String token = Uri.parse(url).getQueryParameter("oauth_token");
        if (token == null || token.length() == 0) {
            // Sign-in refused
            finish();
            return;
        }

        // Set before the request so that a second callback load cannot start another post.
        posting = true;
        postStatus(token);
    }

    private void postStatus(String token) {
        RequestParams params = new RequestParams();
        params.put("oauth_token", token);
        // The status is the text and the URL from Settings, joined by one space.
        params.put("status", settings.twitterText + " " + settings.twitterUrl);

        new AsyncHttpClient().post(twitterUrl + "statuses/update", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "Posted to Twitter: " + response.optString("id"));
                // Apply the sharing discount
                order.setImageCost(settings.share_discount);
                settings.setCoupon(false, Settings.current_country);

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                // Both failure overloads, with a JSON body or a text body, end in onPostFailed.
                onPostFailed(error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                onPostFailed(error);
            }
        });
    }

    private void onPostFailed(Throwable error) {
        Log.e(TAG, "Twitter sharing failed", error);
        Toast.makeText(this, getString(R.string.share_error_message), Toast.LENGTH_SHORT).show();
        // Finishes without setting a result, after logging the error and showing a short toast.
        finish();
    }

    class TwitterWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The bar shows on every page start and hides on every page finish.
            progress.setVisibility(View.VISIBLE);
            parseUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progress.setVisibility(View.GONE);
        }
    }
}
