/*
 * Exercises the delivery screen and the payment choice of an order for country 1. Each test loads
 * the catalogue and creates a gallery order, then opens OrderActivity or DeliveryActivity.
 * Sub-screens are opened from the order screen through OrderEditTest's helpers, and their result
 * is fed back with returnResult. pickCity plays the user in CitySelectActivity: it builds the list
 * from the captured intent, clicks a row and delivers that screen's result back to the delivery
 * screen. The tests check contact validation and persistence, how a city's delivery and payment
 * options reset the order, and when the payment row becomes clickable.
 */
package kz.alnenia;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import kz.alnenia.utils.OrderUtils;

import static kz.alnenia.OrderEditTest.orderScreen;
import static kz.alnenia.OrderEditTest.returnResult;
import static kz.alnenia.OrderEditTest.subScreen;
import static kz.alnenia.OrderEditTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Delivery and contact, and the payment type (country 1, city Алматы by default). */
public class DeliveryPaymentTest extends AppTestBase {

    private static void type(DeliveryActivity screen, int field, String value) {
        ((EditText) screen.findViewById(field)).setText(value);
    }

    @Test
    public void aValidContactIsSavedAndKeptForTheNextOrder() throws Exception {
        loadCatalogue(1);
        OrderUtils order = galleryOrder(1);
        OrderActivity screen = orderScreen();

        screen.findViewById(R.id.rowDelivery).performClick();
        // subScreen is given the expected class and the request code 4 for the delivery screen.
        DeliveryActivity delivery = subScreen(screen, DeliveryActivity.class, 4);
        // The name is typed with a trailing space; the saved contact is later expected without it.
        type(delivery, R.id.editName, "Анна ");
        type(delivery, R.id.editPhone, "+7 701 000 0000");
        type(delivery, R.id.editAddress, "ул. Абая 1");
        type(delivery, R.id.editEmail, "anna@mail");
        shadowOf(delivery).clickMenuItem(R.id.save);
        // This e-mail is refused: save leaves the screen open and puts the not-valid message on
        // the field instead of finishing.
        assertFalse(delivery.isFinishing());
        assertEquals(app.getString(R.string.message_email_not_valid),
                ((EditText) delivery.findViewById(R.id.editEmail)).getError().toString());

        type(delivery, R.id.editEmail, "anna@mail.kz");
        shadowOf(delivery).clickMenuItem(R.id.save);
        returnResult(screen, delivery);
        assertEquals("Анна", order.contact.name);
        assertEquals(app.getString(R.string.courier), text(screen, R.id.txtDeliveryValue));

        // Resetting the instance makes getInstance build a fresh order, so the contact values
        // checked next must have been persisted, not only held in the old object.
        OrderUtils.setInstance();
        OrderUtils next = OrderUtils.getInstance(app, 0);
        assertEquals("Анна", next.contact.name);
        assertEquals("+7 701 000 0000", next.contact.phone);
        assertEquals("anna@mail.kz", next.contact.email);
        assertEquals("ул. Абая 1", next.contact.address);
    }

