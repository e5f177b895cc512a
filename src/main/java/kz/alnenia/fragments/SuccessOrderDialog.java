/*
 * Builds the order-accepted dialog, whose single button only closes it. Its text depends on the
 * country currently held in Settings.
 */
package kz.alnenia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import kz.alnenia.R;
import kz.alnenia.utils.Constants;
import kz.alnenia.utils.Settings;

/**
 * Tells that the order was accepted. The message is shown for country 1 only.
 */
public class SuccessOrderDialog extends SherlockDialogFragment {
    private static final String TAG = "AlneNia.SuccessOrderDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The acceptance text is used only when Settings.current_country equals Constants.LANG_KZ.
        // Every other country gets success_empty instead.
        int message = Settings.current_country == Constants.LANG_KZ ? R.string.success_order_message : R.string.success_empty;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_success_order_title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK only dismisses; nothing else follows the dialog.
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
