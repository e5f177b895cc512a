/*
 * Runs the Instagram sign-in against the test server without a real browser.
 * InstagramLoginActivity loads the authorization URL into a WebView. signIn fetches that page,
 * copies its form inputs, posts them with the chosen button and reports the redirect to the
 * WebView's client. On allow, the login screen finishes with RESULT_OK and the token from the
 * redirect's fragment as the accessToken extra. Given that result, the home screen stores the
 * token and starts photo selection. On cancel, it finishes with RESULT_CANCELED and nothing is
 * stored.
 */
package kz.alnenia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.alnenia.instagram.InstagramAuth;
import kz.alnenia.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Instagram sign-in page runs in a WebView; the token of its redirect is kept by the home screen. */
public class InstagramLoginTest extends AppTestBase {

    /**
     * Captures the name and value of each input tag whose name attribute comes before its value;
     * inputs with the attributes in the other order are not matched.
     */
    private static final Pattern INPUT = Pattern.compile("<input[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"");

    /** The browser's part: loads the page the WebView was given, submits its form with a button, returns the redirect. */
    private static String signIn(WebView webView, String button) throws Exception {
        String page = fetch(shadowOf(webView).getLastLoadedUrl(), null);
        // The pressed button goes first as name=1, the way a browser sends the submit button's
        // name with the form.
        StringBuilder form = new StringBuilder(button + "=1");
        Matcher input = INPUT.matcher(page);
        while (input.find()) {
            // Attribute values come HTML-escaped. &amp; is undone last, so that &amp;lt; becomes
            // &lt; and not <, before the value is URL-encoded.
            String value = input.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            form.append('&').append(input.group(1)).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        String redirect = fetch(server.baseUrl() + "/instagram/oauth/authorize/", form.toString());
        // Reporting the redirect as a started page is how the login screen learns the outcome, as
        // a WebView would report that navigation.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);
        return redirect;
    }

    private static InstagramLoginActivity login(Intent intent) {
        return Robolectric.buildActivity(InstagramLoginActivity.class, intent).setup().get();
    }

    @Test
    public void theTokenOfTheRedirectIsKeptAndPhotoSelectionStarts() throws Exception {
        Settings.getInstance(app).setIsFirst(false);
        MainActivity home = start(MainActivity.class);
        settle();
        home.findViewById(R.id.btnInstagramPhotos).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();

        InstagramLoginActivity login = login(request.intent);
        WebView webView = (WebView) login.findViewById(R.id.webInstagramLogin);
        assertEquals(InstagramAuth.getUrl(), shadowOf(webView).getLastLoadedUrl());
        // The sign-in page itself is not the redirect: the screen stays
        shadowOf(webView).getWebViewClient().onPageStarted(webView, InstagramAuth.getUrl(), null);
        assertFalse(login.isFinishing());

        String redirect = signIn(webView, "allow");

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        // The token sits in the redirect's fragment after access_token=; cutting that prefix
        // leaves the bare token to compare with the result.
        String token = Uri.parse(redirect).getFragment().substring("access_token=".length());
        assertEquals(token, result.getStringExtra("accessToken"));

        // Giving the login's result to the home screen as the answer to its original request makes
        // it store the token and start photo selection.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(token, Settings.getAccessToken(app));
        assertEquals(PhotoSelectActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeniedSignInCancelsAndKeepsNoToken() throws Exception {
        // Started with a plain intent, since only the login screen's own result and the stored
        // token are checked.
        InstagramLoginActivity login = login(new Intent(app, InstagramLoginActivity.class));

        String redirect = signIn((WebView) login.findViewById(R.id.webInstagramLogin), "cancel");

        // A denied sign-in still lands on the redirect URL, so the screen must tell denial from
        // approval by more than that prefix.
        assertTrue(redirect.startsWith(InstagramAuth.INSTAGRAM_REDIRECT_URL));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertNull(Settings.getAccessToken(app));
    }
}
