/*
 * Opens the remote view of the Meeting Room receiver and checks several behaviours: how it sizes
 * the picture, how it forwards touches in control mode, how it saves snapshots, and how it reacts
 * to notifications the receiver sends through JniAgStandIn. Some tests call the activity's layout
 * and clamping methods directly with chosen sizes to check their arithmetic. Taps go through
 * Steps.tap and Host.settle, so posted work has run before each assertion.
 */
package com.quatalio.miraair.bop2;

import static com.quatalio.Steps.MEETING_ROOM;
import static com.quatalio.Steps.openRemoteView;
import static com.quatalio.Steps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quatalio.bop2.BOPCommon.TouchPointerData;
import com.quatalio.miraair.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import host.Host;
import host.JniAgStandIn;
import host.SnapshotStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteViewActivityTest {

    @Rule
    public Host host = new Host();

    /**
     * Builds a one-pointer event at view coordinates x, y, with down time and event time both now
     * and no modifier state.
     */
    MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A single tap on the video shows the controls once the double-tap time has passed. */
    void tapVideo(RemoteViewActivity remote) {
        remote.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        remote.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        // 400 ms is past the platform's 300 ms double-tap timeout, so the pending single tap is
        // handled before the method returns.
        host.elapse(400);
    }

    @Test
    public void remoteViewShowsTheReceiverAndRemoteControlSendsTouchesUntilClosed() {
        RemoteViewActivity remote = openRemoteView(host);
        JniAgStandIn engine = JniAgStandIn.get();
        // The receiver's 1920x1080 picture fits the 320 pixel wide screen.
        assertEquals(180, remote.findViewById(R.id.rv_center).getLayoutParams().height);
        assertNotNull(engine.surface);

        tapVideo(remote);
        assertTrue(remote.controlLayout.isShown());
        tap(host, remote.controlButton);
        // In control mode the touch is sent relative to the 320 × 180 picture: 160 / 320 = 0.5 and
        // 45 / 180 = 0.25.
        remote.textureView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160, 45));
        assertEquals(1, engine.touches.size());
        TouchPointerData pointer = engine.touches.get(0).data[0];
        assertEquals(TouchPointerData.TouchPointerAction.eTouchPointerActionDown, pointer.action);
        assertEquals(0.5f, pointer.x, 0.001f);
        assertEquals(0.25f, pointer.y, 0.001f);

        // Closing control mode hides the control screen and stops forwarding, so the later touch
        // leaves the count at 1.
        tap(host, remote.controlCloseButton);
        remote.textureView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 45));
        assertEquals(1, engine.touches.size());
        assertEquals(View.GONE, remote.findViewById(R.id.rv_control_screen).getVisibility());

        tap(host, remote.backButton);
        assertTrue(remote.isDestroyed());
        // JniAgStandIn logs each call; closing must log jniRemoteViewClose with this receiver's
        // uid.
        assertTrue(engine.calls.stream().anyMatch(call -> call.endsWith("jniRemoteViewClose " + MEETING_ROOM)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveWritesTheSnapshotToPictures() throws IOException {
        RemoteViewActivity remote = openRemoteView(host);
        tapVideo(remote);
        tap(host, remote.saveButton);

        String[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .list((dir, name) -> name.startsWith("Meeting Room_") && name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertEquals("Snapshot saved to Pictures", ShadowToast.getTextOfLatestToast());
        byte[] jpeg = Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), saved[0]).toPath());
        // The point 960, 540 is the middle of a 1920 × 1080 picture; the tolerance of 8 allows for
        // JPEG's lossy compression.
        int pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(960, 540);
        assertEquals(Color.blue(SnapshotStandIn.SCREEN), Color.blue(pixel), 8);
        assertEquals(Color.green(SnapshotStandIn.SCREEN), Color.green(pixel), 8);
    }

    @Test
    public void receiverTurningRemoteViewOffDarkensTheViewAndEndsControl() {
        RemoteViewActivity remote = openRemoteView(host);
        tapVideo(remote);
        tap(host, remote.controlButton);

        // The receiver reports remote view turned off; the notification's fields arrive as key and
        // value pairs, here with enabled given as the string 0.
        JniAgStandIn.get().receiverSends("NotifyClientRemoteViewEnabled", "uid", MEETING_ROOM, "enabled", "0");
        host.settle();
        assertTrue(remote.findViewById(R.id.rv_disabled).isShown());
        // The picture area switches to the disabled background, and control mode is both ended and
        // no longer offered.
        assertEquals(R.drawable.remoteview_disabled, shadowOf(remote.findViewById(R.id.rv_center).getBackground()).getCreatedFromResId());
        assertFalse(remote.controlButton.isEnabled());
        assertFalse(remote.remoteControlActive);
    }

    @Test
    public void clientErrorClosesTheRemoteView() {
        RemoteViewActivity remote = openRemoteView(host);
        JniAgStandIn.get().receiverSends("NotifyClientError", "uid", MEETING_ROOM, "errorCode", -985, "state", 4);
        host.settle();
        assertTrue(remote.isDestroyed());
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp")
    public void videoLayoutFitsTheLargest16By9AreaOfAWideScreen() {
        RemoteViewActivity remote = openRemoteView(host);
        remote.adjustVideoLayout(1280, 720);
        View center = remote.findViewById(R.id.rv_center);
        assertEquals(640, center.getLayoutParams().width);
        assertEquals(360, center.getLayoutParams().height);
        assertEquals(640, remote.findViewById(R.id.ctrl_screen).getLayoutParams().width);
    }

    @Test
    public void panningStaysWithinTheZoomedPicture() {
        RemoteViewActivity remote = openRemoteView(host);
        remote.textureView.setTranslationX(500);
        remote.textureView.setTranslationY(-500);
        // At zoom 1 the picture just fills the view, so no pan is kept and X goes back to 0.
        remote.clampTranslation();
        assertEquals(0f, remote.textureView.getTranslationX(), 0f);

        remote.zoomScale = 2;
        remote.textureView.setTranslationX(500);
        remote.textureView.setTranslationY(-500);
        // At zoom 2 the limits are half the extra size: (2 − 1) × 320 / 2 = 160 across and (2 − 1)
        // × 180 / 2 = 90 down, which gives −90.
        remote.clampTranslation();
        assertEquals(160f, remote.textureView.getTranslationX(), 0f);
        assertEquals(-90f, remote.textureView.getTranslationY(), 0f);
    }
}
