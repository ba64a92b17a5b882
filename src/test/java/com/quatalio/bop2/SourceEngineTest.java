/*
 * Runs SourceEngine inside a launched host and checks the encoded frame size, what start needs
 * before it succeeds, and how muting holds audio back. The Steps helpers connect and tap through
 * the UI. JniAgStandIn counts the frames sent for the current stream, and those counts change over
 * time, so the audio checks poll them with await instead of reading them once.
 */
package com.quatalio.bop2;

import static com.quatalio.Steps.await;
import static com.quatalio.Steps.connect;
import static com.quatalio.Steps.connectAndAllow;
import static com.quatalio.Steps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatalio.miraair.bop2.ListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import host.JniAgStandIn;

@RunWith(RobolectricTestRunner.class)
public class SourceEngineTest {
    @Rule
    public Host host = new Host();

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xhdpi")
    public void aLargeScreenIsEncodedScaledDownTo1080Lines() {
        host.launch();
        assertEquals(1728, SourceEngine.SharedInstance().mVideoWidth);
        assertEquals(1080, SourceEngine.SharedInstance().mVideoHeight);
    }

    @Test
    public void startNeedsTheCaptureGrantAndAnOpenedSource() {
        ListActivity activity = host.launchOnWifi();
        connect(host, activity, "Meeting Room");
        AGHelper.SharedInstance().play("02:00:7F:00:00:02", 1);
        host.settle();
        // Play that arrives before the screen capture grant is answered with a NotInitialized
        // source result sent back to the engine.
        assertTrue(String.join("\n", JniAgStandIn.get().calls).contains("jniNotifySourcResult 2 " + ErrorCode.NotInitialized));

        host.answerScreenCapture(true);
        SourceEngine engine = SourceEngine.SharedInstance();
        // Even with the grant given, start fails until openSource has run.
        assertEquals(ErrorCode.NotInitialized, engine.start());
        engine.openSource();
        assertEquals(ErrorCode.Success, engine.start());
        assertTrue(engine.mCapturing);
    }

    @Test
    public void silentMuteHoldsTheSoundBackUntilUnmutedOrANewStream() {
        ListActivity activity = host.launchOnWifi();
        connectAndAllow(host, activity, "Meeting Room");
        tap(host, activity.mControlPanel.playButton);
        JniAgStandIn.Counts sent = JniAgStandIn.get().countsOfCurrentStream();
        await(() -> sent.audioFrames > 0);

        SourceEngine engine = SourceEngine.SharedInstance();
        engine.muteSource();
        // The 50 ms pause lets frames already under way be counted before the sample is taken;
        // over the next 100 ms the count must not move, while the audio thread stays alive.
        Host.sleep(50);
        long audio = sent.audioFrames;
        Host.sleep(100);
        assertEquals(audio, sent.audioFrames);
        assertNotNull(engine.mAudioThread);
        engine.unmuteSource();
        await(() -> sent.audioFrames > audio);

        // Muting, then stopping and playing again, starts a new stream whose audio flows, so the
        // mute does not carry over to it.
        engine.muteSource();
        tap(host, activity.mControlPanel.stopButton);
        tap(host, activity.mControlPanel.playButton);
        JniAgStandIn.Counts next = JniAgStandIn.get().countsOfCurrentStream();
        await(() -> next.audioFrames > 0);
    }
}
