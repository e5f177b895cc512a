/*
 * Shows upload progress for one order while UploadService does the work. onCreate registers
 * receivers for progress, connectivity and errors, then loads the order named by the "orderId"
 * extra and starts the service unless the order is already uploading; onDestroy unregisters the
 * receivers. A finished report leads to showSuccess. A progress of -1, an error flag or the loss
 * of both wifi and mobile stops the service, marks the upload in Settings and closes the screen.
 * Back sends the user to the home screen instead of leaving.
 */
package kz.alnenia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import kz.alnenia.app.BaseActivity;
import kz.alnenia.models.Order;
import kz.alnenia.services.UploadService;
import kz.alnenia.utils.Constants;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.Settings;

public class UploadActivity extends BaseActivity {
    private static final String TAG = "AlneNia.UploadActivity";

    private Order order;
    /**
     * Latest percentage from UploadService; the value -1 makes UploadReceiver stop everything
     * instead of updating the UI.
     */
    private int progress;
    private boolean finished = false;

    private AnimationDrawable anim;
    private Intent serviceIntent;

    TextView txtProgress;

    //получаем значение прогресса из UploadService
    private BroadcastReceiver UploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finished = intent.getBooleanExtra("finished", false);
            progress = intent.getIntExtra("progress", 0);
            // A progress of -1 closes the screen without any success dialog. Any other value goes
            // to updateUi, which also checks finished.
            if (progress == -1) {
                stopService(serviceIntent);
                anim.stop();
                Settings.setUploaded(context);
                finish();
            } else {
                updateUi();
            }
        }
    };

    private BroadcastReceiver ErrorUploadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without the "error" extra default to false and are ignored. The error
            // flag is stored in Settings before the service stops.
            Boolean stop = intent.getBooleanExtra("error", false);
            if (stop) {
                Settings.getInstance(UploadActivity.this).setIsUploadingError(true);
                Log.v("UploadDebug", "Trying to stop service");
                stopService(serviceIntent);
                anim.stop();
                Settings.setUploaded(context);
                finish();
            }
        }
    };

    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Both default to false, so a missing NetworkInfo for a type counts as disconnected.
            boolean isWifiConnected = false;
            boolean isMobileConnected = false;

            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo;
            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                isWifiConnected = networkInfo.isConnected();
            }

            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                isMobileConnected = networkInfo.isConnected();
            }

            // Only the loss of both networks ends the upload; switching from wifi to mobile keeps
            // it running. The stopped flag is stored in Settings before the service stops.
            if (!isWifiConnected && !isMobileConnected) {
                Settings.getInstance(UploadActivity.this).setServiceStoped(true);
                if (serviceIntent != null) stopService(serviceIntent);
                anim.stop();
                Settings.setUploaded(context);
                finish();
                Log.d("network status", "wifi == " + isWifiConnected + " and mobile == " + isMobileConnected);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        //регистрируем приёмники прогресса закачки, состояния сети и ошибок
        registerReceiver(UploadReceiver, new IntentFilter(UploadService.UPLOAD_ACTION));
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(ErrorUploadingReceiver, new IntentFilter(UploadService.ERROR_ACTION));

        // setUi must run before the order lookup, because the null-order branch calls anim.stop.
        setUi();
        // Looks up order id 0 when no extra is given. A null result means there is nothing to
        // upload, so the success flow runs at once.
        order = Order.getToUpload(getIntent().getIntExtra("orderId", 0));
        if (order == null) {
            anim.stop();
            showSuccess();
        } else {
            // When order.uploading is already set, no second service is started; the screen marks
            // the upload and closes.
            if (!order.uploading) {
                //запускаем закачку
                serviceIntent = new Intent(this, UploadService.class);
                // The service gets both order.nid as orderServerId and the local id.
                serviceIntent.putExtra("orderServerId", order.nid);
                serviceIntent.putExtra("orderId", order.getId());
                startService(serviceIntent);
            } else {
                Settings.setUploaded(context);
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver registered in onCreate must be removed here, or the activity leaks it.
        unregisterReceiver(UploadReceiver);
        unregisterReceiver(mConnReceiver);
        unregisterReceiver(ErrorUploadingReceiver);
        Log.i("destroy", "upload destroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Does not finish or go back in the task. Opening the home screen leaves this activity and
        // its receivers alive, so progress keeps arriving.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onResume() {
        // Sets the uploading flag on every resume and restarts the animation. updateUi clears the
        // flag when the upload finishes, and showSuccessDialog checks it.
        Settings.getInstance(this).setIsUploading(true);
        anim.start();
        super.onResume();
    }

    private void setUi() {

        ImageView imageView = (ImageView) findViewById(R.id.loading);
        imageView.setBackgroundResource(R.drawable.loading);
        // The background is cast to AnimationDrawable, so R.drawable.loading has to be an
        // animation drawable.
        anim = (AnimationDrawable)imageView.getBackground();
        if(anim!=null) {
            anim.start();
        }
        txtProgress = (TextView) findViewById(R.id.txtProgress);
    }

    private void updateUi() {
        // The uploading flag is cleared before showSuccess because showSuccessDialog only shows
        // the dialog while that flag is false.
        if (finished) {
            anim.stop();
            Settings.getInstance(this).setIsUploading(false);
            stopService(serviceIntent);
            showSuccess();
        } else {
            // Formats the percentage through R.string.percent; 42 fills the string's placeholder
            // with 42.
            txtProgress.setText(getString(R.string.percent, progress, null));
        }
    }

    private void startMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity forward and clear the screens above it; this
        // activity also finishes itself.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        OrderUtils.setInstance();
        startActivity(i);
        finish();
    }

    private void startEpayActivity(int orderId, String url) {
        Intent i = new Intent(this, EpayActivity.class);
        i.putExtra("orderId", orderId);
        i.putExtra("url", url);
        startActivity(i);
    }

    private void showSuccess() {
        // при оплате через epay переходим к оплате вместо диалога успеха
        int payment_status = Settings.getPaymentStatus(context);
        // When the stored payment status is unpaid and the order is not paid in cash, the user
        // goes to EpayActivity with the stored order id and URL instead of seeing the dialog. A
        // null order always takes the dialog path.
        if (payment_status == Constants.PAYMENT_UNPAID_STATUS && order != null && order.payment != Constants.TYPE_CASH) {
            int orderId = Settings.getUploadingOrderId(context);
            String url = Settings.getPaymentUrl(context);
            startEpayActivity(orderId, url);
            finish();
            return;
        }
        showSuccessDialog();
    }

    private void showSuccessDialog() {
        // LANG_KZ picks success_order_message; any other country picks success_empty.
        int message = Settings.current_country == Constants.LANG_KZ ? R.string.success_order_message : R.string.success_empty;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_success_order_title);
        builder.setMessage(message);
        builder.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Settings.setUploaded(context);
                        startMainActivity();
                    }
                });
        // The dialog is built in every case but shown only while the uploading flag is false. Its
        // OK button marks the upload and returns to MainActivity.
        boolean isUploading = Settings.getInstance(this).isUploading();
        if (!isUploading) {
            builder.create().show();
        }
    }
}
