package kz.alnenia;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.standin.host.AppHost;
import com.standin.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import kz.alnenia.api.ApiInfoResponse;
import kz.alnenia.api.ApiResponse;
import kz.alnenia.models.Country;
import kz.alnenia.models.Image;
import kz.alnenia.models.News;
import kz.alnenia.utils.FileUtils;
import kz.alnenia.utils.OrderData;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.PhotosProvider;
import kz.alnenia.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server once for all tests, and after each test gives the app's static
 * state back to what a new process has, as the phone would between two runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StandInServer server;

    protected final Context app = RuntimeEnvironment.getApplication();

    /** Once for all tests: the server listens where the app's settings point. */
    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StandInServer(Uri.parse(app.getString(R.string.api_url)).getPort(),
                    app.getResources().getInteger(R.integer.socket_port));
            server.start();
        }
    }

    @After
    public void newProcess() throws Exception {
        ImageLoader.getInstance().destroy();
        setStatic(Settings.class, "instance", null);
        Settings.current_country = 1;
        Settings.readNewsIds = null;
        OrderUtils.setInstance();
        OrderUtils.TYPE = -1;
        setStatic(PhotosProvider.class, "instance", null);
        Method parseReset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        parseReset.setAccessible(true);
        parseReset.invoke(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until no progress dialog has shown for a while. */
    protected static void settle() throws InterruptedException {
        AppHost.settle();
    }

    /** A GET or form POST to the stand-in server, as a browser would send it. */
    protected static String fetch(String url, String formBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-REST-USERNAME", "YOUR_REST_USERNAME");
        connection.setRequestProperty("X-REST-PASSWORD", "YOUR_REST_PASSWORD");
        if (formBody != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(formBody.getBytes("UTF-8"));
        }
        if (connection.getResponseCode() / 100 == 3) {
            return connection.getHeaderField("Location");
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** The catalogue of a country as the home screen stores it (ProcessAndSaveData). */
    protected JSONObject loadCatalogue(int country) throws Exception {
        Settings.getInstance(app).setIsFirst(false);
        Settings.getInstance(app).setCid(country, app);
        JSONObject data = ApiResponse.getData(new JSONObject(
                fetch(server.baseUrl() + "/api/info", "country_id=" + country)));
        News.store(ApiInfoResponse.getNews(data));
        Country.store(ApiInfoResponse.getCountries(data));
        assertEquals(OrderData.ALL_DATA_PRESENT, new OrderData(data, app).save());
        Settings.getInstance(app).restore();
        return data;
    }

    /** An order of the given type holding the gallery's first photos, as PhotoSelectActivity leaves it. */
    protected OrderUtils galleryOrder(int photos) {
        OrderUtils order = OrderUtils.getInstance(app, 1);
        ArrayList<Image> images = FileUtils.getMediaImages(app, "0", String.valueOf(photos));
        for (Image image : images) {
            image.selected = true;
            image.count = 1;
        }
        order.selectedImages.addAll(images);
        order.setPrice();
        order.save();
        return order;
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }
}
