/*
 * Sets up the process-wide services once at start: the static context, the ActiveAndroid database,
 * the image loader, the app directories, then Flurry and Parse. It then restores the saved
 * settings. It also builds the DisplayImageOptions that the pagers and lists use: options chosen
 * per type for order photos, and simple cached options for remote images.
 */
package kz.alnenia.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.activeandroid.ActiveAndroid;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.Parse;

import kz.alnenia.utils.Constants;
import kz.alnenia.utils.FileUtils;
import kz.alnenia.utils.Settings;

public class MyApplication extends Application {
    private static final String TAG = "AlneNia.MyApplication";

    /**
     * Static so that code without a Context, such as ApiRestClient, can reach one. It is null
     * until onCreate runs.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: FileUtils reads it when the class loads
        context = getApplicationContext();

        ActiveAndroid.initialize(this);
        // Must come before any displayImage call in the adapters, because the loader has to be
        // initialised before use.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        FileUtils.createDirectories();

        new FlurryAgent.Builder().withLogEnabled(false).build(this, Constants.FLURRY_KEY);
        Parse.initialize(this, Constants.PARSE_APPLICATION_ID, Constants.PARSE_CLIENT_KEY);

        // The current country is read before any screen asks the server for its data
        Settings.getInstance(this).restore();
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Defaults to memory caching; PhotoPagerAdapter passes false instead.
     */
    public static DisplayImageOptions getDisplayImageOptions(int type) {
        return getDisplayImageOptions(type, true);
    }

    /**
     * Instagram photos are kept on disc, gallery photos are local files read with their EXIF
     * orientation.
     */
    public static DisplayImageOptions getDisplayImageOptions(int type, boolean cacheInMemory) {
        // RGB_565 uses half the memory per pixel of ARGB_8888, but it has no alpha channel.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(cacheInMemory)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565);

        if (type == Constants.TYPE_INSTAGRAM) {
            builder.cacheOnDisc(true);
        } else {
            builder.considerExifParams(true);
        }

        return builder.build();
    }

    public static DisplayImageOptions getSimpleDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }
}
