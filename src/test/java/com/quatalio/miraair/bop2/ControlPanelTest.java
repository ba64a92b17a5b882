/*
 * Checks the ControlPanel that ListActivity holds as lock and unlock events, state numbers and
 * stream layouts reach it: which buttons are enabled and which drawable each one shows, read back
 * with Steps.image. Play and stop depend on the screen capture grant, which panel() fakes by
 * setting AGHelper fields directly. The last test clicks play in different states and reads the
 * engine calls recorded by JniAgStandIn.
 */
package com.quatalio.miraair.bop2;

import static com.quatalio.Steps.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quatalio.bop2.AGHelper;
import com.quatalio.bop2.event.BaseEvent;
import com.quatalio.miraair.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import host.JniAgStandIn;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {
    @Rule
    public Host host = new Host();

    /**
     * A resultCode of -1 (Activity.RESULT_OK), together with the matching request code and an
     * empty Intent, makes the helper treat capture as granted without a prompt.
     */
    ControlPanel panel(boolean captureGranted) {
        host.launch();
        if (captureGranted) {
            AGHelper helper = AGHelper.SharedInstance();
            helper.projectionRequestCode = AGHelper.REQUEST_CODE;
            helper.resultCode = -1;
            helper.resultData = new Intent();
        }
        return ListActivity.mControlPanel;
    }

    @Test
    public void playAndStopAreEnabledOnlyWhenUnlockedWithScreenCaptureGranted() {
        ControlPanel panel = panel(false);
        assertFalse(panel.playButton.isEnabled());
        // When the panel is unlocked but the grant is missing, play and stop stay disabled.
        panel.onUnlockEvent(new BaseEvent("A"));
        assertFalse(panel.playButton.isEnabled());
        assertFalse(panel.stopButton.isEnabled());

        panel = panel(true);
        panel.onUnlockEvent(new BaseEvent("A"));
        assertTrue(panel.playButton.isEnabled());
        assertTrue(panel.stopButton.isEnabled());
        assertEquals(R.drawable.btn_play, image(panel.playButton));

        // Locking disables play and swaps each icon for its inactive drawable.
        panel.onLockEvent(new BaseEvent("A"));
        assertFalse(panel.playButton.isEnabled());
        assertEquals(R.drawable.btn_play_inactive, image(panel.playButton));
        assertEquals(R.drawable.btn_stop_inactive, image(panel.stopButton));
    }

    @Test
    public void playIconShowsPauseWhileProjecting() {
        ControlPanel panel = panel(true);
        panel.onUnlockEvent(new BaseEvent("A"));
        // State 5 shows the pause icon; state 6 shows the play icon and sets paused; state 4 sets
        // stopped; a locked panel in state 5 shows the inactive pause icon.
        panel.setState(5);
        assertEquals(R.drawable.btn_pause, image(panel.playButton));
        panel.setState(6);
        assertEquals(R.drawable.btn_play, image(panel.playButton));
        assertTrue(panel.paused);
        panel.setState(4);
        assertTrue(panel.stopped);
        panel.locked = true;
        panel.setState(5);
        assertEquals(R.drawable.btn_pause_inactive, image(panel.playButton));
    }

    @Test
    public void fullScreenNeedsProjectingBesideOthersOnAnUnlockedPanel() {
        ControlPanel panel = panel(true);
        panel.onUnlockEvent(new BaseEvent("A"));
        panel.setState(5);
        // With the last layout argument at 1, full screen stays disabled even in state 5; at 2 it
        // is enabled, and a 1920x1080 layout with 2 as the second argument switches the panel into
        // full screen mode with the unfullscreen icon.
        panel.setStreamLayout(1, 1, 0, 0, 960, 540, 1);
        assertFalse(panel.fullScreenButton.isEnabled());

        panel.setStreamLayout(1, 1, 0, 0, 960, 540, 2);
        assertTrue(panel.fullScreenButton.isEnabled());
        assertEquals(R.drawable.btn_fullscreen, image(panel.fullScreenButton));
        panel.setStreamLayout(1, 2, 0, 0, 1920, 1080, 2);
        assertTrue(panel.fullScreenMode);
        assertEquals(R.drawable.btn_unfullscreen, image(panel.fullScreenButton));

        panel.onLockEvent(new BaseEvent("A"));
        assertFalse(panel.fullScreenButton.isEnabled());
        assertEquals(R.drawable.btn_unfullscreen_inactive, image(panel.fullScreenButton));
        panel.onUnlockEvent(new BaseEvent("A"));
        // After state 4, the same layout that enabled the button before leaves it disabled.
        panel.setState(4);
        panel.setStreamLayout(1, 1, 0, 0, 960, 540, 2);
        assertFalse(panel.fullScreenButton.isEnabled());
    }

    @Test
    public void playButtonPlaysResumesInItsLayoutOrPauses() {
        ControlPanel panel = panel(true);
        ControlPanel.mUID = "A";
        // With no state set, the click plays; in state 6 with full screen mode on, it resumes with
        // 2 instead of 1; in state 5, it pauses.
        panel.playButton.performClick();
        panel.setState(6);
        panel.fullScreenMode = true;
        panel.playButton.performClick();
        panel.setState(5);
        panel.playButton.performClick();
        host.settle();

        java.util.List<String> calls = JniAgStandIn.get().calls;
        // The trailing newline makes each match end at the argument, so "jniPlay A 1" cannot match
        // a call with a longer argument.
        assertTrue(calls.toString(), String.join("\n", calls).contains("jniPlay A 1\n"));
        assertTrue(calls.toString(), String.join("\n", calls).contains("jniResume A 2\n"));
        assertTrue(calls.toString(), calls.get(calls.size() - 1).endsWith("jniPause A"));
    }
}
