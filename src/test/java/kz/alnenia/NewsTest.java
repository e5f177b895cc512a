/*
 * Covers news posts arriving by push and being read. push builds an intent the way Parse delivers
 * one, with the JSON payload under KEY_PUSH_DATA, and hands it to ParsePushReceiver directly. A
 * receive push for post 99 leaves the stored list unchanged. One for post 3 stores it in place of
 * the oldest, with its images, and the badge and menu show it; an open push starts NewsActivity
 * for that post. Opening a post from the menu shows its title, text and image pager. It also marks
 * the post read, which the home screen reflects after a pause and resume.
 */
package kz.alnenia;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParsePushBroadcastReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import kz.alnenia.models.News;
import kz.alnenia.models.NewsImage;
import kz.alnenia.utils.ParsePushReceiver;
import kz.alnenia.utils.Settings;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A push brings a news post and updates the badge; the news screen shows a post and marks it read. */
public class NewsTest extends AppTestBase {

    /**
     * Returns the controller rather than the activity, so a test can later drive pause and resume
     * on the same screen.
     */
    private ActivityController<MainActivity> home() throws Exception {
        Settings.getInstance(app).setIsFirst(false);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return home;
    }

    /**
     * Reports "hidden" when the badge wrapper is not visible, so a hidden badge is told apart from
     * any shown count.
     */
    private static String badge(MainActivity home) {
        return home.findViewById(R.id.badgeWrapper).getVisibility() != View.VISIBLE ? "hidden"
                : ((TextView) home.findViewById(R.id.txtCounter)).getText().toString();
    }

    private static ListView menu(MainActivity home) {
        // The news list is read as the sliding menu's second child; a change in the menu's child
        // order breaks this lookup.
        return (ListView) home.getSlidingMenu().getChildAt(1);
    }

    private static List<Integer> newsIds() {
        List<Integer> ids = new ArrayList<>();
        for (News news : News.getAll()) {
            ids.add(news.nid);
        }
        return ids;
    }

    private void push(String action, String postId) {
        // As Parse hands a push on: the payload's JSON in one extra, nothing at the top level
        Intent push = new Intent(action).putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA,
                "{\"alert\":\"News\",\"post_id\":\"" + postId + "\"}");
        new ParsePushReceiver().onReceive(app, push);
    }

    @Test
    public void aPushStoresThePostInPlaceOfTheOldestAndOpensIt() throws Exception {
        // Marking post 1 read before launch leaves one of the two posts unread, hence a badge of
        // 1.
        Settings.addReadNewsId(app, 1);
        MainActivity home = home().get();
        assertEquals("1", badge(home));

        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "99");
        settle();
        assertEquals(List.of(2, 1), newsIds());

        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "3");
        idleUntil("the badge to count the new post", () -> "2".equals(badge(home)));
        // Post 3 replaced post 1, the oldest, and the images follow: post 3 has one and post 1
        // none. The badge became 2 because the removed post was the read one and the new post is
        // unread.
        assertEquals(List.of(3, 2), newsIds());
        assertEquals(1, NewsImage.getByNews(3).size());
        assertEquals(0, NewsImage.getByNews(1).size());
        home.findViewById(R.id.imgMenuIcon).performClick();
        // The newest post heads the menu list.
        assertEquals(3, ((News) menu(home).getAdapter().getItem(0)).nid);

        push(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN, "3");
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NewsActivity screen = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
        assertEquals("Мы открылись в России", ((TextView) screen.findViewById(R.id.txtNewsTitle)).getText().toString());
    }

    @Test
    public void theMenuOpensANewsPostWithItsImagesAndMarksItRead() throws Exception {
        ActivityController<MainActivity> controller = home();
        MainActivity home = controller.get();
        assertEquals("2", badge(home));
        home.findViewById(R.id.imgMenuIcon).performClick();
        ListView menu = menu(home);
        // Position 1 is post 1, the older post, as the intent's news_id confirms.
        shadowOf(menu).performItemClick(1);

        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("news_id", 0));
        NewsActivity screen = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
        assertEquals("Матовая бумага со скидкой", ((TextView) screen.findViewById(R.id.txtNewsTitle)).getText().toString());
        assertEquals("Всю неделю матовая печать на 20% дешевле.",
                ((TextView) screen.findViewById(R.id.txtNewsContent)).getText().toString());
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.indicator).getVisibility());
        PhotoView image = (PhotoView) pager.getChildAt(0).findViewById(R.id.image);
        // The pager image is loaded asynchronously, so the test waits for a drawable to be set.
        idleUntil("the post's image", () -> image.getDrawable() != null);

        // Pausing and resuming makes the home screen refresh its news. The read mark set by
        // NewsActivity then shows: badge 1, and only the first row keeps its unread dot.
        controller.pause().resume();
        idleUntil("the menu to list the news again", () -> menu.getChildCount() == 2);
        assertEquals("1", badge(home));
        assertEquals(View.VISIBLE, menu.getChildAt(0).findViewById(R.id.imgNewsUnread).getVisibility());
        assertEquals(View.INVISIBLE, menu.getChildAt(1).findViewById(R.id.imgNewsUnread).getVisibility());
    }
}
