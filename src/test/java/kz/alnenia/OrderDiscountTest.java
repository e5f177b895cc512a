/*
 * Tests how a coupon, or a share on a social network, lowers the photo price on OrderActivity. A
 * coupon is typed into the coupon dialog. An unknown code leaves the dialog open with an error; a
 * valid one sets the price and hides the share row, and an empty code removes it. Sharing starts
 * from a panel opened through the share row's dialog. VK and Twitter go through a login screen,
 * where signIn posts the page's form to the server and hands the landing URL to the WebView
 * client, while Facebook posts without one. assertShared checks the server's newest post record,
 * the discounted price, and that the coupon row and share panel are hidden.
 */
package kz.alnenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.standin.host.AppHost;
import com.standin.server.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import kz.alnenia.share.Account;
import kz.alnenia.share.TwitterLoginActivity;
import kz.alnenia.share.VKLoginActivity;
import kz.alnenia.utils.OrderUtils;

import static kz.alnenia.OrderEditTest.orderScreen;
import static kz.alnenia.OrderEditTest.returnResult;
import static kz.alnenia.OrderEditTest.subScreen;
import static kz.alnenia.OrderEditTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Coupon and share discounts on OrderActivity (country 1: a photo 40, share discount 10 %). */
public class OrderDiscountTest extends AppTestBase {

    /**
     * The click posts the dialog, so the main looper is idled before the showing alert is fetched.
     */
    private static AlertDialog open(OrderActivity screen, int row) {
        screen.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return AppHost.showingAlert();
    }

