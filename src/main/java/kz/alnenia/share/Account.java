/*
 * Saves and restores a VK access token and user id under fixed keys in a private preferences file.
 */
package kz.alnenia.share;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in VK account, kept in the preferences between launches.
 */
public class Account {
    private static final String PREFS_NAME = "AlneNia.Account";

    public String access_token;
    public long user_id;

    public void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("access_token", access_token);
        editor.putLong("user_id", user_id);
        // commit writes synchronously before it returns.
        editor.commit();
    }

    public void restore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // When nothing was saved, the token comes back null and the id 0.
        access_token = prefs.getString("access_token", null);
        user_id = prefs.getLong("user_id", 0);
    }
}
