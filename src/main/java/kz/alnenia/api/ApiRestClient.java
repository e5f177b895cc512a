/*
 * Wraps a single AsyncHttpClient, built lazily and shared by every call, which sends the REST
 * username and password headers on each request. get and post put the api_url string in front of
 * the relative path. The other helpers only build request data: device details, the full contents
 * of an order for submission, or a JSON line for the payment socket. The country id is added
 * either by the post overload or by getDeviceInfo(int).
 */
package kz.alnenia.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

import kz.alnenia.R;
import kz.alnenia.app.MyApplication;
import kz.alnenia.models.Image;
import kz.alnenia.models.SelectedAdditionalProduct;
import kz.alnenia.utils.Common;
import kz.alnenia.utils.Constants;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's API; its address and credentials are settings (res/values/servers.xml)
 */
public class ApiRestClient {
    private static final String TAG = "AlneNia.ApiRestClient";

    /**
     * Static and created on first use, so MyApplication's context must already be set by then. The
     * headers are added once and kept for the life of the process.
     */
    private static AsyncHttpClient client;

    private static AsyncHttpClient getClient() {
        if (client == null) {
            Context context = MyApplication.getAppContext();
            client = new AsyncHttpClient();
            client.addHeader("X-REST-USERNAME", context.getString(R.string.api_rest_username));
            client.addHeader("X-REST-PASSWORD", context.getString(R.string.api_rest_password));
        }
        return client;
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, int countryId, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Writes country_id into the caller's own params object, so that RequestParams still
        // carries it after the call.
        params.put("country_id", String.valueOf(countryId));
        post(url, params, responseHandler);
    }

    public static String getAbsoluteUrl(String relativeUrl) {
        // Plain concatenation with no separator added, so api_url and relativeUrl must already
        // form the full path together; for example, "coupon" is appended as it is.
        return MyApplication.getAppContext().getString(R.string.api_url) + relativeUrl;
    }

    /**
     * Reads the values fresh on each call. locale is the full Locale string and country only its
     * region part; for example, the locale ru_KZ gives the country KZ.
     */
    public static RequestParams getDeviceInfo() {
        RequestParams params = new RequestParams();
        params.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("app_version", Common.getAppVersionName(MyApplication.getAppContext()));
        params.put("screen", Common.getScreenSizeName());
        params.put("locale", Locale.getDefault().toString());
        params.put("country", Locale.getDefault().getCountry());
        return params;
    }

    public static RequestParams getDeviceInfo(int countryId) {
        RequestParams params = getDeviceInfo();
        params.put("country_id", String.valueOf(countryId));
        return params;
    }

    /**
     * Reads every field of the order. size, paper, city and contact are dereferenced, so they must
     * be set before the call.
     */
    public static RequestParams getOrderParams(OrderUtils order) {
        RequestParams params = new RequestParams();
        params.put("source", order.getSourceString());
        params.put("size", String.valueOf(order.size.nid));
        params.put("paper", String.valueOf(order.paper.nid));
        params.put("coupon", order.coupon);
        params.put("discount", StringUtils.floatToString(order.discount));
        params.put("shared", order.shared ? "1" : "0");
        params.put("is_full", order.isFull ? "1" : "0");
        params.put("disc", order.includeDisc());
        params.put("city", String.valueOf(order.city.nid));
        params.put("delivery", String.valueOf(order.delivery));
        params.put("payment", String.valueOf(order.payment));
        params.put("name", order.contact.name);
        params.put("phone", order.contact.phone);
        params.put("email", order.contact.email);
        params.put("address", order.contact.address);

        // i counts only selected images, so the indexes stay contiguous. With A selected, B not
        // selected and C selected, A goes out as images[0] and C as images[1].
        int i = 0;
        for (Image image : order.selectedImages) {
            if (!image.selected) continue;

            params.put("images[" + i + "][media_id]", image.mediaId);
            params.put("images[" + i + "][count]", String.valueOf(image.count));
            // Only Instagram orders send the image address; other order types send media_id and
            // count only.
            if (OrderUtils.TYPE == Constants.TYPE_INSTAGRAM) {
                params.put("images[" + i + "][url]", image.standard);
            }
            i++;
        }

        // Reset so that products start at products[0]. Every selected product is sent, with no
        // filter.
        i = 0;
        for (SelectedAdditionalProduct product : order.selectedProducts) {
            params.put("products[" + i + "][id]", String.valueOf(product.product));
            params.put("products[" + i + "][count]", String.valueOf(product.count));
            i++;
        }

        // Taken from the order itself, not from Settings.current_country.
        params.put("country_id", String.valueOf(order.country_id));

        return params;
    }

    /**
     * The line sent to the payment socket server; order 0 is a ping
     */
    public static String getOrderSocketParams(int orderId) {
        try {
            JSONObject json = new JSONObject();
            json.put("order_id", orderId);
            // The trailing newline ends the message as one line. With orderId 42 the result is
            // {"order_id":42} followed by a newline.
            return json.toString() + "\n";
        } catch (JSONException ex) {
            Log.e(TAG, "Could not make socket params", ex);
        }

        // Reached only when JSONException was thrown; the caller then gets null.
        return null;
    }
}
