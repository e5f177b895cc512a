/*
 * Handles Parse push notifications that point at a news post. On receipt it fetches that post from
 * the API, stores it after removing the last saved news entry, and broadcasts
 * MainActivity.NEWS_ACTION. On open it starts NewsActivity for the post. Pushes without a post id
 * fall back to the default Parse behaviour.
 */
package kz.alnenia.utils;

import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.parse.ParsePushBroadcastReceiver;

import kz.alnenia.MainActivity;
import kz.alnenia.NewsActivity;
import kz.alnenia.api.ApiResponse;
import kz.alnenia.api.ApiRestClient;
import kz.alnenia.models.News;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushReceiver extends ParsePushBroadcastReceiver {
    @Override
    protected void onPushReceive(final Context context, Intent intent) {
        String news_id = getPostId(intent);
        if (news_id != null) {
            // The fetch is asynchronous, so super.onPushReceive runs straight after this call
            // without waiting for the reply.
            ApiRestClient.get("post/" + news_id, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONObject data = ApiResponse.getData(response);
                    if (data != null) {
                        try {
                            News news = ApiResponse.parseNews(data.getJSONObject("post"));
                            if (news != null) {
                                // News.deleteLast runs before the fetched post is saved, so the
                                // new post takes the place of the removed entry.
                                News.deleteLast();
                                News.saveOne(news);
                            }

                            // Broadcast even when parsing yields null; a JSONException skips it.
                            Intent intent = new Intent(MainActivity.NEWS_ACTION);
                            context.sendBroadcast(intent);
                        } catch (JSONException ex) {}
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        }

        super.onPushReceive(context, intent);
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        Intent activityIntent = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK is needed because the activity is started from a receiver's context, not from
        // an activity.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String post_id = getPostId(intent);
        if (post_id != null) {
            // post_id must be numeric here for Integer.parseInt to succeed.
            int news_id = Integer.parseInt(post_id);

            activityIntent.putExtra("news_id", news_id);
            activityIntent.setClass(context, NewsActivity.class);

            context.getApplicationContext().startActivity(activityIntent);
        } else {
            super.onPushOpen(context, intent);
        }
    }

    /** Parse hands the push's payload on as JSON in KEY_PUSH_DATA; null when it names no post. */
    private static String getPostId(Intent intent) {
        try {
            return new JSONObject(intent.getStringExtra(KEY_PUSH_DATA)).optString("post_id", null);
        } catch (JSONException ex) {
            return null;
        }
    }
}
