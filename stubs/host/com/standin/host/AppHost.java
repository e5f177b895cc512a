/*
 * The start: stands in for the phone that launches the app. It starts the stand-in server (unless
 * -Dserver=off, or one already listens), launches MyApplication and MainActivity under Robolectric
 * as the launcher would, answers the first launch's country question like a user (-Dcountry=1 or
 * 2; as long as the device's own country is not served) and prints what the main screen shows.
 * Run it with the README's start command; surefire's test patterns leave it out of the tests.
 */
package com.standin.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.standin.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import kz.alnenia.MainActivity;
import kz.alnenia.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        StandInServer server = null;
        if (!"off".equals(System.getProperty("server"))) {
            server = new StandInServer(StandInServer.DEFAULT_HTTP_PORT, StandInServer.DEFAULT_SOCKET_PORT);
            try {
                server.start();
                System.out.println("Stand-in server at " + server.baseUrl());
            } catch (BindException ex) {
                System.out.println("A server already listens on the stand-in ports: using it");
                server = null;
            }
        }

        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();

        AlertDialog question = showingAlert();
        if (question != null && question.getListView() != null) {
            System.out.println(describe(activity));
            int country = Integer.parseInt(System.getProperty("country", "1"));
            System.out.println("The user picks country " + country);
            shadowOf(question).clickOnItem(country - 1);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            settle();
        }
        System.out.println(describe(activity));

        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until no progress dialog has shown for a while, or 30 seconds pass. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    quietSince = System.currentTimeMillis();
                }
            }
            Thread.sleep(50);
        }
    }

    public static AlertDialog showingAlert() {
        AlertDialog alert = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                alert = (AlertDialog) dialog;
            }
        }
        return alert;
    }

    /** What the screen shows: its title, the visible buttons, the news badge, dialogs and the last toast. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        List<String> buttons = new ArrayList<>();
        collectButtons(activity.findViewById(android.R.id.content), buttons);
        out.append("Buttons: ").append(buttons).append("\n");
        View badge = activity.findViewById(R.id.badgeWrapper);
        if (badge != null) {
            out.append("Unread news badge: ").append(badge.isShown()
                    ? ((TextView) activity.findViewById(R.id.txtCounter)).getText() : "hidden").append("\n");
        }
        AlertDialog alert = showingAlert();
        if (alert != null) {
            out.append("Dialog: ").append(shadowOf(alert).getTitle()).append(" / ").append(shadowOf(alert).getMessage());
            ListView items = alert.getListView();
            for (int i = 0; items != null && items.getAdapter() != null && i < items.getAdapter().getCount(); i++) {
                out.append("\n  item: ").append(items.getAdapter().getItem(i));
            }
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    out.append("\n  button: ").append(button.getText());
                }
            }
            out.append("\n");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        return out.toString();
    }

    private static void collectButtons(View view, List<String> buttons) {
        if (view == null || !view.isShown()) {
            return;
        }
        if (view instanceof Button) {
            buttons.add(((Button) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectButtons(group.getChildAt(i), buttons);
            }
        }
    }
}
