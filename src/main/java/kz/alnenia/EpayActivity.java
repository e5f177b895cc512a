/*
 * Runs the payment step for the current order. onCreate loads the payment page given in the "url"
 * extra into a WebView and, on a background thread, opens a socket client and sends the order's
 * socket parameters. EpayHandler receives the socket reply and, when it says "continue", marks the
 * order paid and shows the continue button on the UI thread. Leaving with Back asks the server to
 * cancel the order. Cookies are cleared before any page loads, so no earlier session is sent with
 * the payment page.
 */
package kz.alnenia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;

import kz.alnenia.api.ApiRestClient;
import kz.alnenia.app.BaseActivity;
import kz.alnenia.listeners.NioExceptionListener;
import kz.alnenia.models.Order;
import kz.alnenia.nio.NioClient;
import kz.alnenia.nio.RspHandler;
import kz.alnenia.utils.Common;
import kz.alnenia.utils.OrderUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EpayActivity extends BaseActivity {

    final public static String TAG = "AlneNia.EpayActivity";

    WebView webView;
    ProgressBar progress;
    RelativeLayout continueWrapper;

    private NioClient socketClient;
    private Order order;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epay);

        // The order is read before the early return below, because onBackPressed and EpayHandler
        // both use order.nid and order.
        order = OrderUtils.getInstance(this).getOrder();

        setUi();
        removeCookies();

        final String url = getIntent().getStringExtra("url");
        // Without a URL or with an order id of 0, the page stays blank and no socket is opened,
        // although the Back button still posts a cancel for that id.
        if (url == null || url.isEmpty() || order.nid == 0) {
            return;
        }

        // onCreate already runs on the UI thread, so runOnUiThread runs this load at once rather
        // than queuing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });

        // Socket setup and the wait for a reply block, so they run on a separate thread. Running
        // them here would freeze the UI thread.
        Thread socketThread = new Thread() {
            @Override
            public void run() {
                try {
                    socketClient = new NioClient(new NioExceptionListener() {
                        @Override
                        public void onFinishConnectionException() {
                        }
                    });
                    // The client's loop runs on a daemon thread, so it does not keep the process
                    // alive on its own.
                    Thread t = new Thread(socketClient);
                    t.setDaemon(true);
                    t.start();

                    // If no socket parameters come back for this order, nothing is sent and this
                    // thread ends without waiting.
                    String data = ApiRestClient.getOrderSocketParams(order.nid);
                    if (data != null) {
                        EpayHandler handler = new EpayHandler();
                        socketClient.send(data.getBytes(), handler);
                        handler.waitForResponse();
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "Error initiating socket client", ex);
                }
            }
        };
        socketThread.start();
    }

    @Override
    public void onBackPressed() {
        // Cancel the order on the server before leaving
        ApiRestClient.post("order/" + order.nid +"/cancel", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUi() {
        ab.setTitle(getString(R.string.ac_epay));

        progress = (ProgressBar) findViewById(R.id.prgLoading);

        webView = (WebView) findViewById(R.id.webEpayPage);
        // Scale 1 together with overview mode and a wide viewport zooms out so the whole page
        // width fits on screen.
        webView.setInitialScale(1);

        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setLoadWithOverviewMode(true);
        setting.setUseWideViewPort(true);
        setting.setBuiltInZoomControls(true);
        webView.clearCache(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                // Page alerts appear as a native dialog titled with the payment error string. The
                // dialog cannot be cancelled, so OK is the only way out, and it calls
                // result.confirm() to release the page's script.
                new AlertDialog.Builder(context)
                    .setTitle(getString(R.string.epay_error_title))
                    .setMessage(message)
                    .setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                result.confirm();
                            }
                        }
                    )
                    .setCancelable(false)
                    .create()
                    .show();
                // Returning true tells the WebView the alert is handled here, so it shows no
                // dialog of its own.
                return true;
            }
        });

        webView.setWebViewClient(new EpayWebViewClient());

        continueWrapper = (RelativeLayout) findViewById(R.id.continueWrapper);
        Button btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.startMainActivity(context, true);
            }
        });
    }

    private void removeCookies() {
        // createInstance is called before CookieManager is used, then every WebView cookie is
        // removed.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    private class EpayWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progress.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load rather than continuing.
            handler.cancel();
        }
    }

    /**
     * Receives socket replies for the order on the socket thread. The reply is stored, and any
     * thread waiting on this handler's monitor is woken, before it is parsed.
     */
    private class EpayHandler extends RspHandler {
        @Override
        public synchronized boolean handleResponse(byte[] rsp) {
            this.rsp = rsp;
            notify();

            // Returns false only when the reply parses and has success true with an action other
            // than "continue". A reply with success false, or one that cannot be parsed, returns
            // true. Example: {"success":true,"action":"continue"} marks the order paid and returns
            // true, while {"success":true,"action":"wait"} returns false.
            boolean handleResponse = true;
            String response = new String(this.rsp);

            // Here we create json object from String
            try {
                JSONObject jObject = new JSONObject(response);
                // getBoolean and getString throw JSONException if the key is missing, so such a
                // reply is logged and returns true.
                if (jObject.getBoolean("success")) {
                    if (jObject.getString("action").equals("continue"))
                    // Called from the socket thread, so the UI is updated on the ui-thread
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            order.setPaid();
                            continueWrapper.setVisibility(View.VISIBLE);
                        }
                    });
                    else {
                        handleResponse = false;
                    }
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Error creating json or parsing from socket response", ex);
            }

            return handleResponse;
        }
    }
}
