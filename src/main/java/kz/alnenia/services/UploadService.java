/*
 * Uploads the not-yet-sent images of one order as multipart POSTs on a background thread, showing
 * progress in a notification and in broadcasts. onStartCommand loads the order and images,
 * prepares the notification builder and starts the worker. The worker posts each selected image
 * through postFile and stamps sentAt on each image whose response body contains "success". Every
 * chunk written through the wrapped entity advances the shared progress counter, which drives both
 * the notification bar and UPLOAD_ACTION broadcasts. onDestroy clears isActive so the worker stops
 * before its next image.
 */
package kz.alnenia.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

import kz.alnenia.R;
import kz.alnenia.UploadActivity;
import kz.alnenia.api.ApiRestClient;
import kz.alnenia.models.Image;
import kz.alnenia.models.Order;
import kz.alnenia.utils.Common;
import kz.alnenia.utils.OrderUtils;
import kz.alnenia.utils.Settings;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.HttpClientBuilder;

public class UploadService extends Service {

    private static final String TAG = "AlneNia.UploadService";
    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile. Once
     * it is false the worker stops before its next image and skips all final steps.
     */
    private volatile boolean isActive = true;
    private Context context = this;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * progress counts the bytes written so far across all images of one run and is reset in
     * onStartCommand. filesLength is the total from OrderUtils.getFilesLength and serves as the
     * 100 % mark.
     */
    private int progress, filesLength;
    private Order order;
    /**
     * The progress notification and the finished notification share this one id, so each replaces
     * the other.
     */
    public static final int N_ID = 1;

    /**
     * UPLOAD_ACTION broadcasts carry the finished and progress extras. ERROR_ACTION broadcasts
     * carry error = true.
     */
    public static final String UPLOAD_ACTION = "kz.alnenia.UPLOAD_ACTION";
    public static final String ERROR_ACTION = "kz.alnenia.ERROR_ACTION";

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras default to 0. The URL embeds the order's server id, so orderServerId 42
        // gives the absolute form of order/42/image.
        long orderId = intent.getLongExtra("orderId", 0);
        order = Order.getById(orderId);
        final int orderServerId = intent.getIntExtra("orderServerId", 0);
        final String url = ApiRestClient.getAbsoluteUrl("order/" + orderServerId + "/image");
        final ArrayList<Image> images = Image.getNotSent(orderId);

