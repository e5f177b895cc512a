/*
 * Builds a two-button alert that states the share discount from Settings. The Share button
 * dismisses it and asks the hosting OrderActivity to show its share panel; Close only dismisses
 * it.
 */
package kz.alnenia.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import kz.alnenia.OrderActivity;
import kz.alnenia.R;
import kz.alnenia.utils.Settings;

/**
 * Explains the discount for sharing a post; Share opens the panel of social networks in
 * OrderActivity.
 */
public class InfoSharingDialog extends SherlockDialogFragment {
    private static final String TAG = "AlneNia.InfoSharingDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast assumes the fragment is attached to an OrderActivity, and any other host throws
        // ClassCastException here. It is final so that the Share listener can call it.
        final OrderActivity activity = (OrderActivity) getActivity();
        Settings settings = Settings.getInstance(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.share_disc));
        // share_discount fills the format argument of the message string.
        builder.setMessage(getString(R.string.dlg_share_info_message, settings.share_discount));
        builder.setPositiveButton(getString(R.string.dlg_share_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.showSharePanel();
            }
        });
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
