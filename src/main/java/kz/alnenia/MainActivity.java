/*
 * The main screen. On first launch it asks the server for the device's country; on later launches
 * it posts to "info" and processes the reply on a background task. It then shows the main buttons,
 * or hides them behind a retry button or a server dialog. The handlers share settings, the single
 * progressDialog (shown when a request starts and dismissed on every ending path) and alert, the
 * last dialog shown, which is checked so dialogs do not stack. Both order buttons end in
 * initOrder; the Instagram path first needs a token, which InstagramLoginActivity returns through
 * onActivityResult.
 */
package kz.alnenia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorSet;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import kz.alnenia.api.ApiInfoResponse;
import kz.alnenia.api.ApiResponse;
import kz.alnenia.api.ApiRestClient;
import kz.alnenia.app.BaseSlidingActivity;
import kz.alnenia.fragments.RegionDialog;
import kz.alnenia.fragments.SuccessOrderDialog;
import kz.alnenia.models.Country;
import kz.alnenia.models.News;
import kz.alnenia.utils.Common;
import kz.alnenia.utils.Constants;
import kz.alnenia.utils.FileUtils;
import kz.alnenia.utils.OrderData;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.Settings;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainActivity extends BaseSlidingActivity {
    private static final String TAG = "AlneNia.MainActivity";
    /**
     * Kept as a field so the anonymous HTTP handlers and the AsyncTask can build Toasts and
     * OrderData without a qualified this.
     */
    private Context context = this;
    private Settings settings;
    /**
     * Created in onCreate by setInitialProgressDialogState before any request starts, because
     * every handler's onStart shows it and each ending path dismisses it.
     */
    private ProgressDialog progressDialog;
    RelativeLayout aboutAppWrapper;
    RelativeLayout mainButtonsWrapper;
    LinearLayout mainLayout;
    Button btnRetry;
    ImageView imgMenuIcon;
    RelativeLayout badge;
    /**
     * Rebuilt on each loadBackgroundImage call; both fade animations of one load are played
     * through it.
     */
    private AnimatorSet set;
    /**
     * Action for broadcasts that newNewsReceiver listens for while the activity is resumed; each
     * one refreshes the unread badge.
     */
    public final static String NEWS_ACTION = "AlneNia.UNREAD_NEWS_ACTION";
    // This is for the customized alert
    private AlertDialog alert;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views are looked up before anything else, because setUi, hideUi and showUi use these
        // fields later in this method and in onResume.
        mainButtonsWrapper = (RelativeLayout) findViewById(R.id.mainButtonsWrapper);
        btnRetry = (Button) findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setUi only rebinds buttons and markers; the wrappers become visible again only
                // when the new download is processed and showUi runs.
                setUi();
                downloadServerData();
            }
        });
        aboutAppWrapper = (RelativeLayout) findViewById(R.id.aboutAppWrapper);
        imgMenuIcon = (ImageView) findViewById(R.id.imgMenuIcon);
        imgMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sm.toggle(true);
            }
        });
        badge = (RelativeLayout) findViewById(R.id.badgeWrapper);

        Common.startUploadActivityIfUploading(this);

        if (settings == null) {
            settings = Settings.getInstance(this);
        }

        setInitialProgressDialogState();

        // On first launch, setUi and the download are deferred to the success handler of
        // getCurrentCountryId, which needs the country id first. Without a network nothing is
        // requested here, and onResume then hides the UI and shows the no-connection dialog.
        if (settings.isFirst()) {
            if (Common.hasNetwork()) {
                getCurrentCountryId();
            }
        } else {
            // The extra defaults to true, so a plain launch with no extras always re-downloads
            // server data.
            if(getIntent().getBooleanExtra("updateServerData", true)) {
                downloadServerData();
            }
            setUi();
        }

        // Set by the caller after a completed order: the order singleton is reset through
        // OrderUtils.setInstance before the success dialog is shown.
        if(getIntent().getBooleanExtra("orderSuccess", false)) {
            OrderUtils.setInstance();

            SuccessOrderDialog successOrderDialog = new SuccessOrderDialog();
            successOrderDialog.show(getSupportFragmentManager(), "AlneNia.SuccessOrderDialog");
        }
    }

    /**
     * Reads the unread count from News. Zero hides the badge; any other value is written as text,
     * for example 3 shows "3".
     */
    private void toggleBadge() {
        int count = News.getUnreadCount();
        if(count != 0) {
            ((TextView) badge.findViewById(R.id.txtCounter)).setText(String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the badge only reacts to news broadcasts
        // while the screen is in front.
        registerReceiver(newNewsReceiver, new IntentFilter(NEWS_ACTION));
        settings = Settings.getInstance(this);
        // Settings are fetched and restored on every resume, so values saved by other screens are
        // seen here.
        settings.restore();
        // Trying to set background loaded before.
        if (settings.loadImage != null) {
            try {
                Bitmap mBitmap = BitmapFactory.decodeFile(settings.loadImageCacheName);
                setBackgroundImage(mBitmap);
            } catch (Exception ex) {
                Log.e(TAG, "Cannot set background image", ex);
            }
        }

        // The network check takes priority: even an enabled app is hidden, with a retry button,
        // when offline.
        if (!Common.hasNetwork()) {
            hideUi();
            Common.showNoConnectionDialog(this);
        } else {
            if (settings.appEnabled) {
                showUi();
            } else {
                if (alert == null || !alert.isShowing()) {
                    showDisabledAppDialog();
                }
                hideUi();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Wrapped in try/catch because unregisterReceiver throws if the receiver is not
        // registered; the error is only logged.
        Settings.getInstance(this).setServiceStoped(false);
        try {
            unregisterReceiver(newNewsReceiver);
        } catch (Exception ex) {
            Log.e(TAG, "Unregister receiver error", ex);
        }
    }

  private void hideUi() {
        hideUi(true);
    }
    /**
     * The disabled-app path passes false, so no retry button appears. The sliding menu's swipe is
     * switched off here and back to fullscreen in showUi.
     */
    private void hideUi(boolean showRetry) {
        mainButtonsWrapper.setVisibility(View.INVISIBLE);
        aboutAppWrapper.setVisibility(View.INVISIBLE);
        if(showRetry) {
            btnRetry.setVisibility(View.VISIBLE);
        }
        imgMenuIcon.setVisibility(View.GONE);
        badge.setVisibility(View.GONE);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    private void showUi() {
        mainButtonsWrapper.setVisibility(View.VISIBLE);
        aboutAppWrapper.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.GONE);
        imgMenuIcon.setVisibility(View.VISIBLE);
        toggleBadge();
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    }

    /**
     * Only the Instagram login request is handled. On RESULT_OK the returned token is stored and
     * the flow continues into the Instagram order, the same as pressing the button with a token
     * already present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.REQUEST_INSTAGRAM_LOGIN : {
                switch (resultCode) {
                    case RESULT_OK:
                        settings.instagramAccessToken = data.getStringExtra("accessToken");
                        settings.setAccessToken();
                        initOrder(Constants.TYPE_INSTAGRAM);
                        break;
                    default:
                        Log.d(TAG, "Activity has no resolution for the result from Instagram login activity");
                        break;
                }
            }
        }
    }

    /**
     * GET "country" with device info. If the reply has no current country id, a RegionDialog asks
     * the user, and isFirst stays true so the next launch asks again. Otherwise the id becomes the
     * global current country and the language is set. The download then runs as in onCreate's
     * non-first branch.
     */
    private void getCurrentCountryId() {
        ApiRestClient.get("country", ApiRestClient.getDeviceInfo(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    // Store all countries
                    Country.store(ApiInfoResponse.getCountriesOnFirstCall(response));
                    if (ApiInfoResponse.getFirstCurrentCountryId(response) == null) {
                        RegionDialog region = new RegionDialog();
                        region.show(getSupportFragmentManager(), "");
                        Log.i(TAG, "Current country id is null.");
                    } else {
                        settings.setIsFirst(false);
                        Settings.current_country = ApiInfoResponse.getFirstCurrentCountryId(response);
                        Settings.setCurrentLang(Settings.current_country, MainActivity.this);
                        Log.i(TAG, "Current country id is " + ApiInfoResponse.getFirstCurrentCountryId(response));
                        if(getIntent().getBooleanExtra("updateServerData", true)) {
                            downloadServerData();
                        }
                        setUi();
                    }
                }
                // Dismissed on every success, including a null response body, where nothing else
                // happens.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "GET api/info Error", throwable);
                Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                // hideUi shows the retry button, whose click runs downloadServerData and setUi,
                // not this country request.
                hideUi();
                Log.e(TAG, "Error on get current country id.");
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * POST "info" for the current country. On success the dialog is left open: ProcessAndSaveData
     * changes its message and dismisses it once the data and background are settled.
     */
    private void downloadServerData() {
        ApiRestClient.post("info", Settings.current_country, ApiRestClient.getDeviceInfo(Settings.current_country), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                new ProcessAndSaveData().execute(ApiResponse.getData(result));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "GET api/info Error", throwable);
                Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                hideUi();
            }
        });
    }

    /**
     * Parses and stores the info reply off the UI thread and returns an OrderData status code that
     * onPostExecute acts on back on the UI thread.
     */
    private class ProcessAndSaveData extends AsyncTask<JSONObject, Integer, Integer> {

        /**
         * Kept so onPostExecute can read the background URL and disabled message from the same
         * reply.
         */
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.prg_start_saving));
        }

        @Override
        protected Integer doInBackground(JSONObject... args) {
            Integer result;
            data = args[0];

            // Written before the enabled check, so the update/OK choice in
            // setAlertDialogPositiveButton follows the latest reply in both branches.
            settings.update = ApiInfoResponse.updateApp(data);
            // In the enabled branch the app status and message are saved; news, countries and
            // language are stored; and OrderData.save decides the result. A disabled reply stores
            // none of these and returns APP_DISABLED.
            if (ApiInfoResponse.isAppEnabled(data)) {
                settings.appEnabled = true;
                settings.serverMessage = ApiInfoResponse.getDisabledMessage(data);
                settings.setAppStatus();
                OrderData orderData = new OrderData(data, context);
                News.store(ApiInfoResponse.getNews(data));
                Country.store(ApiInfoResponse.getCountries(data));
                Settings.setCurrentLang(ApiInfoResponse.getCurrentCountryId(data), MainActivity.this);
                result = orderData.save();
            } else {
                result = OrderData.APP_DISABLED;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Three outcomes. ALL_DATA_PRESENT shows the UI. APP_DISABLED saves the disabled
            // status, shows the dialog and hides the UI without retry. Any other code hides the UI
            // with retry, shows a toast and logs the code.
            if (!result.equals(OrderData.ALL_DATA_PRESENT)) {
                progressDialog.dismiss();
                if (result.equals(OrderData.APP_DISABLED)) {
                    settings.appEnabled = false;
                    settings.serverMessage = ApiInfoResponse.getDisabledMessage(data);
                    settings.setAppStatus();
                    if (alert == null || !alert.isShowing()) {
                        showDisabledAppDialog();
                    }
                    hideUi(false);
                } else {
                    hideUi();
                    Toast.makeText(context, getString(R.string.saving_error), Toast.LENGTH_SHORT).show();
                    Log.i(TAG, String.valueOf(result));
                }
            } else {
                // The app is enabled now, so a dialog left open, such as the disabled dialog from
                // onResume, is closed first.
                if (alert != null && alert.isShowing()) {
                    alert.dismiss();
                }
                showUi();

                // The stored background is reused only when the server URL matches it and the
                // cached file still decodes. Example: stored "a.jpg", server "a.jpg", cache file
                // deleted, so decode gives null and the image is loaded again. In every other case
                // loadBackgroundImage runs and dismisses the progress dialog itself.
                String loadImage = ApiInfoResponse.getLoadImage(data);
                if (loadImage != null) {
                    // Checking for previously loaded background image.
                    Bitmap mBitmap = BitmapFactory.decodeFile(settings.loadImageCacheName);
                    // Same background as before: reuse the cached one if it exists
                    if(settings.loadImage != null && settings.loadImage.equals(loadImage)) {
                        // Checking for previously loaded background
                        if (mBitmap == null){
                            settings.loadImage = loadImage;
                            loadBackgroundImage();
                        } else {
                            progressDialog.dismiss();
                        }
                    } else {
                        settings.loadImage = loadImage;
                        loadBackgroundImage();
                    }
                } else {
                    progressDialog.dismiss();
                }

                // serverMessage was set in doInBackground even for an enabled app, so any message
                // from the reply is shown here unless a dialog is already visible.
                if (alert == null || !alert.isShowing()) {
                    showServerMessage();
                }
            }
        }
    }

    private void setInitialProgressDialogState() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.prg_start_downloading));
        progressDialog.setCancelable(false);
    }

    /**
     * Binds the order buttons and marks booked orders. imgBookedOrder is shared by both types and
     * is shown if either is booked; nothing here hides it again. mainLayout is assigned only here,
     * and the background methods draw on it.
     */
    private void setUi() {
        Button btnInstagramPhotos = (Button) findViewById(R.id.btnInstagramPhotos);
        btnInstagramPhotos.setOnClickListener(btnInstagramClick);
        if(OrderUtils.isBookedOrder(Constants.TYPE_INSTAGRAM, Settings.current_country)) {
            findViewById(R.id.imgBookedOrder).setVisibility(View.VISIBLE);
            findViewById(R.id.imgInstagramArrow).setVisibility(View.VISIBLE);
            findViewById(R.id.imgInstagramStar).setVisibility(View.VISIBLE);
        }
        Button btnGalleryPhotos = (Button) findViewById(R.id.btnGalleryPhotos);
        btnGalleryPhotos.setOnClickListener(btnGalleryClick);
        if(OrderUtils.isBookedOrder(Constants.TYPE_GALLERY, Settings.current_country)) {
            findViewById(R.id.imgBookedOrder).setVisibility(View.VISIBLE);
            findViewById(R.id.imgGalleryArrow).setVisibility(View.VISIBLE);
            findViewById(R.id.imgGalleryStar).setVisibility(View.VISIBLE);
        }
        aboutAppWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAboutActivity();
            }
        });
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        toggleBadge();
    }

    /**
     * Without a stored Instagram token the login screen opens for a result; with one, the order
     * starts directly.
     */
    private View.OnClickListener btnInstagramClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(settings.instagramAccessToken == null) {
                startInstagramLoginActivity();
            } else {
                initOrder(Constants.TYPE_INSTAGRAM);
            }
        }
    };

    private View.OnClickListener btnGalleryClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            initOrder(Constants.TYPE_GALLERY);
        }
    };

    /**
     * If the order singleton for this type already exists the user goes to OrderActivity;
     * otherwise photo selection starts a new one.
     */
    private void initOrder(int type) {
        OrderUtils order = OrderUtils.getInstance(this, type);
        if(order.exists()) {
            startOrderActivity();
        } else {
            startPhotoSelectActivity();
        }
    }
    private void startPhotoSelectActivity() {
        Intent i = new Intent(this, PhotoSelectActivity.class);
        startActivity(i);
    }

    private void startOrderActivity() {
        Intent i = new Intent(this, OrderActivity.class);
        startActivity(i);
    }

    private void startInstagramLoginActivity() {
        Intent i = new Intent(this, InstagramLoginActivity.class);
        // The request code is the one matched in onActivityResult, which picks up the returned
        // token.
        startActivityForResult(i, Constants.REQUEST_INSTAGRAM_LOGIN);
    }

    private void startAboutActivity() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }

    /**
     * Shows nothing when the server sent no message, and replaces the alert reference with the new
     * dialog.
     */
    private void showServerMessage() {
        if (settings.serverMessage != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(settings.serverMessage);
            builder.setTitle(getString(R.string.app_attention_title));
            alert = setAlertDialogPositiveButton(builder).create();
            if (!alert.isShowing()) {
                alert.show();
            }
        }
    }

    /**
     * Falls back to the attention title as the message body when the server sent no text.
     */
    private void showDisabledAppDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = settings.serverMessage;
        if (message == null) {
            message = getString(R.string.app_attention_title);
        }
        builder.setMessage(message);
        builder.setTitle(getString(R.string.app_attention_title));
        alert = setAlertDialogPositiveButton(builder).create();
        if (!alert.isShowing()) {
            alert.show();
        }
    }

    /**
     * When the server flags an update, the single button opens the store listing; otherwise it
     * only dismisses the dialog.
     */
    private AlertDialog.Builder setAlertDialogPositiveButton(AlertDialog.Builder builder) {
        if (settings.update) {
            builder.setPositiveButton(getString(R.string.update),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openPlayMarket();
                        }
                    });
        } else {
            builder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        }
        return builder;
    }

    private void openPlayMarket() {
        final String appPackageName = "kz.alnenia";
        Intent i = new Intent(Intent.ACTION_VIEW);
        // A market: URI with ACTION_VIEW is handed to whatever app handles that scheme.
        i.setData(Uri.parse("market://details?id=" + appPackageName));
        startActivity(i);
    }

    /**
     * ImageLoader fetches the URL asynchronously. On success the dialog is dismissed, mainLayout
     * fades out, the new background is set and written to a file whose path is recorded,
     * mainLayout fades back in, and settings are saved.
     */
    private void loadBackgroundImage(){
        set = new AnimatorSet();
        ImageLoader.getInstance().loadImage(settings.loadImage, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                cancel();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressDialog.dismiss();
                set.play(ObjectAnimator.ofFloat(mainLayout, "alpha", 1, 0));
                set.setDuration(2000).start();

                setBackgroundImage(loadedImage);

                settings.loadImageCacheName = FileUtils.saveLoadImage(context, loadedImage);

                set.play(ObjectAnimator.ofFloat(mainLayout, "alpha", 0, 1));
                set.setDuration(2000).start();
                settings.save();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                 cancel();
            }

            // Clearing loadImage and saving means onResume skips the cached file, and the next
            // info reply cannot match the stored value, so the image is fetched again.
            private void cancel() {
                progressDialog.dismiss();
                settings.loadImage = null;
                settings.save();
            }
        });
    }

    /**
     * A null bitmap is ignored. API 16 and up uses setBackground; older versions use
     * setBackgroundDrawable. The version check is why the lint warning is suppressed.
     */
    @SuppressLint("NewApi")
    private void setBackgroundImage(Bitmap bitmap) {
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mainLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
            } else {
                mainLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            }
        }
    }

    /**
     * Active only between onResume and onPause; each matching broadcast recounts unread news.
     */
    private final BroadcastReceiver newNewsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            toggleBadge();
        }
    };
}
