package kz.alnenia;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import kz.alnenia.utils.OrderUtils;
import kz.alnenia.viewpager.LoopViewPager;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** One photo full-screen, and the order's photos in a pager that loops. */
public class PhotoViewTest extends AppTestBase {

    @Test
    public void aPhotoOfTheOrderIsShown() throws Exception {
        loadCatalogue(1);
        OrderUtils order = galleryOrder(1);
        Intent intent = new Intent(app, PhotoActivity.class).putExtra("photo", order.selectedImages.get(0).getImage());
        PhotoActivity screen = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();

        PhotoView photo = (PhotoView) screen.findViewById(R.id.image);
        idleUntil("the photo", () -> photo.getDrawable() != null);
        assertEquals(View.GONE, screen.findViewById(R.id.loader).getVisibility());
    }

    /** A page step as a swipe makes it, past either end too; returns the title then shown. */
    private static String page(PhotoPagerActivity screen, LoopViewPager pager, int step) {
        pager.setCurrentItem(pager.getCurrentItem() + step, true);
        // The page glides: play the display's part, drawing a second of frames
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void aTappedPhotoRowOpensTheOrdersPhotosThatLoop() throws Exception {
        loadCatalogue(1);
        galleryOrder(3);
        OrderActivity order = OrderEditTest.orderScreen();
        shadowOf((ListView) order.findViewById(R.id.photosList)).performItemClick(2); // the header is position 0
        Intent intent = shadowOf(order).getNextStartedActivity();
        PhotoPagerActivity screen = Robolectric.buildActivity(PhotoPagerActivity.class, intent).setup().get();
        LoopViewPager pager = (LoopViewPager) screen.findViewById(R.id.pager);
        assertEquals("2 of 3", screen.getSupportActionBar().getTitle().toString());
        assertEquals(1, pager.getCurrentItem());

        // From the last page the next is the first; back from the first is the last
        assertEquals("3 of 3", page(screen, pager, 1));
        assertEquals("1 of 3", page(screen, pager, 1));
        assertEquals("3 of 3", page(screen, pager, -1));
        assertEquals(2, pager.getCurrentItem());
    }
}
