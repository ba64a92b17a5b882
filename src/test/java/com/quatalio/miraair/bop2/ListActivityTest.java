package com.quatalio.miraair.bop2;

import static com.quatalio.Steps.MEETING_ROOM;
import static com.quatalio.Steps.LOBBY;
import static com.quatalio.Steps.enterCode;
import static com.quatalio.Steps.connect;
import static com.quatalio.Steps.dialog;
import static com.quatalio.Steps.image;
import static com.quatalio.Steps.key;
import static com.quatalio.Steps.row;
import static com.quatalio.Steps.rows;
import static com.quatalio.Steps.tap;
import static com.quatalio.Steps.type;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quatalio.miraair.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.JniAgStandIn;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    @Rule
    public Host host = new Host();

    /**
     * Stores a bookmark list holding one entry for the given IP under BOOKMARK_LIST; commit writes
     * it synchronously, so the activity launched next finds it.
     */
    void saveBookmark(String ip) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("BOOKMARK_LIST", "{\"FavoriteList\":[{\"Name\":\"x\",\"IP\":\"" + ip + "\"}]}").commit();
    }

    /**
     * Returns the recorded calls whose call part starts with the given text, with the thread name
     * and colon cut off, so a prefix such as jniNotifyNetwork gathers several methods.
     */
    static List<String> calls(String method) {
        List<String> found = new ArrayList<>();
        for (String call : JniAgStandIn.get().calls) {
            if (call.contains(": " + method)) {
                found.add(call.substring(call.indexOf(": ") + 2));
            }
        }
        return found;
    }

    @Test
    public void startOpensTheEngineWithTheSavedBookmarksAndShowsTheMainScreen() {
        saveBookmark("127.0.0.4");
        ListActivity activity = host.launch();

        assertNotNull(host.service);
        // The engine is opened once, and the size matches Robolectric's default 320x470 dp screen.
        assertEquals(asList("jniOpen MiraAir 320x470"), calls("jniOpen"));
        assertTrue(JniAgStandIn.get().receiver(LOBBY).bookmarked);
        // Without Wi-Fi, the only texts on screen are the search hint and Clear, and the control
        // panel stays hidden.
        assertEquals(asList("[Device name or IP address]", "Clear"), Host.texts(activity.getWindow().getDecorView()));
        assertTrue(activity.hamburgerButton.isShown());
        assertTrue(activity.recyclerView.isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.control_panel_layout).getVisibility());
    }

    @Test
    public void listShowsStandbyReceiversBookmarkedFirstWithIconsForStateAndBookmark() {
        saveBookmark("127.0.0.2");
        ListActivity activity = host.launchOnWifi();
        assertEquals(asList("Meeting Room", "Board Room", "Lobby"), rows(activity));
        assertEquals(R.drawable.btn_favorite, image(row(activity, "Meeting Room").findViewById(R.id.bookmark)));
        assertEquals(R.drawable.btn_favorite_inactive, image(row(activity, "Lobby").findViewById(R.id.bookmark)));
        assertEquals(R.drawable.btn_connect_inactive, image(row(activity, "Board Room").findViewById(R.id.connect_bt)));

        // Board Room asks for a login code, so it stays connecting (state 3) in the list.
        connect(host, activity, "Board Room");
        assertEquals(R.drawable.btn_connect, image(row(activity, "Board Room").findViewById(R.id.connect_bt)));
    }

    @Test
    public void searchNarrowsAndHighlightsAsYouTypeAndClearShowsAll() {
        ListActivity activity = host.launchOnWifi();
        type(host, activity.ipEditText, "OO");
        // Typing OO keeps the two names that contain oo in any case, in name order.
        assertEquals(asList("Board Room", "Meeting Room"), rows(activity));
        Spanned name = (Spanned) ((TextView) row(activity, "Board Room").findViewById(R.id.device_name)).getText();
        // In "Board Room" the matching letters sit at 7 and 8, so the last span over 7..9 carries
        // the match colour, while the first letter keeps the dimmed one.
        ForegroundColorSpan[] match = name.getSpans(7, 9, ForegroundColorSpan.class);
        assertEquals(Color.parseColor("#D9000000"), match[match.length - 1].getForegroundColor());
        assertEquals(Color.parseColor("#33000000"), name.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());

        tap(host, activity.clearTextLayout);
        assertEquals("", activity.ipEditText.getText().toString());
        // Clear empties the box and brings back all three names in name order.
        assertEquals(asList("Board Room", "Lobby", "Meeting Room"), rows(activity));
    }

    @Test
    public void enterConnectsTheReceiverWithTheTypedName() {
        ListActivity activity = host.launchOnWifi();
        type(host, activity.ipEditText, "meeting room");
        key(host, activity.ipEditText, KeyEvent.KEYCODE_ENTER);

        // Enter on a name that differs only in case still connects Meeting Room, which needs no
        // code, so its state becomes 4 and the panel shows its name.
        assertEquals(4, JniAgStandIn.get().receiver(MEETING_ROOM).state);
        assertEquals("Meeting Room", activity.mControlPanel.deviceNameView.getText().toString());
    }

    @Test
    public void connectButtonWithLoginCodeConnectsAndShowsThePanel() {
        ListActivity activity = host.launchOnWifi();
        connect(host, activity, "Board Room");
        // Board Room asks for a code, so the login dialog names it and offers Cancel and OK.
        assertEquals(asList("Enter the login code shown on", "Board Room", "Cancel", "OK"), dialog());

        LoginDialog login = activity.loginDialog;
        enterCode(login, "4821");
        tap(host, login.okButton);
        host.elapse(300);

        // After OK and 300 ms, the dialog is gone and the panel shows Board Room as Connected.
        assertTrue(dialog().isEmpty());
        assertTrue(activity.mControlPanel.panelLayout.isShown());
        assertEquals("Board Room", activity.mControlPanel.deviceNameView.getText().toString());
        assertEquals("Connected", activity.mControlPanel.statusView.getText().toString());
    }

    @Test
    public void aSecondConnectWhileConnectingOrConnectedShowsWhyNot() {
        ListActivity activity = host.launchOnWifi();
        connect(host, activity, "Board Room");
        Host.sleep(500); // the list takes one connect tap in 500 ms
        connect(host, activity, "Meeting Room");
        // While Board Room waits for its code, another connect is refused with a warning, and
        // Meeting Room stays in state 2.
        assertEquals(asList("Warning", "The device cannot take more connections now.", "OK"), dialog());
        assertEquals(2, JniAgStandIn.get().receiver(MEETING_ROOM).state);

        tap(host, activity.loginDialog.cancelButton);
        Host.sleep(500);
        connect(host, activity, "Meeting Room");
        Host.sleep(500);
        connect(host, activity, "Lobby");
        // Once Meeting Room is connected, connecting Lobby brings a request to disconnect first,
        // and Lobby stays in state 2.
        assertEquals(asList("Warning", "Disconnect from the current device before connecting to another one.", "OK"), dialog());
        assertEquals(2, JniAgStandIn.get().receiver(LOBBY).state);
    }

    @Test
    public void starsBookmarkReceiversResortTheListAndAreSaved() {
        ListActivity activity = host.launchOnWifi();
        tap(host, row(activity, "Lobby").findViewById(R.id.bookmark));
        // Starring Lobby moves it to the top, ahead of the other names in order.
        assertEquals(asList("Lobby", "Board Room", "Meeting Room"), rows(activity));

        connect(host, activity, "Meeting Room");
        tap(host, activity.mControlPanel.favoriteButton);
        assertEquals(R.drawable.btn_favorite, image(activity.mControlPanel.favoriteButton));
        String saved = PreferenceManager.getDefaultSharedPreferences(host.app).getString("BOOKMARK_LIST", "");
        assertTrue(saved, saved.contains("\"IP\":\"127.0.0.4\"") && saved.contains("\"IP\":\"127.0.0.2\""));
    }

    @Test
    public void panelConnectButtonDisconnectsAndHidesThePanel() {
        ListActivity activity = host.launchOnWifi();
        connect(host, activity, "Meeting Room");
        tap(host, activity.mControlPanel.connectButton);

        // The panel's connect button disconnects: the receiver goes back to state 2, the panel is
        // hidden with an empty UID, and the receiver is listed again.
        assertEquals(2, JniAgStandIn.get().receiver(MEETING_ROOM).state);
        assertEquals(View.GONE, activity.mControlPanel.panelLayout.getVisibility());
        assertEquals("", activity.mControlPanel.getUID());
        assertTrue(rows(activity).contains("Meeting Room"));
    }

    @Test
    public void receiverEventsShowModeratorModeAndTheKickOutDialog() throws Exception {
        ListActivity activity = host.launchOnWifi();
        connect(host, activity, "Meeting Room");
        JniAgStandIn engine = JniAgStandIn.get();
        // A forwarded moderationMode message with on set to true changes the panel status; each
        // receiver event is checked only after settle.
        engine.receiverSends("NotifyClientForwardMessage", "uid", MEETING_ROOM,
                "message", new JSONObject().put("method", "moderationMode").put("on", true));
        host.settle();
        assertEquals("Moderator mode", activity.mControlPanel.statusView.getText().toString());

        engine.receiverSends("NotifyClientKickOut", "uid", MEETING_ROOM, "reason", 1);
        host.settle();
        // A kick out shows a warning that names the receiver, and it hides the panel.
        assertEquals(asList("Warning", "Meeting Room has disconnected you.", "OK"), dialog());
        assertFalse(activity.mControlPanel.panelLayout.isShown());
    }

    @Test
    public void wifiChangesReachTheEngineOnlyWhenTheStateChanges() {
        ListActivity activity = host.launch();
        host.wifi(true);
        // The repeated wifi(true) adds no engine call, so the three notices are the one from
        // launch, one available and the final not-available.
        host.wifi(true);
        assertEquals(3, rows(activity).size());
        host.wifi(false);

        assertEquals(asList("jniNotifyNetworkIsNotAvailable", "jniNotifyNetworkIsAvailable", "jniNotifyNetworkIsNotAvailable"),
                calls("jniNotifyNetwork"));
        // Losing Wi-Fi empties the list.
        assertEquals(0, rows(activity).size());
    }
}
