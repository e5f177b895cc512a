/*
 * Drives MainActivity after a catalogue load and checks where its buttons lead, the stars marking
 * a booked order, the unread-news badge and the sliding menu toggle. home() clears the
 * first-launch flag, starts the screen and settles it. next() reads the class of the last activity
 * the screen started. Creating a gallery order and resetting OrderUtils before a second home()
 * makes the screen find the booked order. The gallery button then opens OrderActivity instead of
 * photo selection.
 */
package kz.alnenia;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import kz.alnenia.models.News;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's buttons, booked-order marks, news badge, side menu and About. */
public class HomeScreenTest extends AppTestBase {

    private MainActivity home() throws Exception {
        Settings.getInstance(app).setIsFirst(false);
        MainActivity home = start(MainActivity.class);
        settle();
        return home;
    }

    private static String next(MainActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void buttonsStartAnOrderOrResumeTheBookedOne() throws Exception {
        MainActivity home = home();
        assertEquals(View.GONE, home.findViewById(R.id.imgGalleryStar).getVisibility());

        home.findViewById(R.id.btnInstagramPhotos).performClick();
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(InstagramLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Instagram sign-in is started for a result with request code 1; the home screen reads the
        // token from that result.
        assertEquals(1, login.requestCode);

        home.findViewById(R.id.btnGalleryPhotos).performClick();
        assertEquals(PhotoSelectActivity.class.getName(), next(home));

        home.findViewById(R.id.aboutAppWrapper).performClick();
        assertEquals(AboutActivity.class.getName(), next(home));

        galleryOrder(2);
        OrderUtils.setInstance();
        home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.imgGalleryStar).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.imgInstagramStar).getVisibility());
        home.findViewById(R.id.btnGalleryPhotos).performClick();
        assertEquals(OrderActivity.class.getName(), next(home));
    }

    @Test
    public void theBadgeCountsUnreadNewsAndTheMenuIconTogglesTheMenu() throws Exception {
        MainActivity home = home();
        assertEquals("2", ((TextView) home.findViewById(R.id.txtCounter)).getText());

        home.findViewById(R.id.imgMenuIcon).performClick();
        assertTrue(home.getSlidingMenu().isMenuShowing());
        home.findViewById(R.id.imgMenuIcon).performClick();
        assertFalse(home.getSlidingMenu().isMenuShowing());

        News news = News.getAll().get(0);
        news.isRead = true;
        news.save();
        // The broadcast makes the screen recount unread news. The count drops from 2 to 1 because
        // one of the two posts is now read, and the update is awaited rather than expected at
        // once.
        home.sendBroadcast(new Intent(MainActivity.NEWS_ACTION));
        idleUntil("the badge", () -> "1".contentEquals(((TextView) home.findViewById(R.id.txtCounter)).getText()));
    }
}
