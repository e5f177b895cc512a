/*
 * Checks the price arithmetic of OrderUtils directly and, through the order screen, the checks the
 * Order button runs before an order is sent. The pricing tests change the order's fields and call
 * setPrice to recompute price. The button tests click, idle the main looper and read the alert
 * that is showing, and assertOpensDelivery confirms that the dialog's positive button starts the
 * delivery screen with request code 4.
 */
package kz.alnenia;

import android.app.AlertDialog;
import android.os.Looper;

import com.standin.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import kz.alnenia.models.SelectedAdditionalProduct;
import kz.alnenia.utils.OrderUtils;

import static kz.alnenia.OrderEditTest.orderScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pricing rules of OrderUtils and the checks the Order button makes (country 1 unless said). */
public class OrderRulesTest extends AppTestBase {

    @Test
    public void aSharedDiscountLowersEachPhotoAndAFullOneTheWholePrice() throws Exception {
        loadCatalogue(1);
        OrderUtils order = galleryOrder(2); // 2 x 40 + courier 500

        // A shared discount cuts each photo by 10 %: 40 becomes 36, so the price is 2 x 36 + 500 =
        // 572.
        order.coupon = "SALE10";
        order.setImageCost(10);
        order.setPrice();
        assertEquals(36, order.imageCost, 0.001);
        assertEquals(572, order.price, 0.001);

        // removeDiscount comes first so the next coupon starts again from the plain 40.
        order.removeDiscount();
        order.coupon = "FULL20";
        // A full discount leaves the photo cost at 40 and takes 20 % off the whole sum: 580 x 0.8
        // = 464.
        order.isFull = true;
        order.setImageCost(20);
        order.setPrice();
        assertEquals(40, order.imageCost, 0.001);
        assertEquals(464, order.price, 0.001); // (80 + 500) - 20 %
    }

    @Test
    public void courierIsChargedUpToTheFreeDeliveryThresholdAndExtrasAddUp() throws Exception {
        loadCatalogue(1);
        OrderUtils order = galleryOrder(1);
        assertEquals(540, order.price, 0.001);
        order.setDelivery(2);
        order.setPrice();
        assertEquals(40, order.price, 0.001); // pickup costs nothing

        order.setDelivery(1);
        order.toggleOnDisk(true);
        SelectedAdditionalProduct albums = new SelectedAdditionalProduct();
        albums.product = 1;
        albums.count = 2;
        order.selectedProducts.add(albums);
        order.setPrice();
        assertEquals(3500, order.getExtraPrice()); // disc 500 + 2 x 1500
        assertEquals(4040, order.price, 0.001);

        order.toggleOnDisk(false);
        // 50 x 40 + 3000 in albums makes exactly 5000, which does not pass the threshold, so the
        // courier stays: 5500; at 51 copies the sum 5040 passes it and the 500 is dropped.
        order.selectedImages.get(0).count = 50;
        order.setPrice();
        assertFalse(order.isDeliveryFree()); // 5000 is not over the threshold
        assertEquals(5500, order.price, 0.001);
        order.selectedImages.get(0).count = 51;
        order.setPrice();
        assertTrue(order.isDeliveryFree());
        assertEquals(5040, order.price, 0.001);
    }

    @Test
    public void withoutCashTheCountrysCardIsTheDefaultPayment() throws Exception {
        loadCatalogue(2);
        OrderUtils order = galleryOrder(1);
        assertEquals(2, order.payment); // Москва takes cash

        // City 12 offers neither delivery 0 nor payment 0, so both setters fall back: delivery to
        // 2 and payment to 4.
        order.setCity(12); // Санкт-Петербург: pickup and card only
        order.setDelivery(0);
        order.setPayment(0);
        assertEquals(2, order.delivery);
        assertEquals(4, order.payment);
    }

    private static AlertDialog submit(OrderActivity screen) {
        screen.findViewById(R.id.btnOrder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The alert showing after the click, or null if none is showing.
        return AppHost.showingAlert();
    }

    private static void assertOpensDelivery(OrderActivity screen, AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DeliveryActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4, started.requestCode);
    }

    @Test
    public void theOrderButtonAsksForMissingContactsAndAValidEmail() throws Exception {
        loadCatalogue(1);
        OrderUtils order = galleryOrder(1);
        OrderActivity screen = orderScreen();
        int orders = server.orders().size();

        // The order has no contact yet, so the first press reports missing credentials.
        AlertDialog missing = submit(screen);
        assertEquals(app.getString(R.string.contact_credential_missing), shadowOf(missing).getMessage().toString());
        assertOpensDelivery(screen, missing);

        order.saveContact("Анна", "", "+7 701 000 0000", "anna@mail");
        // With courier delivery the empty address still counts as missing.
        assertEquals(app.getString(R.string.contact_credential_missing), shadowOf(submit(screen)).getMessage().toString());

        order.setDelivery(2); // pickup needs no address
        // With pickup the contact is complete, and only the email, which has no domain suffix,
        // fails validation.
        AlertDialog email = submit(screen);
        assertEquals(app.getString(R.string.message_email_not_valid), shadowOf(email).getMessage().toString());
        assertOpensDelivery(screen, email);
        // No press reached the server: its order count is unchanged.
        assertEquals(orders, server.orders().size());
    }
}
