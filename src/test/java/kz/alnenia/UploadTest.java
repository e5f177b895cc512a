/*
 * Runs gallery orders through UploadActivity and UploadService. openUpload fills the shared
 * fields: it posts an order from the order screen, opens the upload screen with the resulting
 * intent and keeps the service intent that screen started. Each test then runs the service against
 * the test server or sends a broadcast to the screen, and checks whether the screen closes, which
 * service stops and what the order screen shows once reopened.
 */
package kz.alnenia;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import kz.alnenia.models.Image;
import kz.alnenia.models.Order;
import kz.alnenia.services.UploadService;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photos of a posted gallery order go up in UploadService while UploadActivity shows the progress. */
public class UploadTest extends OrderTestBase {

    private OrderUtils order;
    private int orderId;
    private UploadActivity screen;
    private Intent service;

    /** A gallery order placed from the order screen; its upload screen open and its service asked for. */
    private void openUpload(int payment, int... copies) throws Exception {
        loadCatalogue(1);
        order = galleryOrder(copies.length, payment);
        for (int i = 0; i < copies.length; i++) {
            order.selectedImages.get(i).count = copies[i];
        }
        order.save();
        Intent upload = submit("the upload screen");
        orderId = upload.getIntExtra("orderId", 0);
        screen = Robolectric.buildActivity(UploadActivity.class, upload).setup().get();
        // The upload screen started the service during setup; its intent carries the server's
        // order id as orderServerId.
        service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        assertEquals(orderId, service.getIntExtra("orderServerId", 0));
    }

    @Test
    public void thePhotosReachTheServerAndTheSuccessDialogShows() throws Exception {
        openUpload(2, 1, 4, 1);

        UploadService uploader = Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1).get();

        assertDialog(app.getString(R.string.success_order_message));
        idleUntil("the service to stop itself", () -> shadowOf(uploader).isStoppedBySelf());
        assertEquals(3, server.order(orderId).uploadedCount());
        // The server's copy counts follow the photo order, and no photo is left unsent.
        assertEquals(Arrays.asList(1, 4, 1), server.order(orderId).counts());
        assertTrue(Image.getNotSent(order.getOrder().getId()).isEmpty());
        String progress = ((TextView) screen.findViewById(R.id.txtProgress)).getText().toString();
        // A percentage without a leading zero, so at least 1%.
        assertTrue(progress, progress.matches("[1-9]\\d*%"));
        // The uploading order id is back to 0 once done.
        assertEquals(0, Settings.getUploadingOrderId(app));
    }

    @Test
    public void anUnpaidCardOrderGoesToThePaymentPageOnceUploaded() throws Exception {
        openUpload(1, 1);
        forgetStartedActivities();

        // The finished broadcast is sent by hand with no service running; the unpaid card order
        // then goes to the payment page as the upload screen finishes.
        app.sendBroadcast(new Intent(UploadService.UPLOAD_ACTION).putExtra("finished", true).putExtra("progress", 100));

        Intent epay = nextScreen("the payment page");
        assertEquals(EpayActivity.class.getName(), epay.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/pay/" + orderId, epay.getStringExtra("url"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPhotoTheServerRefusesStopsItAndTheOrderStaysToUpload() throws Exception {
        openUpload(2, 1, 1);
        // The order is cancelled on the server before the upload, so the server refuses its photo;
        // the order then stays listed to upload and the order screen shows the error.
        fetch(server.baseUrl() + "/api/order/" + orderId + "/cancel", "");

        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);

        idleUntil("the upload screen to close", screen::isFinishing);
        assertNotNull(Order.getToUpload(orderId));
        start(OrderActivity.class);
        assertOrderError();
    }

    @Test
    public void aLostConnectionWithNothingToUploadClosesTheScreenWithoutAService() {
        // No openUpload here: the screen opens with nothing to upload, so when both networks go
        // down it closes and no service is stopped.
        screen = start(UploadActivity.class);
        setConnected(ConnectivityManager.TYPE_WIFI, false);
        setConnected(ConnectivityManager.TYPE_MOBILE, false);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        idleUntil("the upload screen to close", screen::isFinishing);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void anUploadErrorStopsItAndTheOrderScreenShowsTheErrorDialog() throws Exception {
        openUpload(2, 1);

        app.sendBroadcast(new Intent(UploadService.ERROR_ACTION).putExtra("error", true));

        idleUntil("the upload screen to close", screen::isFinishing);
        // The stopped service is the one openUpload recorded.
        assertEquals(service.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
        start(OrderActivity.class);
        assertOrderError();
    }

    @Test
    public void aLostConnectionStopsItAndTheOrderScreenSaysSo() throws Exception {
        openUpload(2, 1);
        setConnected(ConnectivityManager.TYPE_WIFI, false);
        setConnected(ConnectivityManager.TYPE_MOBILE, false);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        idleUntil("the upload screen to close", screen::isFinishing);
        assertEquals(service.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
        start(OrderActivity.class);
        // A lost connection shows the upload-stopped message, not the general error.
        assertDialog(app.getString(R.string.dlg_upload_stopped_message));
    }
}