    private static void pickCity(DeliveryActivity delivery, int position) {
        delivery.findViewById(R.id.rowCity).performClick();
        // The intent captured from the row click is reused twice: to build the city list, and to
        // route that list's result back.
        Intent cities = shadowOf(delivery).getNextStartedActivityForResult().intent;
        CitySelectActivity select = Robolectric.buildActivity(CitySelectActivity.class, cities).setup().get();
        shadowOf(select.getListView()).performItemClick(position);
        // receiveResult hands the picker's code and data to the delivery screen's result handling.
        // Idling the main looper afterwards runs any posted UI updates before callers assert.
        shadowOf(delivery).receiveResult(cities, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shown(DeliveryActivity delivery, int id) {
        return delivery.findViewById(id).getVisibility();
    }

    @Test
    public void aCityResetsDeliveryAndPaymentByItsFlagsAndShowsItsPickupPoint() throws Exception {
        loadCatalogue(1);
        OrderUtils order = galleryOrder(1);
        // The screen is built directly rather than through the order screen, so no result goes
        // back. The test reads the order object galleryOrder returned.
        DeliveryActivity delivery = Robolectric.buildActivity(DeliveryActivity.class).setup().get();
        assertEquals(View.VISIBLE, shown(delivery, R.id.imgCheckCourier));

        delivery.findViewById(R.id.btnPickupInfo).performClick();
        Intent map = shadowOf(delivery).getNextStartedActivity();
        // The pickup point's coordinates travel as double extras of the map intent; the delta
        // absorbs floating-point rounding.
        assertEquals(43.238949, map.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(76.889709, map.getDoubleExtra("lon", 0), 1e-9);
        DeliveryMapActivity point = Robolectric.buildActivity(DeliveryMapActivity.class, map).setup().get();
        assertEquals("ул. Абая 10, офис 5", text(point, R.id.txtMapAddress));

        pickCity(delivery, 1); // Астана: pickup only, card only
        assertEquals("Астана", text(delivery, R.id.txtCityTitle));
        // Picking this city overwrites both order fields. Traced against the other cases: card
        // gives payment 1 and the courier-only city gives delivery 1 with cash 2, so delivery 2 is
        // pickup and payment 1 is card.
        assertEquals(2, order.delivery);
        assertEquals(1, order.payment);
        assertEquals(View.GONE, shown(delivery, R.id.courier));
        assertEquals(View.VISIBLE, shown(delivery, R.id.imgCheckPickup));
        assertEquals(View.GONE, shown(delivery, R.id.rowAddress));

        pickCity(delivery, 2); // Караганда: courier only, cash only
        assertEquals(1, order.delivery);
        assertEquals(2, order.payment);
        assertEquals(View.GONE, shown(delivery, R.id.pickup));
        // INVISIBLE rather than GONE, so the pickup info button keeps its place in the layout.
        assertEquals(View.INVISIBLE, shown(delivery, R.id.btnPickupInfo));
        assertEquals(View.VISIBLE, shown(delivery, R.id.rowAddress));
    }

    @Test
    public void aPickedPaymentTypeIsTheOrdersPayment() throws Exception {
        loadCatalogue(1);
        OrderUtils order = galleryOrder(1);
        OrderActivity screen = orderScreen();
        assertEquals(app.getString(R.string.cash_payment), text(screen, R.id.txtPaymentValue));

        screen.findViewById(R.id.rowPayment).performClick();
        PaymentSelectActivity payments = subScreen(screen, PaymentSelectActivity.class, 6);
        // The default city offers two payment types. Clicking position 1 picks card, which sets
        // payment to 1.
        assertEquals(2, payments.getListView().getAdapter().getCount());
        shadowOf(payments.getListView()).performItemClick(1);
        returnResult(screen, payments);

        assertEquals(1, order.payment);
        assertEquals(app.getString(R.string.card_payment), text(screen, R.id.txtPaymentValue));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgCards).getVisibility());
    }

    @Test
    public void thePaymentRowOpensOnceTheCityGivesAChoice() throws Exception {
        loadCatalogue(1);
        // A complete contact is saved first, so the delivery screen opened later has filled fields
        // when save is pressed.
        galleryOrder(1).saveContact("Aida", "Abaya 10", "+77011234567", "aida@example.kz");
        pickCity(Robolectric.buildActivity(DeliveryActivity.class).setup().get(), 1); // Астана: card only
        OrderActivity screen = orderScreen();
        // With only one payment type available there is nothing to choose, so the row stays
        // unclickable.
        assertFalse(screen.findViewById(R.id.rowPayment).isClickable());

        screen.findViewById(R.id.rowDelivery).performClick();
        DeliveryActivity delivery = subScreen(screen, DeliveryActivity.class, 4);
        pickCity(delivery, 0); // Алматы: cash or card
        shadowOf(delivery).clickMenuItem(R.id.save);
        returnResult(screen, delivery);
        assertTrue(screen.findViewById(R.id.rowPayment).isClickable());
        screen.findViewById(R.id.rowPayment).performClick();
        subScreen(screen, PaymentSelectActivity.class, 6);
    }
}
