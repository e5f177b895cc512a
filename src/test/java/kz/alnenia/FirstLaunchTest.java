/*
 * Covers MainActivity while the first-launch flag is still set. When the server answers, it
 * fetches the countries and shows a list dialog to pick one. Picking clears the flag, stores the
 * country id, switches the default locale and starts MainActivity again. Without a server, the
 * screen shows the connection error toast and a retry button and keeps the flag set. A later retry
 * loads home, after which the gallery button opens photo selection.
 */
package kz.alnenia;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.standin.host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import kz.alnenia.models.Country;
import kz.alnenia.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first launch asks the server for the countries and, with none current, lets the user pick one. */
public class FirstLaunchTest extends AppTestBase {

    @Test
    public void aPickedCountrySetsTheLanguageAndReloadsHome() {
        start(MainActivity.class);
        // The dialog appears only after the countries arrive, so the test waits for it rather than
        // asserting at once.
        idleUntil("the country question", () -> AppHost.showingAlert() != null);

        AlertDialog question = AppHost.showingAlert();
        assertEquals(2, Country.getAll().size());
        assertEquals("Russia", question.getListView().getAdapter().getItem(1));
        assertTrue(Settings.getInstance(app).isFirst());

        // Item 1 is the second of the two countries; picking it is expected to store country id 2
        // and the ru language.
        shadowOf(question).clickOnItem(1);

        assertFalse(Settings.getInstance(app).isFirst());

        assertEquals(2, Settings.getInstance(app).getCid());
        assertEquals("ru", Locale.getDefault().getLanguage());
        // The reload intent is read from the application's shadow, where this started activity is
        // recorded.
        Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
    }

    @Test
    public void withoutTheServerTheFirstLaunchShowsTheConnectionErrorAndRetryLoadsHome() throws Exception {
        server.stop();
        MainActivity home;
        try {
            home = start(MainActivity.class);
            settle();

            assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, home.findViewById(R.id.btnRetry).getVisibility());
            assertEquals(View.INVISIBLE, home.findViewById(R.id.mainButtonsWrapper).getVisibility());
            // After the failed load the flag is still set, so the country step has not been
            // consumed.
            assertTrue(Settings.getInstance(app).isFirst());
        } finally {
            server.start();
        }

        home.findViewById(R.id.btnRetry).performClick();
        settle();
        assertNotNull(Settings.getInstance(app).loadImageCacheName);
        assertEquals(View.VISIBLE, home.findViewById(R.id.mainButtonsWrapper).getVisibility());
        home.findViewById(R.id.btnGalleryPhotos).performClick();
        Intent photos = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PhotoSelectActivity.class.getName(), photos.getComponent().getClassName());
    }
}
