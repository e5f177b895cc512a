/*
 * Stands in for the Kate VK API library (com.perm.kate.api), which no registry serves. Written
 * from the app's calls only: wall.post goes to the VK address setting (the stand-in server).
 */
package com.perm.kate.api;

import android.net.Uri;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public class Api {
    private final String access_token;

    /** The app id only matters to the sign-in (Auth.getUrl); posts carry the token alone. */
    public Api(String access_token, String api_id) {
        this.access_token = access_token;
    }

    /** Posts on the wall of owner_id; the arguments the app leaves null or false are not sent. */
    public long createWallPost(long owner_id, String text, Collection<String> attachments, String export,
                               boolean friends_only, boolean from_group, boolean signed, String lat, String lon,
                               Long publish_date, Long post_id, String guid, Long mark_as_ads) throws Exception {
        String body = "owner_id=" + owner_id
                + "&message=" + Uri.encode(text)
                + "&attachments=" + Uri.encode(attachments == null ? "" : String.join(",", attachments))
                + "&access_token=" + Uri.encode(access_token);

        HttpURLConnection connection = (HttpURLConnection) new URL(Auth.vkUrl() + "method/wall.post").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
        }

        JSONObject json = new JSONObject(answer.toString("UTF-8"));
        if (json.has("error")) {
            throw new Exception(json.getJSONObject("error").optString("error_msg"));
        }
        return json.getJSONObject("response").getLong("post_id");
    }
}
