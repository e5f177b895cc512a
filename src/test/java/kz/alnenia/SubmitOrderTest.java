/*
 * Presses OrderActivity's Order button through OrderTestBase's helpers and checks both sides: the
 * intent of the screen opened next and the orders the test server stored. Each test loads the
 * country 1 catalogue, builds an order, notes how many orders the server holds and then submits;
 * comparing that count afterwards tells whether anything was posted. In these tests a cash order
 * goes home with orderSuccess, a card order to the payment page and a gallery order to the upload
 * screen, while a refusal or an unreachable socket ends in the error dialog.
 */
package kz.alnenia;

import android.app.AlertDialog;
import android.content.Intent;

import com.standin.host.AppHost;
import com.standin.server.StandInServer.StoredOrder;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;
import java.util.Map;

import kz.alnenia.models.SelectedAdditionalProduct;
import kz.alnenia.nio.RspHandler;
import kz.alnenia.utils.OrderUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Order button checks, warns, pings the payment socket for cards, posts the order and opens the next screen. */
public class SubmitOrderTest extends OrderTestBase {

    @Test
    public void aCashInstagramOrderIsPostedAndHomeShowsTheSuccessDialog() throws Exception {
        loadCatalogue(1);
        OrderUtils order = instagramOrder(2);
        SelectedAdditionalProduct magnet = new SelectedAdditionalProduct();
        magnet.product = 2;
        magnet.count = 3;
        order.selectedProducts.add(magnet);
        order.saveContact("Aida", "Abaya 10", "+77011234567", "aida@alne-nia.kz");
        order.save();
        // The server appends orders, so the one this test posts is found later at index before.
        int before = server.orders().size();

        // submit presses Order and returns the intent of the next screen; the text names what it
        // waits for.
        Intent home = submit("the home screen");

        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("orderSuccess", false));
        assertEquals(before + 1, server.orders().size());
        StoredOrder posted = server.orders().get(before);
        // Each form field is checked as a string: images are keyed by their index in
        // selectedImages and products by their index in selectedProducts, so the one product added
        // is products[0] with id 2 and count 3.
        Map<String, String> p = posted.params;
        assertEquals("instagram", p.get("source"));
        assertEquals("3", p.get("size"));
        assertEquals("1", p.get("paper"));
        assertEquals("1", p.get("city"));
        assertEquals("1", p.get("delivery"));
        assertEquals("2", p.get("payment"));
        assertEquals("aida@alne-nia.kz", p.get("email"));
        assertEquals("Abaya 10", p.get("address"));
        assertEquals("2", p.get("images[2][count]"));
        assertEquals(order.selectedImages.get(2).standard, p.get("images[2][url]"));
        assertEquals("2", p.get("products[0][id]"));
        assertEquals("3", p.get("products[0][count]"));
        assertEquals("1", p.get("country_id"));
        // After the post the local order carries the server's id and, for this order, is marked
        // paid.
        assertEquals(posted.id, order.getOrder().nid);
        assertTrue(order.getOrder().paid);

