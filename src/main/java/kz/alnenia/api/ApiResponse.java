/*
 * Reads the payload of a server response from its "data" object: getData unwraps it, getOrder
 * takes the first element of data.order, and the order getters read single fields from that
 * element. Failures are logged and turned into null or 0. parseNews is also used by
 * ApiInfoResponse.getNews for each post in its list.
 */
package kz.alnenia.api;

import android.util.Log;
import android.util.SparseArray;

import kz.alnenia.models.News;
import kz.alnenia.utils.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    private static final String TAG = "AlneNia.ApiResponse";

    public static JSONObject getData(JSONObject response) {
        try {
            return response.getJSONObject("data");
        } catch (JSONException ex) {
            Log.e(TAG, "Could not parse data from response", ex);
        }

        return null;
    }

    /**
     * Only the first element of data.order is used. An empty array makes getJSONObject(0) throw,
     * which is logged and gives null.
     */
    public static JSONObject getOrder(JSONObject response) {
        JSONObject data = getData(response);
        if (data != null) {
            try {
                JSONArray orderList = data.getJSONArray("order");
                return orderList.getJSONObject(0);
            } catch (JSONException ex) {
                Log.e(TAG, "Could not get order from response", ex);
            }
        }

        return null;
    }

    /**
     * The fallbacks differ: with no order at all the result is PAYMENT_UNPAID_STATUS, but an order
     * whose payment_status can't be read gives 0.
     */
    public static int getOrderPaymentStatus(JSONObject response) {
        JSONObject order = getOrder(response);
        if (order != null) {
            try {
                return order.getInt("payment_status");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not get order payment_status from response", ex);

            }
        } else {
            // No order in the response
            return Constants.PAYMENT_UNPAID_STATUS;
        }
        return 0;
    }

    /**
     * Returns 0 both when there is no order and when its "id" can't be read.
     */
    public static int getOrderId(JSONObject response) {
        JSONObject order = getOrder(response);
        if (order != null) {
            try {
                return order.getInt("id");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not get order id from response", ex);

            }
        }

        return 0;
    }

    public static String getOrderEpayUrl(JSONObject response) {
        JSONObject order = getOrder(response);
        if (order != null) {
            try {
                return order.getString("payment_url");
            } catch (JSONException ex) {
                Log.e(TAG, "Could not get order epay url from response", ex);
            }
        }
        return null;
    }

    public static News getNews(JSONObject response) {
        JSONObject data = getData(response);
        if (data != null) {
            try {
                return parseNews(data.getJSONObject("post"));
            } catch (JSONException ex) {
                Log.e(TAG, "Could not get news from response", ex);
            }
        }
        return null;
    }

    /**
     * Image URLs are stored by array position. Any missing id, title, content or images field
     * makes the method return null, so callers must handle a null News.
     */
    public static News parseNews(JSONObject json) {
        try {
            News news = new News();
            news.nid = json.getInt("id");
            news.title = json.getString("title");
            news.content = json.getString("content");

            JSONArray imagesJson = json.getJSONArray("images");
            SparseArray<String> images = new SparseArray<>();
            int len = imagesJson.length();
            for(int i = 0; i < len; i++) {
                images.put(i, imagesJson.getJSONObject(i).getString("url"));
            }
            news.images = images;

            return news;
        } catch (JSONException ex) {
            Log.e(TAG, "Could not parse news", ex);
        }

        return null;
    }
}
