/*
 * Sends GET requests to the Instagram API through one shared client. The caller's path is appended
 * after v1/, joined to the Instagram base address, which is read from resources on each call.
 */
package kz.alnenia.instagram;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import kz.alnenia.R;
import kz.alnenia.app.MyApplication;

public class InstagramRestClient {
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(MyApplication.getAppContext().getString(R.string.instagram_url) + "v1/" + url, params, responseHandler);
    }
}