        // Starting home with that intent shows the success dialog.
        Robolectric.buildActivity(MainActivity.class, home).setup();
        assertDialog(app.getString(R.string.success_order_message));
    }

    @Test
    public void aCardOrderPingsTheSocketThenOpensThePaymentPage() throws Exception {
        loadCatalogue(1);
        OrderUtils order = instagramOrder(1);

        Intent epay = submit("the payment page");

        assertEquals(EpayActivity.class.getName(), epay.getComponent().getClassName());
        int id = epay.getIntExtra("orderId", 0);
        assertEquals(order.getOrder().nid, id);
        // The payment page gets the server's order id and a URL built from it; the server stored
        // payment 1 and the local order stays unpaid.
        assertEquals(server.baseUrl() + "/pay/" + id, epay.getStringExtra("url"));
        assertEquals(1, server.order(id).payment);
        assertFalse(order.getOrder().paid);
    }

    @Test
    public void aGalleryOrderWithoutWifiAsksBeforeUploading() throws Exception {
        loadCatalogue(1);
        OrderUtils order = galleryOrder(2, 2);
        order.setDelivery(2); // pickup: the address, cleared by a cash order, is not needed again
        order.save();
        OrderActivity screen = start(OrderActivity.class);
        int before = server.orders().size();

        screen.findViewById(R.id.btnOrder).performClick();
        assertDialog(app.getString(R.string.dlg_no_wifi_message));
        // The warning alone posts nothing.
        assertEquals(before, server.orders().size());

        // Clears the record of started activities, so nextScreen returns the screen the dialog's
        // positive button opens, not an earlier one.
        forgetStartedActivities();
        AppHost.showingAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent upload = nextScreen("the upload screen");
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        StoredOrder posted = server.orders().get(before);
        assertEquals(posted.id, upload.getIntExtra("orderId", 0));
        assertEquals("gallery", posted.params.get("source"));
        // The gallery order is posted without image URLs.
        assertNull(posted.params.get("images[0][url]"));

        // With Wi-Fi the order goes at once
        Intent again = submit("the upload screen, without a warning");
        assertEquals(UploadActivity.class.getName(), again.getComponent().getClassName());
        assertNull(AppHost.showingAlert());
        // Each submit posts a new order, hence two more than before.
        assertEquals(before + 2, server.orders().size());
    }

    @Test
    public void anOrderTheServerRefusesShowsTheErrorDialog() throws Exception {
        loadCatalogue(1);
        OrderUtils order = instagramOrder(2);
        // With this city id the server refuses the order, so the local order keeps id 0 and
        // nothing is stored.
        order.city.nid = 99;
        OrderActivity screen = start(OrderActivity.class);
        int before = server.orders().size();

        screen.findViewById(R.id.btnOrder).performClick();

        assertOrderError();
        assertEquals(before, server.orders().size());
        assertEquals(0, order.getOrder().nid);
    }

    @Test
    public void aSocketServerThatDoesNotAnswerShowsTheErrorDialog() throws Exception {
        loadCatalogue(1);
        instagramOrder(1);
        OrderActivity screen = start(OrderActivity.class);
        int before = server.orders().size();

        // The server is down only around the click; finally restarts it even when an assertion
        // fails, so later tests still find it.
        server.stop();
        try {
            screen.findViewById(R.id.btnOrder).performClick();
            assertOrderError();
        } finally {
            server.start();
        }
        assertEquals(before, server.orders().size());
    }

    /** OrderActivity's PingHandler: only a reply with success and message lets the order go. */
    @Test
    public void thePingReplyDecidesWhetherTheOrderIsPosted() throws Exception {
        loadCatalogue(1);
        instagramOrder(2);
        OrderActivity screen = start(OrderActivity.class);
        // PingHandler is an inner class, so its constructor takes the enclosing OrderActivity;
        // reflection lets the test feed the private handler chosen replies.
        Constructor<?> make = Class.forName(OrderActivity.class.getName() + "$PingHandler")
                .getDeclaredConstructor(OrderActivity.class);
        make.setAccessible(true);
        RspHandler ping = (RspHandler) make.newInstance(screen);
        int before = server.orders().size();

        // Text that is not JSON and a reply with success false each show the error dialog; its
        // positive button closes it before the next reply.
        for (String reply : new String[]{"Malformed", "{\"success\":false}"}) {
            ping.handleResponse(reply.getBytes());
            assertOrderError();
            AppHost.showingAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertEquals(before, server.orders().size());

        forgetStartedActivities();
        // After the two failures, this reply alone adds one order and opens the home screen.
        ping.handleResponse("{\"success\":true,\"message\":\"pong\"}".getBytes());
        assertEquals(MainActivity.class.getName(), nextScreen("the home screen").getComponent().getClassName());
        assertEquals(before + 1, server.orders().size());
    }
}