    /**
     * Fills the code and presses the positive button; whether the dialog closes is left to the
     * screen's handling.
     */
    private static void apply(AlertDialog coupon, String code) {
        ((EditText) coupon.findViewById(R.id.editCoupon)).setText(code);
        coupon.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aCouponLowersThePhotoPriceAndAnEmptyCodeRemovesIt() throws Exception {
        loadCatalogue(1);
        OrderUtils order = galleryOrder(2);
        OrderActivity screen = orderScreen();

        AlertDialog coupon = open(screen, R.id.rowCoupon);
        TextView error = (TextView) coupon.findViewById(R.id.txtCouponError);
        apply(coupon, "NOSUCH");
        // The answer for an unknown code arrives later, so the test waits for the error line
        // rather than asserting at once.
        idleUntil("the unknown coupon", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.dlg_coupon_unknown), error.getText().toString());
        assertTrue(coupon.isShowing());
        assertEquals("40 ₸", text(screen, R.id.txtOnePhotoPriceValue));

        apply(coupon, "sale10");
        idleUntil("the coupon", () -> !coupon.isShowing());
        // 10 % off 40 gives 36 per photo.
        assertEquals("36 ₸", text(screen, R.id.txtOnePhotoPriceValue));
        assertEquals("10%", text(screen, R.id.txtCouponValue));
        assertEquals(View.GONE, screen.findViewById(R.id.rowShareDisc).getVisibility());
        // The total follows the coupon price: with two photos and courier delivery it goes from 2
        // × 40 + 500 = 580 down to 572.
        assertEquals("572 ₸", text(screen, R.id.txtOrderPrice));

        AlertDialog again = open(screen, R.id.rowCoupon);
        apply(again, "");
        shadowOf(Looper.getMainLooper()).idle();
        // An empty code clears the order's coupon, which restores the 40 price and shows the share
        // row again.
        assertNull(order.coupon);
        assertEquals("40 ₸", text(screen, R.id.txtOnePhotoPriceValue));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rowShareDisc).getVisibility());
    }

    /** The share panel, opened from the share row's info dialog. */
    private static OrderActivity sharePanel() {
        OrderActivity screen = orderScreen();
        // The positive button of the share row's info dialog is what reveals the share panel.
        open(screen, R.id.rowShareDisc).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rowSharePanel).getVisibility());
        return screen;
    }

    /** Plays the browser: the sign-in page the screen loaded, its Allow or Cancel button, the redirect. */
    private static void signIn(android.app.Activity login, String network, String button) throws Exception {
        WebView web = (WebView) login.findViewById(R.id.webInstagramLogin);
        String page = shadowOf(web).getLastLoadedUrl();
        // The loaded URL must serve a form. Its redirect_uri query parameter is sent back with the
        // pressed button, as the page itself would submit it.
        assertTrue(fetch(page, null).contains("<form"));
        String landing = fetch(server.baseUrl() + "/" + network + "/authorize",
                "redirect_uri=" + Uri.encode(Uri.parse(page).getQueryParameter("redirect_uri")) + "&" + button + "=1");
        // Reporting the landing URL as a started page is how the login screen sees the outcome;
        // idling lets it react before callers assert.
        shadowOf(web).getWebViewClient().onPageStarted(web, landing, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertShared(OrderActivity screen, int postsBefore, String network, String text) {
        List<StandInServer.SharePost> posts = server.posts();
        assertEquals(postsBefore + 1, posts.size());
        // The last element is taken as the post just made.
        StandInServer.SharePost post = posts.get(posts.size() - 1);
        assertEquals(network, post.network);
        // post.text doubles as the failure message, and only its start is compared.
        assertTrue(post.text, post.text.startsWith(text));
        assertEquals("36 ₸", text(screen, R.id.txtOnePhotoPriceValue));
        assertEquals("10%", text(screen, R.id.txtShareDiscValue));
        assertEquals(View.GONE, screen.findViewById(R.id.rowCoupon).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rowSharePanel).getVisibility());
    }

    @Test
    public void aVkPostThroughTheBrowserGivesTheShareDiscountAndCancelNone() throws Exception {
        loadCatalogue(1);
        galleryOrder(2);
        int posts = server.posts().size();
        OrderActivity screen = sharePanel();

        // Cancel on the sign-in page closes the VK screen: no token kept, no post, no discount
        screen.findViewById(R.id.vkShareBtn).performClick();
        // Request code 0 is expected for the VK login screen, as it is for Twitter below.
        VKLoginActivity cancelled = subScreen(screen, VKLoginActivity.class, 0);
        signIn(cancelled, "vk", "cancel");
        returnResult(screen, cancelled);
        Account account = new Account();
        account.restore(app);
        // After cancel no account token is restored, and the price stays at the full 40.
        assertNull(account.access_token);
        assertEquals("40 ₸", text(screen, R.id.txtOnePhotoPriceValue));

        screen.findViewById(R.id.vkShareBtn).performClick();
        VKLoginActivity vk = subScreen(screen, VKLoginActivity.class, 0);
        signIn(vk, "vk", "allow");
        account.restore(app);
        // No log line may contain the token received from the allow redirect.
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
            assertFalse(line.msg, line.msg.contains(account.access_token));
        }
        // After sign-in a share dialog appears; its button sends the post, and the VK screen
        // finishes once the server answers.
        AppHost.showingAlert().findViewById(R.id.dialog_share_btn).performClick();
        idleUntil("the VK post", vk::isFinishing);
        returnResult(screen, vk);

        assertShared(screen, posts, "vk", "Печатаю свои фото с AlneNia!");
        // Index posts is the one post this test added, and its link must be the server's VK share
        // page.
        assertEquals(server.baseUrl() + "/share/vk", server.posts().get(posts).link);
    }

    @Test
    public void aSavedVkAccountPostsWithoutSigningIn() throws Exception {
        loadCatalogue(1);
        galleryOrder(1);
        Account account = new Account();
        // A saved account whose token the server will not accept, so the first post is refused.
        account.access_token = "expired";
        account.user_id = 1234567;
        account.save(app);
        int posts = server.posts().size();
        OrderActivity screen = sharePanel();

        // A post the server refuses gives no discount and leaves the share panel open
        screen.findViewById(R.id.vkShareBtn).performClick();
        VKLoginActivity refused = subScreen(screen, VKLoginActivity.class, 0);
        AppHost.showingAlert().findViewById(R.id.dialog_share_btn).performClick();
        idleUntil("the refused VK post", refused::isFinishing);
        returnResult(screen, refused);
        // A refused post ends the VK screen with RESULT_CANCELED, and the order keeps its full
        // price.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertEquals("40 ₸", text(screen, R.id.txtOnePhotoPriceValue));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rowSharePanel).getVisibility());

        // A token issued by the server makes the next post succeed, still with no sign-in step
        // because an account is saved.
        account.access_token = server.newToken("vk");
        account.save(app);
        screen.findViewById(R.id.vkShareBtn).performClick();
        VKLoginActivity vk = subScreen(screen, VKLoginActivity.class, 0);
        AppHost.showingAlert().findViewById(R.id.dialog_share_btn).performClick();
        idleUntil("the VK post", vk::isFinishing);
        returnResult(screen, vk);

        assertShared(screen, posts, "vk", "Печатаю свои фото с AlneNia!");
    }

    @Test
    public void facebookAndTwitterPostAndTheShareDiscountAppliesOnce() throws Exception {
        loadCatalogue(1);
        galleryOrder(2);
        int posts = server.posts().size();
        OrderActivity screen = sharePanel();

        screen.findViewById(R.id.fbShareBtn).performClick();
        // Facebook needs no login screen. The test waits for both the server record and the
        // discount text, which may arrive at different times.
        idleUntil("the Facebook post", () -> server.posts().size() > posts
                && text(screen, R.id.txtShareDiscValue).length() > 0);
        assertShared(screen, posts, "facebook", "Мои фото теперь на бумаге: AlneNia");

        // Reopens the share panel after the first discount was applied, so a second share can be
        // tried.
        open(screen, R.id.rowShareDisc).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.twShareBtn).performClick();
        TwitterLoginActivity twitter = subScreen(screen, TwitterLoginActivity.class, 0);
        signIn(twitter, "twitter", "allow");
        idleUntil("the tweet", twitter::isFinishing);
        returnResult(screen, twitter);

        // posts + 1 because the Facebook post already counts.
        assertShared(screen, posts + 1, "twitter", "Печатаю фото из Instagram с AlneNia");
        // The same 572 as with a coupon: the second share did not lower the price again.
        assertEquals("572 ₸", text(screen, R.id.txtOrderPrice)); // 2 x 36 + courier 500
    }
}
