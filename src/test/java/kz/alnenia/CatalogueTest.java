/*
 * Drives the home screen against the test server and checks what the catalogue load leaves behind:
 * stored sizes, cities, news and settings, and which controls are shown. home() clears the
 * first-launch flag so MainActivity loads the catalogue instead of asking for a country. It then
 * starts the screen and settles before returning, so every assertion sees the finished load. The
 * tests cover a normal load, a reload after switching to country 2, an application the server
 * marks disabled, and a failed load recovered by the retry button.
 */
package kz.alnenia;

import android.view.View;

import com.standin.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import kz.alnenia.models.City;
import kz.alnenia.models.News;
import kz.alnenia.models.PaymentType;
import kz.alnenia.models.Size;
import kz.alnenia.models.SizeType;
import kz.alnenia.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The home screen loads the catalogue of the current country and stores it. */
public class CatalogueTest extends AppTestBase {

    private MainActivity home() throws Exception {
        // With the flag still set, the country question would run instead of the catalogue load.
        Settings.getInstance(app).setIsFirst(false);
        MainActivity home = start(MainActivity.class);
        settle();
        return home;
    }

    @Test
    public void theCatalogueIsStoredAndTheButtonsShow() throws Exception {
        MainActivity home = home();

        assertEquals(View.VISIBLE, home.findViewById(R.id.mainButtonsWrapper).getVisibility());
        assertEquals(4, Size.getCountByType(1));
        assertEquals(3, City.getAll().size());
        assertEquals(2, News.getAll().size());
        assertEquals(500, Settings.getInstance(app).cdCost);
        assertNotNull(Settings.getInstance(app).loadImageCacheName);

        // A launch in the other country replaces the stored catalogue instead of adding to it
        int sizeTypes = SizeType.getAllBySource(1).size();
        Settings.getInstance(app).setCid(2, app);
        home();
        // An equal count after the second load shows the stored size types were replaced rather
        // than appended.
        assertEquals(sizeTypes, SizeType.getAllBySource(1).size());
        assertEquals(2, PaymentType.getAll().size());
    }

    @Test
    public void aDisabledAppShowsTheServerMessageWithoutButtons() throws Exception {
        // The country answer is edited in place, so the home() load below receives enabled false
        // and the message. The finally block restores both values, so the change does not carry
        // into other tests.
        JSONObject application = server.countryInfo(1).getJSONObject("application");
        application.put("enabled", false).put("message", "Closed for stocktaking");
        try {
            MainActivity home = home();

            assertEquals("Closed for stocktaking", shadowOf(AppHost.showingAlert()).getMessage());
            assertEquals(View.INVISIBLE, home.findViewById(R.id.mainButtonsWrapper).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.btnRetry).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.imgMenuIcon).getVisibility());
            assertEquals(2, home.getSlidingMenu().getTouchModeAbove());
        } finally {
            application.put("enabled", true).put("message", JSONObject.NULL);
        }
    }

    @Test
    public void retryLoadsTheCatalogueOnceTheServerAnswers() throws Exception {
        // Stopping the server makes the load fail. start() sits in finally, so a failing assertion
        // cannot leave the server stopped.
        server.stop();
        MainActivity home;
        try {
            home = home();
            assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, home.findViewById(R.id.btnRetry).getVisibility());
        } finally {
            server.start();
        }

        // The retry click comes only after the server is running again. settle() then lets the new
        // load finish, so the buttons show and retry hides.
        home.findViewById(R.id.btnRetry).performClick();
        settle();

        assertEquals(View.VISIBLE, home.findViewById(R.id.mainButtonsWrapper).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.btnRetry).getVisibility());
    }
}
