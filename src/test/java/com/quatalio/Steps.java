package com.quatalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatalio.miraair.R;
import com.quatalio.miraair.bop2.ListActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;

/** What a user does and sees, for the tests. */
public class Steps {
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

    /** Waits up to two seconds for what a media thread does. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 2000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.sleep(10);
        }
    }
}
