/*
 * Builds a two-button confirmation on the hosting activity in onCreateDialog.
 */
package kz.alnenia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockDialogFragment;

import kz.alnenia.R;
import kz.alnenia.utils.Common;
import kz.alnenia.utils.OrderUtils;

/**
 * Asks whether the current order should be dropped. Yes deletes the order with its photos and
 * products, resets the shared OrderUtils and goes back to the main screen; No only closes.
 */
public class CancelOrderDialog extends SherlockDialogFragment {
    private static final String TAG = "AlneNia.CancelOrderDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a final local for the listeners, since the fragment's getActivity can return
        // null once the fragment is detached.
        final Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.dlg_cancel_order_title));
        builder.setMessage(getString(R.string.dlg_cancel_order_message));
        builder.setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "Order cancelled");
                // cancel has to run before setInstance, while getInstance still returns the object
                // of the order being dropped.
                OrderUtils.getInstance(activity).cancel();
                OrderUtils.setInstance();
                dialog.dismiss();
                // The main screen is started before this activity finishes, so the task is not
                // left without an activity.
                Common.startMainActivity(activity);
                activity.finish();
            }
        });
        builder.setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
