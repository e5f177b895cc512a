package kz.alnenia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.List;

import kz.alnenia.R;
import kz.alnenia.models.Country;
import kz.alnenia.utils.Common;
import kz.alnenia.utils.Settings;

/**
 * Lets the user pick the country when the server could not tell it. The pick sets the country
 * (and with it the language) and reloads the main screen. It can only be closed by a pick.
 */
public class RegionDialog extends SherlockDialogFragment {
    private static final String TAG = "AlneNia.RegionDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final List<Country> countries = Country.getAll();

        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).name;
        }

        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.dlg_region_title));
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Country country = countries.get(which);
                Log.i(TAG, "Country picked: " + country.nid);

                Settings.getInstance(activity).setCid(country.nid, activity);
                Settings.getInstance(activity).setIsFirst(false);
                dialog.dismiss();
                Common.startMainActivity(activity);
                activity.finish();
            }
        });

        return builder.create();
    }
}
