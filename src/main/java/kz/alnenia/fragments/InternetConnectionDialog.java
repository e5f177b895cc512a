/*
 * Shows a one-button error notice: the title is the general error string, the message says the
 * upload stopped, and OK only closes it. It keeps no state and reports nothing back, so the caller
 * decides what happens once it closes.
 */
package kz.alnenia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import kz.alnenia.R;

/**
 * Tells that the upload of the photos stopped because the Internet connection was lost.
 */
public class InternetConnectionDialog extends SherlockDialogFragment {
    private static final String TAG = "AlneNia.InternetConnectionDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(getString(R.string.dlg_upload_stopped_message));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
