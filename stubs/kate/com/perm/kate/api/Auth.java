/*
 * Stands in for the Kate VK API library (com.perm.kate.api), which no registry serves. Written
 * from the app's calls only. The VK address is the app's setting "vk_url" (res/values), which
 * points at the stand-in server.
 */
package com.perm.kate.api;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;

public class Auth {
    public static String redirect_url = vkUrl() + "blank.html";

    static String vkUrl() {
        Application app = ActivityThread.currentApplication();
        return app.getString(app.getResources().getIdentifier("vk_url", "string", app.getPackageName()));
    }

    public static String getSettings() {
        return "wall,offline";
    }

    public static String getUrl(String api_id, String settings) {
        return vkUrl() + "authorize?client_id=" + api_id + "&scope=" + settings
                + "&redirect_uri=" + Uri.encode(redirect_url) + "&display=touch&response_type=token";
    }

    /** @return the access token and the user id the redirect carries */
    public static String[] parseRedirectUrl(String url) throws Exception {
        Uri fragment = Uri.parse("?" + Uri.parse(url).getEncodedFragment());
        String token = fragment.getQueryParameter("access_token");
        String userId = fragment.getQueryParameter("user_id");
        if (token == null || userId == null) {
            throw new Exception("Failed to parse redirect url " + url);
        }
        return new String[]{token, userId};
    }
}
