/*
 * Signs the user into VK through an OAuth page in a WebView, stores the returned token and user id
 * in an Account, and then offers a wall post. onCreate calls setUi, which restores the saved
 * Account. With a stored token it opens VKShareLogoutDialog at once; otherwise it loads the auth
 * URL. Every page start is passed to parseUrl, which saves a successful redirect's credentials and
 * opens the same dialog. The dialog's buttons call postToWall or logOut. The post runs in
 * UpdateVKStatus and reports back to the caller through setResult before the activity finishes.
 */
package kz.alnenia.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.perm.kate.api.Api;
import com.perm.kate.api.Auth;

import java.util.ArrayList;
import java.util.Collection;

import kz.alnenia.R;
import kz.alnenia.app.BaseActivity;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.Settings;

public class VKLoginActivity extends BaseActivity {
    private static final String TAG = ".VKLoginActivity";
    /**
     * Credentials are shared by setUi, parseUrl, logOut and UpdateVKStatus, and persisted with
     * save(this).
     */
    Account account = new Account();
    Api api;
    WebView webview;
    ProgressBar progress;
    OrderUtils order;
    Settings settings;
    String shareText;
    String shareUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_login);
        setUi();
        removeCookies();
    }

    private void setUi() {
        account.restore(this);
        ab.setTitle(getString(R.string.instagram_authentication));
        progress = (ProgressBar) findViewById(R.id.prgLoading);
        order = OrderUtils.getInstance(this);
        settings = Settings.getInstance(this);
        shareText = settings.vkText;
        shareUrl = settings.vkUrl;
        // api stays null when no token was saved, and that is what sends setUi down the login
        // branch below.
        if (account.access_token != null)
            api = new Api(account.access_token, SharingConstant.API_ID);

        webview = (WebView) findViewById(R.id.webInstagramLogin);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.clearCache(true);
        webview.setWebViewClient(new VkontakteWebViewClient());

        if (api == null) {
            String url = Auth.getUrl(SharingConstant.API_ID, Auth.getSettings());
            webview.loadUrl(url);
        } else {
            showDialog();
        }
    }

    @SuppressWarnings("deprecation")
    private void removeCookies() {
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance();
    }

    /**
     * Reached from onPageStarted for every URL the WebView begins to load, so it can run many
     * times during one login.
     */
    private void parseUrl(String url) {
        if (url == null) return;
        try {
            // Only the part before '#' is logged, which keeps the redirect fragment out of the
            // log.
            Log.i(TAG, "url=" + url.split("#")[0]);
            // A denied request is checked first, because the general redirect branch below also
            // rejects any URL containing "error=".
            if (url.startsWith(Auth.redirect_url + "#error=access_denied")) {
                finish();
                return;
            }
            if (url.startsWith(Auth.redirect_url) && !url.contains("error=")) {
                String[] auth = Auth.parseRedirectUrl(url);
                account.access_token = auth[0];
                // A non-numeric id throws here, before save, so the catch leaves the stored
                // account unchanged.
                account.user_id = Long.parseLong(auth[1]);
                account.save(this);

                showDialog();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showDialog() {
        // Blanking the page stops the auth form from showing behind the dialog.
        webview.loadUrl("about:blank");
        VKShareLogoutDialog dialog = new VKShareLogoutDialog();
        dialog.show(getSupportFragmentManager(), "");
    }

    public void postToWall() {
        new UpdateVKStatus().execute();
    }

    /**
     * Clears the token and id, persists that empty state so the next launch shows the login page,
     * and then closes.
     */
    public void logOut() {
        api = null;
        account.access_token = null;
        account.user_id = 0;
        account.save(this);

        finish();
    }

    public class UpdateVKStatus extends AsyncTask<String, String, String> {
        protected String doInBackground(String... args) {
            try {
                // Rebuilds api from the current token, because a login made through parseUrl never
                // sets api. Without a token api may be null, the call throws, and null is
                // returned.
                if (account.access_token != null) {
                    api = new Api(account.access_token, SharingConstant.API_ID);
                }
                Collection<String> attachments = new ArrayList<String>();
                attachments.add(shareUrl);
                // Posts shareText with shareUrl as the single attachment to the logged-in user's
                // own wall (owner id is account.user_id).
                api.createWallPost(account.user_id, shareText, attachments, null, false, false, false, null, null, null, 0L, null, null);
                // Apply the sharing discount
                order.setImageCost(settings.share_discount);
                settings.setCoupon(false, Settings.current_country);
                return "posted";
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("VK ERROR: ", "Wall post failed", e);
            }
            return null;
        }

        protected void onPostExecute(String result) {
            Intent intent = new Intent();
            // A null result covers any failure above, so the caller sees RESULT_OK only after the
            // post and the discount steps completed.
            setResult(result != null ? RESULT_OK : RESULT_CANCELED, intent);
            finish();
        }
    }

    class VkontakteWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progress.setVisibility(View.VISIBLE);
            // parseUrl runs at page start rather than at finish, so the redirect is caught as soon
            // as navigation to it begins.
            parseUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progress.setVisibility(View.GONE);
        }
    }
}
