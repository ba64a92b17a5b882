/*
 * Drives the list screen through screen sharing from start to end: connecting to a receiver,
 * answering the screen-capture request, then tapping the control panel's buttons. Each test checks
 * the status text, the button icons and what JniAgStandIn records as sent. The Host rule launches
 * the app on Wi-Fi and lets everything settle after each step. Frame counts come from a Counts
 * object for the current stream that keeps updating, so waits and assertions read its live fields.
 */
package com.quatalio.miraair.bop2;

import static com.quatalio.Steps.MEETING_ROOM;
import static com.quatalio.Steps.BOARD_ROOM;
import static com.quatalio.Steps.enterCode;
import static com.quatalio.Steps.await;
import static com.quatalio.Steps.connect;
import static com.quatalio.Steps.connectAndAllow;
import static com.quatalio.Steps.dialog;
import static com.quatalio.Steps.image;
import static com.quatalio.Steps.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quatalio.bop2.SourceEngine;
import com.quatalio.miraair.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import host.JniAgStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProjectionTest {

    @Rule
    public Host host = new Host();

    @Test
    public void allowingScreenCaptureStartsTheForegroundServiceAndUnlocksThePanel() {
        ListActivity activity = host.launchOnWifi();
        connect(host, activity, "Meeting Room");
        // Connecting alone leaves play disabled; it is enabled only once screen capture has been
        // allowed.
        assertFalse(activity.mControlPanel.playButton.isEnabled());

        // Allowing hands the capture result to the app, after which SourceEngine holds a
        // projection and AGService shows its foreground notification.
        host.answerScreenCapture(true);
        assertNotNull(SourceEngine.SharedInstance().mProjection);
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
        assertTrue(activity.mControlPanel.playButton.isEnabled());
        assertEquals(R.drawable.btn_play, image(activity.mControlPanel.playButton));
    }

    @Test
    public void playPauseResumeAndStopDriveWhatIsSent() {
        ListActivity activity = host.launchOnWifi();
        connectAndAllow(host, activity, "Meeting Room");
        ControlPanel panel = activity.mControlPanel;
        JniAgStandIn engine = JniAgStandIn.get();

        // The play button toggles: this first tap starts sharing, the next pauses and the third
        // resumes, each confirmed by the status text.
        tap(host, panel.playButton);
        assertEquals("Sharing", panel.statusView.getText().toString());
        JniAgStandIn.Counts sent = engine.countsOfCurrentStream();
        // Audio flows from the tone source on its own, but video counts only what screenFrame
        // feeds the encoder, so one key frame must give exactly one video frame and one key frame.
        await(() -> sent.audioFrames > 0);
        host.screenFrame(true);
        await(() -> sent.videoFrames == 1 && sent.keyFrames == 1);

        tap(host, panel.playButton);
        assertEquals("Paused", panel.statusView.getText().toString());
        // The short sleep lets frames already in flight arrive before the audio baseline is read,
        // so the later equality checks only what is sent while paused.
        Host.sleep(50);
        long audio = sent.audioFrames;
        // A frame fed while paused must not be sent: video stays at the one frame from before, and
        // audio does not grow over 100 ms.
        host.screenFrame(false);
        Host.sleep(100);
        assertEquals(audio, sent.audioFrames);
        assertEquals(1, sent.videoFrames);

        tap(host, panel.playButton);
        assertEquals("Sharing", panel.statusView.getText().toString());
        await(() -> sent.audioFrames > audio);

        // Stopping returns the status to Connected and leaves SourceEngine neither capturing nor
        // holding an encoder.
        tap(host, panel.stopButton);
        assertEquals("Connected", panel.statusView.getText().toString());
        assertFalse(SourceEngine.SharedInstance().mCapturing);
        assertNull(SourceEngine.SharedInstance().mEncoder);
    }

    @Test
    public void aReceiverAlreadyShowingFourScreensRefusesTheStream() {
        ListActivity activity = host.launchOnWifi();
        connectAndAllow(host, activity, "Lobby");
        tap(host, activity.mControlPanel.playButton);
        // The refusal shows as a dialog whose title, message and button texts come in this order,
        // and sharing does not start.
        assertEquals(asList("Warning", "The device is already showing the maximum number of screens.", "OK"), dialog());
        assertEquals("Connected", activity.mControlPanel.statusView.getText().toString());
    }

    @Test
    public void audioButtonMutesAndUnmutesTheSound() {
        ListActivity activity = host.launchOnWifi();
        connectAndAllow(host, activity, "Meeting Room");
        ControlPanel panel = activity.mControlPanel;
        tap(host, panel.playButton);
        JniAgStandIn.Counts sent = JniAgStandIn.get().countsOfCurrentStream();
        await(() -> sent.audioFrames > 0);

        // Muting is checked in two ways: JniAgStandIn marks the receiver muted, and audio frames
        // stop growing for 100 ms; unmuting clears the flag and frames resume.
        tap(host, panel.audioButton);
        assertTrue(JniAgStandIn.get().receiver(MEETING_ROOM).muted);
        assertEquals(R.drawable.btn_audio_close, image(panel.audioButton));
        long audio = sent.audioFrames;
        Host.sleep(100);
        assertEquals(audio, sent.audioFrames);

        tap(host, panel.audioButton);
        assertFalse(JniAgStandIn.get().receiver(MEETING_ROOM).muted);
        assertEquals(R.drawable.btn_audio_open, image(panel.audioButton));
        await(() -> sent.audioFrames > audio);
    }

    @Test
    public void fullScreenButtonSwitchesBetweenFullScreenAndAutomaticLayout() {
        ListActivity activity = host.launchOnWifi();
        connect(host, activity, "Board Room");
        // This receiver needs a code: after it is entered the app asks for permissions, which are
        // granted before the screen-capture request is answered.
        LoginDialog login = activity.loginDialog;
        enterCode(login, "4821");
        tap(host, login.okButton);
        host.answerPermissions(activity, true);
        host.answerScreenCapture(true);
        ControlPanel panel = activity.mControlPanel;
        tap(host, panel.playButton);
        assertEquals(R.drawable.btn_fullscreen, image(panel.fullScreenButton));

        tap(host, panel.fullScreenButton);
        // The first tap sets the receiver's position to 2 with the unfullscreen icon; the second
        // sets it back to 1 with the fullscreen icon.
        assertEquals(2, JniAgStandIn.get().receiver(BOARD_ROOM).position);
        assertEquals(R.drawable.btn_unfullscreen, image(panel.fullScreenButton));

        tap(host, panel.fullScreenButton);
        assertEquals(1, JniAgStandIn.get().receiver(BOARD_ROOM).position);
        assertEquals(R.drawable.btn_fullscreen, image(panel.fullScreenButton));
    }
}
