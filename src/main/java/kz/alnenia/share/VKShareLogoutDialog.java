/*
 * Builds the alert shown once VKLoginActivity has a token, with share, logout and close buttons.
 * Each button calls back into the hosting activity and then dismisses the alert. The cast means it
 * can only be shown from VKLoginActivity.
 */
package kz.alnenia.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockDialogFragment;

import kz.alnenia.R;

public class VKShareLogoutDialog extends SherlockDialogFragment {
    private static final String TAG = "AlneNia.VKDialog";
    VKLoginActivity activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host is any other activity; the buttons below
        // depend on its methods.
        activity = (VKLoginActivity) getActivity();
        // Hides the loading spinner, which the WebView client may have left visible when the
        // dialog replaced the page.
        activity.progress.setVisibility(View.GONE);
        RelativeLayout view = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.dialog_share_logout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setTitle(getString(R.string.already_in) + " VK.");

        final AlertDialog alert = builder.create();

        View btnShare = view.findViewById(R.id.dialog_share_btn);
        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the asynchronous post; the activity finishes itself when it completes, so
                // dismissing here does not wait for it.
                activity.postToWall();
                Log.i(TAG, "Click Posting...");
                alert.dismiss();
            }
        });

        View btnLogout = view.findViewById(R.id.dialog_logout_btn);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.logOut();
                Log.i(TAG, "Click Logout...");
                alert.dismiss();
            }
        });

        View btnClose = view.findViewById(R.id.dialog_close_btn);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "Click Close...");
                // Closes the host without setting a result, so the caller receives the default
                // RESULT_CANCELED.
                activity.finish();
                alert.dismiss();
            }
        });
        return alert;
    }
}
