/*
 * Drives the photo picker screen under Robolectric for the Instagram source (order type 0) and the
 * device gallery (type 1). The helpers read the grid adapter's count, select the last cell so the
 * screen may ask for the next page, tap cells, and read the selected marks, the title and the
 * price bar. idleUntil waits while pages arrive. The tests cover paging, the count and price of
 * the selection and how it reaches the order, and how cancel, logout and the home button clear or
 * drop it.
 */
package kz.alnenia;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.standin.host.AppHost;

import org.junit.Test;

import kz.alnenia.models.Image;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos are picked, page by page, from Instagram or the gallery. */
public class PhotoSelectTest extends AppTestBase {

    /** Opens the screen for an order type as the home screen does, and waits for the first page. */
    private PhotoSelectActivity open(int type) throws Exception {
        loadCatalogue(1);
        if (type == 0) {
            // Type 0 needs an Instagram token issued by the server, saved in settings before the
            // screen starts.
            Settings.getInstance(app).instagramAccessToken = server.newToken("instagram");
            Settings.getInstance(app).setAccessToken();
        }
        // Creates the order for this type, which the screen then reads.
        OrderUtils.getInstance(app, type);
        PhotoSelectActivity screen = start(PhotoSelectActivity.class);
        idleUntil("the first page", () -> shown(screen) > 0);
        return screen;
    }

    private static GridView grid(PhotoSelectActivity screen) {
        return (GridView) screen.findViewById(R.id.gridGallery);
    }

    private static int shown(PhotoSelectActivity screen) {
        // Without an adapter yet, nothing counts as shown.
        return grid(screen).getAdapter() == null ? 0 : grid(screen).getAdapter().getCount();
    }

    /** The user scrolls to the last cell; the screen may ask for the next page. */
    private static void scrollToEnd(PhotoSelectActivity screen, int expected) {
        // Selecting the last cell is how the grid sees a scroll to the end; the wait holds until
        // the count reaches the expected total.
        grid(screen).setSelection(shown(screen) - 1);
        idleUntil(expected + " photos", () -> shown(screen) == expected);
    }

    private static void tap(PhotoSelectActivity screen, int position) {
        shadowOf(grid(screen)).performItemClick(position);
    }

    /** Whether a cell shows the selected mark, once the grid has been drawn again. */
    private static int mark(PhotoSelectActivity screen, int position) {
        // Idle first so the grid has redrawn after a tap.
        shadowOf(Looper.getMainLooper()).idle();
        return grid(screen).getChildAt(position).findViewById(R.id.selectedWrapper).getVisibility();
    }

    private static String title(PhotoSelectActivity screen) {
        return screen.getSupportActionBar().getTitle().toString();
    }

    private static int priceBar(PhotoSelectActivity screen) {
        return screen.findViewById(R.id.preliminaryPriceWrapper).getVisibility();
    }

    @Test
    public void instagramPhotosPageInAndTheSelectionGoesToTheOrder() throws Exception {
        PhotoSelectActivity screen = open(0);
        // Pages of 18 arrive: 18, then 36, then the last 4 for 40; selecting cell 39 again loads
        // nothing more.
        assertEquals(18, shown(screen));
        scrollToEnd(screen, 36);
        scrollToEnd(screen, 40);
        grid(screen).setSelection(39);
        settle();
        assertEquals(40, shown(screen));

        tap(screen, 0);
        tap(screen, 39);

        assertEquals(app.getString(R.string.selected, 2), title(screen));
        assertEquals(View.VISIBLE, priceBar(screen));
        // The preliminary price for two Instagram picks in country 1.
        assertEquals("70 ₸", ((TextView) screen.findViewById(R.id.txtPreliminaryPrice)).getText().toString());
        Image last = OrderUtils.getInstance(app).selectedImages.get(1);
        // The second pick is the last cell's media, and its image URL points at the server.
        assertEquals(((Image) grid(screen).getAdapter().getItem(39)).mediaId, last.mediaId);
        assertTrue(last.getImage().startsWith(server.baseUrl()));

        screen.findViewById(R.id.btnContinue).performClick();
        assertEquals(OrderActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExpiredInstagramTokenEndsTheLoading() throws Exception {
        loadCatalogue(1);
        // With a token the server does not accept, loading stops, the spinner hides and the
        // no-photos text shows.
        Settings.getInstance(app).instagramAccessToken = "expired";
        Settings.getInstance(app).setAccessToken();
        OrderUtils.getInstance(app, 0);
        PhotoSelectActivity screen = start(PhotoSelectActivity.class);

        idleUntil("the loading to end", () -> screen.findViewById(R.id.prgPhotosLoading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtNoPhotos).getVisibility());
    }

    @Test
    public void cancelClearsTheSelectionAndLogoutForgetsTheToken() throws Exception {
        PhotoSelectActivity screen = open(0);
        tap(screen, 3);
        tap(screen, 4);
        assertEquals(View.VISIBLE, mark(screen, 3));

        // Cancel resets the title and price bar, empties the order's selection and clears the
        // marks.
        shadowOf(screen).clickMenuItem(R.id.cancel);

        assertEquals(app.getString(R.string.ac_photo_select), title(screen));
        assertEquals(View.GONE, priceBar(screen));
        assertTrue(OrderUtils.getInstance(app).selectedImages.isEmpty());
        assertEquals(View.GONE, mark(screen, 3));

        // Logout removes the stored access token and finishes the screen.
        shadowOf(screen).clickMenuItem(R.id.logout);

        assertNull(Settings.getAccessToken(app));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void galleryPhotosListNewestFirstAndUnselectingTheLastHidesThePrice() throws Exception {
        PhotoSelectActivity screen = open(1);
        assertEquals(18, shown(screen));
        // The gallery lists 24 photos newest first, IMG_1024 on top and IMG_1001 last; the second
        // page adds 6.
        assertTrue(((Image) grid(screen).getAdapter().getItem(0)).standard.endsWith("/DCIM/Camera/IMG_1024.jpg"));
        scrollToEnd(screen, 24);
        assertTrue(((Image) grid(screen).getAdapter().getItem(23)).standard.endsWith("/IMG_1001.jpg"));

        tap(screen, 5);
        assertEquals(app.getString(R.string.selected, 1), title(screen));
        assertEquals("40 ₸", ((TextView) screen.findViewById(R.id.txtPreliminaryPrice)).getText().toString());
        // Tapping the same cell again unselects it; with nothing left, the title and price bar
        // reset.
        tap(screen, 5);

        assertEquals(app.getString(R.string.ac_photo_select), title(screen));
        assertEquals(View.GONE, priceBar(screen));
        assertTrue(OrderUtils.getInstance(app).selectedImages.isEmpty());
    }

    @Test
    public void aBookedOrderShowsItsSelectionAndUpAsksToCancelIt() throws Exception {
        loadCatalogue(1);
        galleryOrder(2);
        // The booked two-photo order is shown as the screen's selection: cell 1 is marked, cell 2
        // is not.
        OrderUtils.setInstance();
        PhotoSelectActivity screen = open(1);

        assertEquals(app.getString(R.string.selected, 2), title(screen));
        assertEquals(View.VISIBLE, priceBar(screen));
        assertEquals(View.VISIBLE, mark(screen, 1));
        assertEquals(View.GONE, mark(screen, 2));

        // Up asks to cancel the booked order; confirming drops it, finishes the screen and starts
        // the home screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        idleUntil("the cancel question", () -> AppHost.showingAlert() != null);
        AppHost.showingAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        idleUntil("the order to be dropped", () -> !OrderUtils.isBookedOrder(1, 1));
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
