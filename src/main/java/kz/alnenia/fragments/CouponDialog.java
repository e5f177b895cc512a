/*
 * onCreateDialog builds the view and buttons, and onStart replaces what Apply does on a click.
 * applyCoupon either answers at once for an empty code, or sends the code and
 * Settings.current_country to the coupon endpoint. Responses are checked with isAdded, since the
 * dialog may be gone when the request returns. Only a returned coupon object marks Settings as
 * having a coupon for the country and closes the dialog. The host must be an OrderActivity,
 * because applyCoupon casts to it.
 */
package kz.alnenia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import kz.alnenia.OrderActivity;
import kz.alnenia.R;
import kz.alnenia.api.ApiResponse;
import kz.alnenia.api.ApiRestClient;
import kz.alnenia.utils.Settings;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Asks for a coupon code and checks it on the server. A known code hands its discount to
 * OrderActivity.onCouponEntered and closes; an empty code removes the coupon. An unknown code or
 * a failed request is shown in the dialog, which stays open for another try.
 */
public class CouponDialog extends SherlockDialogFragment {
    private static final String TAG = "AlneNia.CouponDialog";

    /**
     * Set in onCreateDialog; valid only while that dialog's view exists.
     */
    private EditText editCoupon;
    private TextView txtError;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon, null);
        editCoupon = (EditText) view.findViewById(R.id.editCoupon);
        txtError = (TextView) view.findViewById(R.id.txtCouponError);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dlg_coupon_title));
        builder.setView(view);
        // The click listener is set in onStart, so that Apply does not close the dialog by itself.
        builder.setPositiveButton(getString(R.string.dlg_coupon_apply), null);
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getButton works only once the dialog has been shown, which DialogFragment's onStart has
        // done by the time super returns.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // A View listener on the button replaces the default handler that would dismiss, so a
            // failed check leaves the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyCoupon();
                }
            });
        }
    }

    private void applyCoupon() {
        // Final because the response arrives later; it stays the activity that started the
        // request.
        final OrderActivity activity = (OrderActivity) getActivity();
        // Trimmed, so input made only of spaces counts as empty and removes the coupon.
        final String code = editCoupon.getText().toString().trim();

        // An empty code removes the coupon
        if (code.length() == 0) {
            // A discount of 0 and isFull false are the values handed over for no coupon.
            activity.onCouponEntered(code, 0, false);
            dismiss();
            return;
        }

        RequestParams params = new RequestParams();
        params.put("code", code);
        params.put("country_id", Settings.current_country);

        ApiRestClient.get("coupon", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A late response after the dialog has closed is dropped: onCouponEntered is not
                // called and the coupon is not stored.
                if (!isAdded()) return;

                JSONObject data = ApiResponse.getData(response);
                // A missing data object and a missing coupon object both count as an unknown code.
                JSONObject coupon = data != null ? data.optJSONObject("coupon") : null;
                if (coupon == null) {
                    showError(R.string.dlg_coupon_unknown);
                    return;
                }

                // Missing fields default to a discount of 0 and not full.
                float discount = (float) coupon.optDouble("discount", 0);
                boolean isFull = coupon.optBoolean("is_full", false);
                Log.i(TAG, "Coupon " + code + " accepted, discount " + discount);

                Settings.getInstance(activity).setCoupon(true, Settings.current_country);
                activity.onCouponEntered(code, discount, isFull);
                // Allows state loss because the response may come after the host has saved its
                // state, when a plain dismiss would throw.
                dismissAllowingStateLoss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                Log.e(TAG, "Coupon check failed, status " + statusCode, error);
                showError(statusCode == 404 ? R.string.dlg_coupon_unknown : R.string.connection_error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                Log.e(TAG, "Coupon check failed, status " + statusCode, error);
                showError(statusCode == 404 ? R.string.dlg_coupon_unknown : R.string.connection_error);
            }
        });
    }

    private void showError(int message) {
        // Guards getString, which needs an attached fragment; the failure callbacks call this
        // without their own check.
        if (!isAdded()) return;

        txtError.setText(getString(message));
        txtError.setVisibility(View.VISIBLE);
    }
}
