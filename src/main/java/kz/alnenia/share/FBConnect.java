/*
 * Shares to Facebook in two requests and rewards the share. loginToFacebook sends the app id to
 * the login endpoint, and the token from its reply is passed to postToFeed. Only a successful post
 * calls OrderActivity.onShareDiscountEntered with the settings' share discount. A failure at
 * either step ends in one log line and a toast.
 */
package kz.alnenia.share;

import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import kz.alnenia.OrderActivity;
import kz.alnenia.R;
import kz.alnenia.utils.Settings;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Shares the order's post to Facebook from OrderActivity: signs in with the app id, posts the
 * share text and link to the user's feed and then gives the share discount to the activity.
 */
public class FBConnect {
    private static final String TAG = "AlneNia.FBConnect";

    private OrderActivity activity;
    private Settings settings;
    private AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Base address of the Facebook endpoints, taken from resources. This is a different value from
     * settings.facebookUrl, which is the link being shared.
     */
    private String facebookUrl;

    public FBConnect(OrderActivity activity) {
        this.activity = activity;
        this.settings = Settings.getInstance(activity);
        this.facebookUrl = activity.getString(R.string.facebook_url);
    }

    public void loginToFacebook() {
        RequestParams params = new RequestParams();
        params.put("app_id", SharingConstant.FB_APP_ID);

        client.post(facebookUrl + "login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A reply without access_token counts as a failure with no error to log, and no
                // post is made.
                String accessToken = response.optString("access_token", null);
                if (accessToken == null) {
                    onShareFailed(null);
                    return;
                }
                postToFeed(accessToken);
            }

            // Both onFailure forms are overridden because the handler reports a failed request
            // through the one that matches the body, JSON or plain text.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                onShareFailed(error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                onShareFailed(error);
            }
        });
    }

    private void postToFeed(String accessToken) {
        RequestParams params = new RequestParams();
        params.put("access_token", accessToken);
        params.put("message", settings.facebookText);
        params.put("link", settings.facebookUrl);

        client.post(facebookUrl + "me/feed", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "Posted to Facebook: " + response.optString("id"));
                // The discount is given only here, after Facebook has answered the post with
                // success.
                activity.onShareDiscountEntered(settings.share_discount);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                onShareFailed(error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                onShareFailed(error);
            }
        });
    }

    private void onShareFailed(Throwable error) {
        // error is null when the login reply had no token.
        Log.e(TAG, "Facebook sharing failed", error);
        Toast.makeText(activity, activity.getString(R.string.share_error_message), Toast.LENGTH_SHORT).show();
    }
}