        progress = 0;
        // The builder is only configured here. Nothing is shown until the first written chunk
        // calls notify with it.
        if (images != null && images.size() > 0) {
            Intent i = new Intent(context, UploadActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setContentTitle(getString(R.string.images_uploading_title))
                    .setContentText(getString(R.string.upload_in_progress))
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                    .setOngoing(true)
                    .setContentIntent(pi);

            // Computed before the thread starts so the first chunk can already turn its byte count
            // into a percentage.
            filesLength = OrderUtils.getFilesLength(images);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    order.setUploading();
                    Settings.setUploading(context, orderServerId);
                    // failed records any unsuccessful image but does not end the loop, so the
                    // remaining images are still tried.
                    boolean failed = false;

                    for (Image image : images) {
                        if (!isActive) {
                            break;
                        }
                        // Unselected images are skipped. They get no sentAt stamp and do not mark
                        // the run as failed.
                        if (!image.selected) {
                            continue;
                        }

                        try {
                            String result = postFile(image, url);
                            if (result == null) {
                                Log.e("Error on uploading", "null");
                                failed = true;
                            } else {
                                // Success is read from the response text: any body containing
                                // "success" counts. Anything else, including an empty body, fails
                                // this image.
                                if(result.contains("success")) {
                                    image.sentAt = new Date();
                                    image.save();
                                } else {
                                    failed = true;
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Upload exception", e);
                            failed = true;
                        }
                    }

                    // After onDestroy the worker exits without broadcasting or calling stopSelf.
                    if (!isActive) {
                        return;
                    }

                    // If no image failed but Common.hasNetwork is false, neither branch runs and
                    // the order is not marked uploaded. The service still stops.
                    if (failed) {
                        sendError();
                    } else if (Common.hasNetwork()) {
                        order.setUploaded();
                        Settings.setUploaded(context);

                        // The ongoing progress notification is cancelled and replaced, under the
                        // same id, by a dismissable one with sound and vibration.
                        notificationManager.cancel(N_ID);
                        Intent i = new Intent(context, UploadActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
                        notificationBuilder = new NotificationCompat.Builder(context);
                        notificationBuilder.setContentTitle(getString(R.string.images_uploading_title))
                                .setContentText(getString(R.string.upload_finished))
                                .setSmallIcon(R.drawable.ic_stat_notification)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                                .setContentIntent(pi)
                                .setAutoCancel(true);
                        notificationManager.notify(N_ID, notificationBuilder.build());

                        sendUpdate(true, 100);
                    }
                    // Runs after both success and failure.
                    stopSelf();
                }
            };
            thread.start();
        } else {
            // When there are no unsent images, listeners get finished false and progress -1, and
            // no worker thread starts.
            sendUpdate(false, -1);
        }

        // With START_NOT_STICKY the system does not restart the service after its process is
        // killed, so onStartCommand never gets a null intent from a restart.
        return START_NOT_STICKY;
    }

    private void sendUpdate(boolean finished, int progress) {
        Intent i = new Intent();
        i.setAction(UploadService.UPLOAD_ACTION);
        i.putExtra("finished", finished);
        i.putExtra("progress", progress);
        sendBroadcast(i);
    }

    /**
     * Sends one multipart POST for image and returns the trimmed response body. It returns null
     * when the file is missing or the request threw. A new HttpClient is built on every call.
     * Timeouts also broadcast ERROR_ACTION, and the worker later sends another one when it sees
     * the failure. Other exceptions are only logged.
     */
    public String postFile(Image image, String url) throws Exception {
        HttpPost httppost = new HttpPost(url);
        final HttpClient httpclient = HttpClientBuilder.create().build();
        final HttpEntity multipartEntity;
        HttpResponse response = null;

        httppost.setHeader("X-REST-USERNAME", "YOUR_REST_USERNAME");
        httppost.setHeader("X-REST-PASSWORD", "YOUR_REST_PASSWORD");
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // A cropped image sends its cropped copy and any other image sends the standard file. The
        // cropped text field tells the server which one it got.
        String path = image.standard;
        if (image.cropped) {
            path = image.cropPath;
        }

        File f = new File(path);
        // A missing file skips the request entirely and yields null, which the worker counts as a
        // failure.
        if (f.exists()) {
            final FileBody fb = new FileBody(f);

            builder.addTextBody("count", String.valueOf(image.count));
            builder.addTextBody("cropped", (image.cropped ? "1" : "0"));
            builder.addPart("file", fb);
            multipartEntity = builder.build();

            try {
                // Forwards every HttpEntity call to the built multipart entity except writeTo,
                // which routes the bytes through a progress-counting stream.
                class ProgressiveEntity implements HttpEntity {
                    @Override
                    public void consumeContent() throws IOException {
                        multipartEntity.consumeContent();
                    }

                    @Override
                    public InputStream getContent() throws IOException, IllegalStateException {
                        return multipartEntity.getContent();
                    }

                    @Override
                    public Header getContentEncoding() {
                        return multipartEntity.getContentEncoding();
                    }

                    @Override
                    public long getContentLength() {
                        return multipartEntity.getContentLength();
                    }

                    @Override
                    public Header getContentType() {
                        return multipartEntity.getContentType();
                    }

                    @Override
                    public boolean isChunked() {
                        return multipartEntity.isChunked();
                    }

                    @Override
                    public boolean isRepeatable() {
                        return multipartEntity.isRepeatable();
                    }

                    @Override
                    public boolean isStreaming() {
                        return multipartEntity.isStreaming();
                    }

                    @Override
                    public void writeTo(OutputStream outstream) throws IOException {
                        // Wraps the stream and logs write errors instead of throwing them
                        class ProxyOutputStream extends FilterOutputStream {
                            public ProxyOutputStream(OutputStream proxy) {
                                super(proxy);
                            }

                            /**
                             * Each override here catches the IOException, so a failed write, flush
                             * or close is only logged and the caller sees no error.
                             */
                            @Override
                            public void write(int idx) {
                                try {
                                    out.write(idx);
                                } catch (IOException e) {
                                    Log.e("Error on post", "write 1");
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void write(byte[] bts) {
                                try {
                                    out.write(bts);
                                } catch (IOException e) {
                                    Log.e("Error on post", "write 2");
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void write(byte[] bts, int off, int len) {
                                try {
                                    out.write(bts, off, len);
                                } catch (IOException e) {
                                    Log.e("Error on post", "write 3");
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void flush() {
                                try {
                                    out.flush();
                                } catch (IOException e) {
                                    Log.e("Error on post", "flush");
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void close() {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    Log.e("Error on post", "close");
                                    e.printStackTrace();
                                }
                            }
                        }

                        try {
                            class ProgressiveOutputStream extends ProxyOutputStream {
                                public ProgressiveOutputStream(OutputStream proxy) {
                                    super(proxy);
                                }

                                /**
                                 * Splits each block into 20480-byte chunks and reports after each
                                 * one. For len 50000 the chunks are 20480, 20480 and 9040. With
                                 * filesLength 100000 and progress starting at 0, the broadcasts
                                 * carry 20, 40 and 50.
                                 */
                                @Override
                                public void write(byte[] b, int off, int len) {
                                    int remainer = len;
                                    int st = off;
                                    int buff = 20480;

                                    while(remainer > 0) {
                                        if(remainer < buff) {
                                            buff = remainer;
                                        }

                                        try {
                                            // Writes straight to the wrapped stream, not through
                                            // ProxyOutputStream.write. On an error it broadcasts
                                            // ERROR_ACTION, but the loop still counts the chunk
                                            // and goes on.
                                            out.write(b, st, buff);
                                        } catch (Exception e) {
                                            Log.e(TAG, "Error error");
                                            sendError();
                                        }
                                        remainer = remainer - buff;
                                        st = st + buff;
                                        progress = progress + buff;
                                        // The notification bar uses raw byte counts. The broadcast
                                        // uses the percentage cast to int, which truncates toward
                                        // zero.
                                        notificationBuilder.setProgress(filesLength, progress, false);
                                        notificationManager.notify(N_ID, notificationBuilder.build());
                                        sendUpdate(false, (int) ((progress / (float) filesLength) * 100));
                                    }

                                }
                            }
                            // Any exception from writing the multipart body is rethrown as an
                            // IOException, so the HTTP client sees a write failure.
                            multipartEntity.writeTo(new ProgressiveOutputStream(outstream));
                        } catch (Exception e) {
                            Log.e("ProgressiveOutputStream", "ProgressiveOutputStream");
                            throw new IOException(e);
                        }
                    }
                }

                ProgressiveEntity progressiveEntity = new ProgressiveEntity();
                httppost.setEntity(progressiveEntity);
                response = httpclient.execute(httppost);
            } catch (ConnectTimeoutException e) {
                Log.e("Timeout Exception: ", "");
                sendError();
            } catch (SocketTimeoutException e) {
                Log.e("Timeout Exception: ", "");
                sendError();
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection ");
            }
            // After any caught exception response is still null, so getContent returns null.
            return getContent(response);
        }

        return null;
    }

    /**
     * Only broadcasts the error. It neither stops the worker nor stops the service.
     */
    private void sendError() {
        Intent i = new Intent();
        i.setAction(UploadService.ERROR_ACTION);
        i.putExtra("error", true);
        sendBroadcast(i);
    }

    /**
     * Reads the whole body line by line, joining lines with newlines and trimming the ends, so a
     * body of "ok\n" becomes "ok". A null response gives null.
     */
    public static String getContent(HttpResponse response) throws IOException {
        BufferedReader rd;

        if(response != null) {
            rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            String body = "";
            String content = "";

            while ((body = rd.readLine()) != null) {
                content += body + "\n";
            }
            rd.close();

            return content.trim();
        } else {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // Stops the worker before its next image. An image already being sent is not interrupted.
        isActive = false;
        Log.v("DEBUG", "IS DESTROYING");

        Settings.getInstance(this).setIsUploading(false);

        Intent i = new Intent(this, UploadActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentIntent(pi)
                .setAutoCancel(true);

        // notificationManager is only set once images were found, so it can be null here.
        // cancelAll removes every notification this app has posted.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        Log.i(TAG, "Notification finished.");
        super.onDestroy();
    }
}
