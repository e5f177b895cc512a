package kz.alnenia.utils;

import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.parse.ParsePushBroadcastReceiver;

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
        if (intent.hasExtra("post_id")) {
            String news_id = intent.getStringExtra("post_id");

            ApiRestClient.get("post/" + news_id, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONObject data = ApiResponse.getData(response);
                    if (data != null) {
                        try {
                            News news = ApiResponse.parseNews(data.getJSONObject("post"));
                            if (news != null) {
                                News.deleteLast();
                                News.saveOne(news);
                            }

                            Intent intent = new Intent("AlneNia.UNREAD_NEWS_ACTION");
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
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (intent.hasExtra("post_id")) {
            int news_id = Integer.parseInt(intent.getStringExtra("post_id"));

            activityIntent.putExtra("news_id", news_id);
            activityIntent.setClass(context, NewsActivity.class);

            context.getApplicationContext().startActivity(activityIntent);
        } else {
            super.onPushOpen(context, intent);
        }
    }
}
