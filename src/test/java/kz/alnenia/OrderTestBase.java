package kz.alnenia;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.standin.host.AppHost;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import kz.alnenia.instagram.InstagramResponse;
import kz.alnenia.models.Image;
import kz.alnenia.utils.OrderUtils;

import static org.robolectric.Shadows.shadowOf;

/** Orders as OrderActivity finds them when the user presses Order: photos picked, contact saved. */
public abstract class OrderTestBase extends AppTestBase {

    /** Three photos of the stand-in's Instagram media, two copies each, with the given payment. */
    protected OrderUtils instagramOrder(int payment) throws Exception {
        OrderUtils order = OrderUtils.getInstance(app, 0);
        JSONObject media = new JSONObject(fetch(app.getString(R.string.instagram_url)
                + "v1/users/self/media/recent?count=3&access_token=" + server.newToken("instagram"), null));
        for (Image image : InstagramResponse.getImages(InstagramResponse.getData(media))) {
            image.selected = true;
            image.count = 2;
            order.selectedImages.add(image);
        }
        return withContact(order, payment);
    }

    protected OrderUtils galleryOrder(int photos, int payment) {
        return withContact(galleryOrder(photos), payment);
    }

    private OrderUtils withContact(OrderUtils order, int payment) {
        order.saveContact("Aida", "Abaya 10", "+77011234567", "aida@example.kz");
        order.setPayment(payment);
        order.setPrice();
        order.save();
        return order;
    }

    /** Connects or disconnects a network (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE). */
    protected static void setConnected(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
    }

    /** Drops the screens started so far, so the next one seen is started by what follows. */
    protected void forgetStartedActivities() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drained
        }
    }

    /** The screen the app opens next, waiting for it while the main looper runs. */
    protected Intent nextScreen(String what) {
        Intent[] next = new Intent[1];
        idleUntil(what, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The user presses Order on the order screen (Wi-Fi on) and the app opens its next screen. */
    protected Intent submit(String what) {
        setConnected(ConnectivityManager.TYPE_WIFI, true);
        OrderActivity screen = start(OrderActivity.class);
        forgetStartedActivities();
        screen.findViewById(R.id.btnOrder).performClick();
        return nextScreen(what);
    }

    protected void assertOrderError() {
        assertDialog(app.getString(R.string.order_process_error));
    }

    /** Waits for an alert dialog with this message. */
    protected static void assertDialog(String message) {
        idleUntil("a dialog saying: " + message, () -> AppHost.showingAlert() != null
                && message.equals(shadowOf(AppHost.showingAlert()).getMessage().toString()));
    }
}
