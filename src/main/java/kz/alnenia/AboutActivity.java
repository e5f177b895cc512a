/*
 * Shows the About screen: the app version, the office phone from Settings, and two buttons, one
 * composing an email to the office address and one opening a web page in the browser. All views
 * and listeners are set up once in onCreate.
 */
package kz.alnenia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kz.alnenia.app.BaseActivity;
import kz.alnenia.utils.Common;
import kz.alnenia.utils.Constants;
import kz.alnenia.utils.Settings;

public class AboutActivity extends BaseActivity {

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);

    ab.setTitle(getString(R.string.ac_about));

    final Settings settings = Settings.getInstance(this);

    ((TextView)findViewById(R.id.lblVersionName)).setText(getString(R.string.version_name, Common.getAppVersionName(this)));
    ((TextView)findViewById(R.id.txtAboutPhones)).setText(settings.officePhone);
    // In country LANG_RU, the phone number and both labels around it are set to
    // GONE, so they take no space in the layout.
    if ( Settings.current_country == Constants.LANG_RU ) {
        findViewById(R.id.txtAboutPhones).setVisibility(View.GONE);
        findViewById(R.id.lblCallUs).setVisibility(View.GONE);
        findViewById(R.id.lblOr).setVisibility(View.GONE);
    }

    findViewById(R.id.btnEmailUs).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A SENDTO intent with a mailto URI naming the office address goes to mail apps,
            // wrapped in a chooser, with the subject prefilled from resources.
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",settings.officeEmail, null));
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));

            startActivity(Intent.createChooser(i, getString(R.string.email_chooser)));
        }
    });

    findViewById(R.id.btnRocket).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example"));
            startActivity(i);
        }
    });
}

}
