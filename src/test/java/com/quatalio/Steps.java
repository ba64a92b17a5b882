package com.quatalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatalio.miraair.R;
import com.quatalio.miraair.bop2.ListActivity;
import com.quatalio.miraair.bop2.LoginDialog;
import com.quatalio.miraair.bop2.RemoteViewActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;

/** What a user does and sees, for the tests, with the receivers of stubs/receivers.json. */
public class Steps {
    public static final String MEETING_ROOM = "02:00:7F:00:00:02";
    public static final String BOARD_ROOM = "02:00:7F:00:00:03";
    public static final String LOBBY = "02:00:7F:00:00:04";

    public static View row(ListActivity activity, String name) {
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            View row = activity.recyclerView.getChildAt(i);
            if (((TextView) row.findViewById(R.id.device_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(activity));
    }

    public static List<String> rows(ListActivity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            names.add(((TextView) activity.recyclerView.getChildAt(i).findViewById(R.id.device_name)).getText().toString());
        }
        return names;
    }

    public static void tap(Host host, View view) {
        assertTrue(view + " is enabled", view.isEnabled());
        view.performClick();
        host.settle();
    }

    /** Connects to a receiver without a login code from its row. */
    public static void connect(Host host, ListActivity activity, String name) {
        tap(host, row(activity, name).findViewById(R.id.connect_bt));
    }

    /** Connected, with record-audio and screen capture allowed: ready to project. */
    public static void connectAndAllow(Host host, ListActivity activity, String name) {
        connect(host, activity, name);
        host.answerPermissions(activity, true);
        host.answerScreenCapture(true);
    }

    /** Types a login code, one digit a box. */
    public static void enterCode(LoginDialog login, String code) {
        login.firstCodeText.setText(code.substring(0, 1));
        login.secondCodeText.setText(code.substring(1, 2));
        login.thirdCodeText.setText(code.substring(2, 3));
        login.fourthCodeText.setText(code.substring(3, 4));
    }

    /** Connected to Meeting Room, its remote view open on a video surface the size of the screen. */
    public static RemoteViewActivity openRemoteView(Host host) {
        ListActivity activity = host.launchOnWifi();
        connect(host, activity, "Meeting Room");
        tap(host, activity.mControlPanel.remoteViewButton);
        RemoteViewActivity remote = host.top();
        remote.onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        host.settle();
        return remote;
    }

    public static void type(Host host, TextView field, String text) {
        field.setText(text);
        host.settle();
    }

    public static void key(Host host, View view, int keyCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        host.settle();
    }

    public static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The texts of the dialog on top, or none when no dialog shows. */
    public static List<String> dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? Host.texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    /** Waits up to five seconds for what a media thread does. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.sleep(10);
        }
    }
}
