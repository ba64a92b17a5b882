/*
 * Feeds JSON messages to AG.handleJsonMessage and checks both the returned codes and the broadcast
 * intents that follow, read from Robolectric's record of sent broadcasts. Tests that need
 * broadcasts or a connection launch the host first. The last test checks the gate on sendAudio and
 * sendVideo: they return NotInitialized before launch, and Fault until the receiver being
 * connected reports that it is connected.
 */
package com.quatalio.bop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AGTest {
    @Rule
    public Host host = new Host();

    /**
     * Collects every broadcast sent so far whose action equals the given one, in sending order, so
     * a test can take the first or the last.
     */
    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void messagesWithoutMethodOrNotJsonAreInvalid() {
        AG ag = AG.SharedInstance();
        // A message with no METHOD, or text that is not JSON, is Invalid, while a well-formed but
        // unknown METHOD still returns Success.
        assertEquals(ErrorCode.Invalid, ag.handleJsonMessage("{\"PARAMS\":{}}"));
        assertEquals(ErrorCode.Invalid, ag.handleJsonMessage("SetState"));
        assertEquals(ErrorCode.Success, ag.handleJsonMessage("{\"METHOD\":\"NoSuchMethod\"}"));
    }

    @Test
    public void messagesMissingARequiredKeySendNothing() {
        host.launch();
        AG ag = AG.SharedInstance();
        // Each of these four messages either lacks a key the handler requires or has a PARAMS that
        // is not an object, so no broadcast may follow.
        ag.handleJsonMessage("{\"METHOD\":\"SetState\",\"PARAMS\":{\"uid\":\"A\",\"oldState\":2}}");
        ag.handleJsonMessage("{\"METHOD\":\"SetState\",\"PARAMS\":\"A\"}");
        ag.handleJsonMessage("{\"METHOD\":\"NotifyClientError\",\"PARAMS\":{\"uid\":\"A\",\"errorCode\":-985}}");
        ag.handleJsonMessage("{\"METHOD\":\"SetStreamLayout\",\"PARAMS\":{\"uid\":\"A\",\"streamId\":1,\"position\":1,"
                + "\"x\":0,\"y\":0,\"width\":9,\"height\":9}}");
        assertTrue(broadcasts("AG_SET_STATE").isEmpty());
        assertTrue(broadcasts("AG_CLIENT_ERROR").isEmpty());
        assertTrue(broadcasts("AG_SET_STREAM_LAYOUT").isEmpty());

        // A newState given as the string "3" is still read as the integer 3.
        ag.handleJsonMessage("{\"METHOD\":\"SetState\",\"PARAMS\":{\"uid\":\"A\",\"oldState\":2,\"newState\":\"3\"}}");
        assertEquals(3, broadcasts("AG_SET_STATE").get(0).getIntExtra("NEW_STATE", -1));
    }

    @Test
    public void aChangedUidIsSentUnderItsOwnAction() {
        host.launch();
        AG.SharedInstance().handleJsonMessage("{\"METHOD\":\"ChangeDeviceUID\",\"PARAMS\":{\"oldUid\":\"A\",\"newUid\":\"B\"}}");
        // A uid change is sent only under its own action, not as a name change.
        assertTrue(broadcasts("AG_SET_DEVICE_NAME").isEmpty());
        Intent changed = broadcasts("AG_CHANGE_DEVICE_UID").get(0);
        assertEquals("A", changed.getStringExtra("OLD_UID"));
        assertEquals("B", changed.getStringExtra("NEW_UID"));
    }

    @Test
    public void missingListsAreSentAsEmptyArrays() {
        host.launch();
        AG ag = AG.SharedInstance();
        ag.handleJsonMessage("{\"METHOD\":\"UpdateDeviceList\",\"PARAMS\":{\"connectedList\":[{\"UID\":\"A\"}],\"standbyList\":7}}");
        ag.handleJsonMessage("{\"METHOD\":\"SaveBookmarkList\"}");

        List<Intent> updates = broadcasts("AG_UPDATE_DEVICE_LIST");
        // The last update is used because launching may already have sent some; a standbyList
        // holding 7 instead of an array goes out as "[]", as does the bookmark list of a message
        // with no PARAMS.
        Intent lists = updates.get(updates.size() - 1);
        assertEquals("[{\"UID\":\"A\"}]", lists.getStringExtra("CONNECTED_LIST"));
        assertEquals("[]", lists.getStringExtra("STANDBY_LIST"));
        assertEquals("[]", broadcasts("AG_SAVE_BOOKMARK_LIST").get(0).getStringExtra("BOOKMARKED_LIST"));
    }

    @Test
    public void mediaIsSentOnlyWhileTheCurrentReceiverIsConnected() {
        AG ag = AG.SharedInstance();
        byte[] bytes = new byte[4];
        assertEquals(ErrorCode.NotInitialized, ag.sendAudio(0, 0, bytes, 4));

        host.launch();
        ag.connect("A");
        assertEquals(ErrorCode.Fault, ag.sendAudio(0, 0, bytes, 4));
        assertEquals(ErrorCode.Fault, ag.sendVideo(0, 0, true, 2, 2, bytes, 4));
        // The connected uid is "a" while connect was given "A", so the match ignores case.
        ag.handleJsonMessage("{\"METHOD\":\"NotifyClientConnected\",\"PARAMS\":{\"uid\":\"a\"}}");
        assertEquals(ErrorCode.Success, ag.sendVideo(0, 0, true, 2, 2, bytes, 4));
        ag.disconnect("A");
        // After disconnect, media is refused again.
        assertEquals(ErrorCode.Fault, ag.sendAudio(0, 0, bytes, 4));
    }
}
