/*
 * Robolectric tests of the About screen against a catalogue loaded for country 1 or country 2 from
 * the test server. The first test checks the version label and the visible phone. It then checks
 * that Email Us opens a chooser wrapping a mailto SENDTO intent with the app's subject, and that
 * the other button opens an http page. The second test checks that country 2 hides the phone, its
 * label and the "or" line.
 */
package kz.alnenia;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The About screen shows the version and the office's phone, and lets the user write or visit. */
public class AboutTest extends AppTestBase {

    @Test
    public void versionPhoneMailAndWebPage() throws Exception {
        loadCatalogue(1);
        AboutActivity about = start(AboutActivity.class);

        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.lblVersionName)).getText().toString());
        TextView phone = (TextView) about.findViewById(R.id.txtAboutPhones);
        assertEquals("+7 727 000 00 00", phone.getText().toString());
        assertEquals(View.VISIBLE, phone.getVisibility());

        about.findViewById(R.id.btnEmailUs).performClick();
        // getNextStartedActivity returns started intents in order, so each click is checked
        // against its own intent.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("hello@alnenia.test", mail.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        about.findViewById(R.id.btnRocket).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http", web.getData().getScheme());
    }

    @Test
    public void theOfficePhoneIsHiddenInCountryTwo() throws Exception {
        loadCatalogue(2);
        AboutActivity about = start(AboutActivity.class);

        assertEquals(View.GONE, about.findViewById(R.id.txtAboutPhones).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.lblCallUs).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.lblOr).getVisibility());
    }
}
