/*
 * Tests the card payment screen against the test server. openPayment loads country 1, builds a
 * one-photo Instagram order, submits it and starts EpayActivity with the resulting intent. The
 * tests drive the bank page until the order is paid, press Back to see the order cancelled, and
 * feed EpayHandler replies directly to check that wait, failure and malformed replies leave the
 * order unpaid.
 */
package kz.alnenia;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;

import kz.alnenia.models.Order;
import kz.alnenia.nio.RspHandler;
import kz.alnenia.utils.OrderUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bank page of a card order; the socket reports the payment; Continue goes home, Back cancels. */
public class CardPaymentTest extends OrderTestBase {

    private OrderUtils order;
    /**
     * The intent from submit, holding the order id and the bank page URL.
     */
    private Intent payment;

    private EpayActivity openPayment() throws Exception {
        loadCatalogue(1);
        order = instagramOrder(1);
        payment = submit("the payment page");
        return Robolectric.buildActivity(EpayActivity.class, payment).setup().get();
    }

    @Test
    public void aPaidOrderShowsContinueWhichGoesHomeWithSuccess() throws Exception {
        EpayActivity screen = openPayment();
        int id = payment.getIntExtra("orderId", 0);
        String url = payment.getStringExtra("url");
        WebView web = (WebView) screen.findViewById(R.id.webEpayPage);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The bank: the user submits the card form
        assertTrue(fetch(url, null).contains("<form method=\"POST\""));
        WebViewClient browser = shadowOf(web).getWebViewClient();
        // The WebView callbacks are invoked by hand, and the form post between them goes straight
        // to the server through fetch.
        browser.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.prgLoading).getVisibility());
        fetch(url, "card=4000+0000+0000+0002");
        browser.onPageFinished(web, url);
        assertEquals(View.GONE, screen.findViewById(R.id.prgLoading).getVisibility());

        View wrapper = screen.findViewById(R.id.continueWrapper);
        // Continue appears only after the payment report reaches the app, so the looper runs until
        // then. After that, both the server's order and the locally stored order must be paid.
        idleUntil("the Continue button", () -> wrapper.getVisibility() == View.VISIBLE);
        assertTrue(server.order(id).isPaid());
        assertTrue(Order.getById(order.getOrder().getId()).paid);

        // Clears earlier intents so that nextScreen returns the one Continue starts.
        forgetStartedActivities();
        screen.findViewById(R.id.btnContinue).performClick();
        Intent home = nextScreen("the home screen");
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("orderSuccess", false));
    }

    @Test
    public void backCancelsTheOrderOnTheServer() throws Exception {
        EpayActivity screen = openPayment();
        int id = payment.getIntExtra("orderId", 0);

        screen.onBackPressed();

        // Cancelling is asynchronous, so the test waits on the server's state before checking that
        // the screen is finishing.
        idleUntil("the order to be cancelled", () -> server.order(id).isCancelled());
        assertTrue(screen.isFinishing());
        assertFalse(server.order(id).isPaid());
    }

    /** EpayHandler: "wait" keeps the connection, a failure or garbage ends it; neither marks the order paid. */
    @Test
    public void repliesOtherThanContinueDoNotMarkTheOrderPaid() throws Exception {
        loadCatalogue(1);
        order = instagramOrder(1);
        EpayActivity screen = start(EpayActivity.class);
        // EpayHandler is a non-static inner class, so its constructor takes the enclosing
        // EpayActivity.
        Constructor<?> make = Class.forName(EpayActivity.class.getName() + "$EpayHandler")
                .getDeclaredConstructor(EpayActivity.class);
        make.setAccessible(true);
        RspHandler handler = (RspHandler) make.newInstance(screen);

        // handleResponse returns false to keep the connection open and true to end it.
        assertFalse(handler.handleResponse("{\"success\":true,\"action\":\"wait\",\"message\":\"..\"}".getBytes()));
        assertTrue(handler.handleResponse("{\"success\":false,\"message\":\"Order cancelled\"}".getBytes()));
        assertTrue(handler.handleResponse("Malformed".getBytes()));

        // An always-true condition still idles the looper once, which runs the UI work posted by
        // the replies.
        idleUntil("the replies to be handled", () -> true);
        assertEquals(View.GONE, screen.findViewById(R.id.continueWrapper).getVisibility());
        assertFalse(order.getOrder().paid);
    }
}
