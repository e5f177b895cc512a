/*
 * Builds the warning dialog shown before photos are sent without Wi-Fi, where the two buttons
 * differ only in whether OrderActivity.processOrder runs after the dialog is dismissed.
 */
package kz.alnenia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockDialogFragment;

import kz.alnenia.OrderActivity;
import kz.alnenia.R;

/**
 * Warns that the gallery photos will be uploaded without Wi-Fi. Continue goes on with
 * OrderActivity.processOrder; Cancel leaves the order as it is.
 */
public class NoWifiAlertDialog extends SherlockDialogFragment {
    private static final String TAG = "AlneNia.NoWifiAlertDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast means the dialog must be shown from an OrderActivity, and any other host throws
        // ClassCastException here. The variable is final so the positive listener can reach it.
        final OrderActivity activity = (OrderActivity) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.app_attention_title));
        builder.setMessage(getString(R.string.dlg_no_wifi_message));
        builder.setPositiveButton(getString(R.string.str_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "Uploading without Wi-Fi");
                dialog.dismiss();
                // The dialog is dismissed first, so the order goes ahead with the warning already
                // closed.
                activity.processOrder();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
