/*
 * Reads Instagram API replies: the media array under data, the paging cursor, and, for each media
 * item, its id and three image addresses. These become Image objects marked TYPE_INSTAGRAM.
 */
package kz.alnenia.instagram;

import android.util.Log;

import java.util.ArrayList;

import kz.alnenia.models.Image;
import kz.alnenia.utils.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramResponse {
    private static final String TAG = "AlneNia.InstagramResponse";

    public static JSONArray getData(JSONObject response) {
        try {
            // A reply without a data array is logged and gives null, which getImages passes
            // straight through.
            return response.getJSONArray("data");
        } catch (JSONException ex) {
            Log.e(TAG, "Could not parse data from response", ex);
        }

        return null;
    }

    /**
     * @return the id to page from, or null on the last page
     */
    public static String getNextMaxId(JSONObject response) {
        JSONObject pagination = response.optJSONObject("pagination");
        // isNull is true for a missing key as well as for a JSON null, so either one means the
        // last page.
        if (pagination == null || pagination.isNull("next_max_id")) {
            return null;
        }

        return pagination.optString("next_max_id");
    }

    public static ArrayList<Image> getImages(JSONArray data) {
        if (data == null) {
            return null;
        }

        // Items are added one by one. If item 3 of 5 lacks a field, the list returned holds items
        // 1 and 2, and the rest are dropped after the log line.
        ArrayList<Image> list = new ArrayList<>();
        try {
            int len = data.length();
            for (int i = 0; i < len; i++) {
                JSONObject media = data.getJSONObject(i);
                JSONObject images = media.getJSONObject("images");

                Image image = new Image();
                image.mediaId = media.getString("id");
                image.thumbnail = images.getJSONObject("thumbnail").getString("url");
                image.low = images.getJSONObject("low_resolution").getString("url");
                image.standard = images.getJSONObject("standard_resolution").getString("url");
                image.type = Constants.TYPE_INSTAGRAM;
                list.add(image);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Could not parse images from response", ex);
        }

        return list;
    }
}
