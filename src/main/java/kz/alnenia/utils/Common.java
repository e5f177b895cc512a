/*
 * Static helpers shared by screens: network checks, a no-connection alert, label and version
 * lookups, the screen size bucket, and intents that open the home or upload screen.
 * startUploadActivityIfUploading reads the uploading order id from Settings and reopens the upload
 * screen when that id is nonzero. hasNetwork and getScreenSizeName use the application context
 * from MyApplication, so they take no Context argument.
 */
package kz.alnenia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import kz.alnenia.MainActivity;
import kz.alnenia.R;
import kz.alnenia.UploadActivity;
import kz.alnenia.app.MyApplication;

public class Common {
    private static final String TAG = "AlneNia.Common";

    public static void startUploadActivityIfUploading(Activity activity) {
        int orderId = Settings.getUploadingOrderId(activity);
        // Zero means no upload is in progress.
        if (orderId != 0) {
            startUploadActivity(activity, orderId);
        }
    }

    public static boolean hasNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager) MyApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so both a null result and a
        // disconnected network give false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks only the Wi-Fi network, so a connected mobile network still gives false.
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showNoConnectionDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.error));
        builder.setMessage(context.getString(R.string.no_connection));
        builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    // 0 - Instagram, 1 - phone gallery
    public static String typeToString(Context context, int type) {
        switch (type) {
            case Constants.TYPE_INSTAGRAM: return context.getString(R.string.instagram);
            case Constants.TYPE_GALLERY: return context.getString(R.string.gallery);
            // Any other type gives an empty string rather than a label.
            default: return "";
        }
    }

    public static void startMainActivity(Context context) {
        startMainActivity(context, false);
    }

    /**
     * After a placed order the home screen shows the success dialog and keeps the data it has.
     */
    public static void startMainActivity(Context context, boolean orderSuccess) {
        Intent i = new Intent(context, MainActivity.class);
        // CLEAR_TOP finishes the activities above an existing MainActivity instead of stacking a
        // new one, and NEW_TASK lets a non-Activity context start it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("orderSuccess", orderSuccess);
        // The two extras are always opposite: orderSuccess true gives updateServerData false, so a
        // plain home visit refreshes server data and a post-order visit does not.
        i.putExtra("updateServerData", !orderSuccess);
        context.startActivity(i);
    }

    public static void startUploadActivity(Context context, int orderId) {
        Intent i = new Intent(context, UploadActivity.class);
        i.putExtra("orderId", orderId);
        context.startActivity(i);
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Could not get version name", ex);
        }
        // Reached only when the package lookup throws, in which case callers get an empty string.
        return "";
    }

    public static String getScreenSizeName() {
        int size = MyApplication.getAppContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL: return "small";
            case Configuration.SCREENLAYOUT_SIZE_LARGE: return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: return "xlarge";
            default: return "normal";
        }
    }
}
