/*
 * Builds the Instagram sign-in address and pulls the access token out of the address Instagram
 * redirects to after sign-in.
 */
package kz.alnenia.instagram;

import android.net.Uri;

import kz.alnenia.R;
import kz.alnenia.app.MyApplication;
import kz.alnenia.utils.StringUtils;

/**
 * Instagram sign-in: the OAuth page answers with a redirect holding the access token
 */
public class InstagramAuth {
    public static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";

    /**
     * Read from the app's resources when the class first loads, so MyApplication must already hold
     * its context by then.
     */
    private static final String INSTAGRAM_URL = MyApplication.getAppContext().getString(R.string.instagram_url);

    public static final String INSTAGRAM_REDIRECT_URL = INSTAGRAM_URL + "done";

    public static String getUrl() {
        // response_type=token asks for the token in the redirect itself. Uri.encode keeps the
        // redirect address whole inside the query.
        return INSTAGRAM_URL + "oauth/authorize/?client_id=" + CLIENT_ID
                + "&redirect_uri=" + Uri.encode(INSTAGRAM_REDIRECT_URL)
                + "&response_type=token";
    }

    public static String parseRedirectUrl(String url) throws Exception {
        // The group takes everything after access_token= up to the next &, so
        // ...done#access_token=abc&x=1 gives abc. A null result ends in the exception.
        String accessToken = StringUtils.extractPattern(url, "access_token=([^&]+)");
        if (accessToken == null) {
            throw new Exception("No access token in " + url);
        }
        return accessToken;
    }
}
