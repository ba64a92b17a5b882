package com.quatalio.bop2;

import static com.quatalio.Steps.connect;
import static com.quatalio.Steps.dialog;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quatalio.miraair.bop2.ListActivity;
import com.quatalio.miraair.viewModel.StateViewModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.JniAgStandIn;

@RunWith(RobolectricTestRunner.class)
public class AGHelperTest {
    @Rule
    public Host host = new Host();

    static String device(String name, String ip, boolean bookmarked) {
        return "{\"UID\":\"" + ip + "\",\"NAME\":\"" + name + "\",\"IP\":\"" + ip + "\",\"MAC\":\"\",\"BOOKMARKED\":" + bookmarked + "}";
    }

    static List<String> names(List<GsonBean> devices) {
        List<String> names = new ArrayList<>();
        for (GsonBean dev : devices) {
            names.add(dev.getName());
        }
        return names;
    }

    /** The action and argument of the next command the app sent to AGService. */
    String nextCommand() {
        Intent intent = shadowOf(host.app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        String uid = intent.getStringExtra(AGService.ACTION_PARAM_UID);
        return intent.getAction() + " " + (uid != null ? uid : intent.getStringExtra(AGService.ACTION_PARAM_STRING));
    }

    @Test
    public void searchFilterMatchesNameOrAddressAndSortsBookmarkedFirstThenByName() {
        host.launch();
        AGHelper helper = AGHelper.SharedInstance();
        helper.mStandbyList = GsonBean.GsonParsing("[" + device("beta", "10.0.0.1", false) + ","
                + device("Alpha", "10.0.0.2", false) + "," + device("Zeta", "192.168.1.10", true) + "]");

        helper.searchFilter();
        assertEquals(asList("Zeta", "Alpha", "beta"), names(helper.mFilteredList));
        helper.mSearchToken = "10.0";
        helper.searchFilter();
        assertEquals(asList("Alpha", "beta"), names(helper.mFilteredList));
        helper.mSearchToken = "ETA";
        helper.searchFilter();
        assertEquals(asList("Zeta", "beta"), names(helper.mFilteredList));
    }

    @Test
    public void enterWhileConnectedReportsAlreadyConnectedOrOneToMany() {
        ListActivity activity = host.launchOnWifi();
        connect(host, activity, "Meeting Room");
        AGHelper helper = AGHelper.SharedInstance();

        helper.searchEnter("MEETING ROOM");
        host.settle();
        assertEquals(asList("Warning", "You are already connected to this device.", "OK"), dialog());
        helper.searchEnter("127.0.0.4");
        host.settle();
        assertEquals(asList("Warning", "Disconnect from the current device before connecting to another one.", "OK"), dialog());
    }

    @Test
    public void enterConnectsAListedReceiverOrAnAddressAndReportsOtherText() {
        host.launchOnWifi();
        AGHelper helper = AGHelper.SharedInstance();

        helper.searchEnter("127.0.0.4");
        assertEquals("CONNECT 02:00:7F:00:00:04", nextCommand());
        helper.searchEnter("127.0.0.9");
        assertEquals("ADD_MANUAL_DEVICE 127.0.0.9", nextCommand());
        assertEquals("CONNECT 127.0.0.9", nextCommand());
        helper.searchEnter("");
        assertNull(nextCommand());
        helper.searchEnter("Nowhere");
        assertNull(nextCommand());
        host.settle();
        assertEquals(asList("Warning", "No device named Nowhere was found.", "OK"), dialog());

        // Before any list arrives only an address can be connected.
        helper.mStandbyList = null;
        helper.searchEnter("Lobby");
        assertNull(nextCommand());
        helper.searchEnter("10.1.2.3");
        assertEquals("ADD_MANUAL_DEVICE 10.1.2.3", nextCommand());
        assertEquals("CONNECT 10.1.2.3", nextCommand());
    }

    @Test
    public void eventsBeforeAnyListOrForAnUnlistedReceiverAreHandled() {
        host.launch();
        AGHelper helper = AGHelper.SharedInstance();
        JniAgStandIn engine = JniAgStandIn.get();
        helper.mStandbyList = null;
        helper.mConnectedList = null;
        engine.receiverSends("NotifyClientKickOut", "uid", "X", "reason", 1);
        host.settle();
        assertEquals(asList("Warning", "X has disconnected you.", "OK"), dialog());

        helper.mStandbyList = new ArrayList<>();
        helper.mConnectedList = new ArrayList<>();
        helper.mConnecting = true;
        engine.receiverSends("SetState", "uid", "X", "oldState", 3, "newState", 4);
        host.settle();
        assertNull(helper.mCurrentDev);
        assertFalse(helper.mConnecting);
    }

    @Test
    public void savedBookmarksSkipDevicesWithoutNameOrAddressAndKeepMacsWhenKnown() {
        host.launch();
        AGHelper helper = AGHelper.SharedInstance();
        helper.mBookmarkedList = GsonBean.GsonParsing("[{\"NAME\":\"\",\"IP\":\"1.1.1.1\",\"MAC\":\"M0\"},"
                + "{\"NAME\":\"A\",\"IP\":\"1.1.1.2\",\"MAC\":\"\"},{\"NAME\":\"B\",\"IP\":\"1.1.1.3\",\"MAC\":\"M3\"}]");
        AGHelper.saveBookmarkList(helper);

        assertEquals("{\"FavoriteList\":[{\"Name\":\"A\",\"IP\":\"1.1.1.2\"},{\"Name\":\"B\",\"IP\":\"1.1.1.3\",\"MAC\":\"M3\"}]}",
                PreferenceManager.getDefaultSharedPreferences(host.app).getString("BOOKMARK_LIST", ""));
    }

    @Test
    public void stateStringsFollowTheStateUnlessModeratorModeIsOn() {
        host.launch();
        AGHelper helper = AGHelper.SharedInstance();
        assertEquals("Sharing", helper.getStateString(host.app, 5));
        assertEquals("Offline", helper.getStateString(host.app, 0));
        assertEquals("", helper.getStateString(host.app, 9));
        StateViewModel.isModeratorMode = true;
        assertEquals("Moderator mode", helper.getStateString(host.app, 5));
    }

    @Test
    public void refusingScreenCaptureDisconnectsAndOnlyTheProjectionRequestIsHandled() {
        ListActivity activity = host.launchOnWifi();
        connect(host, activity, "Meeting Room");
        AGHelper helper = AGHelper.SharedInstance();
        JniAgStandIn engine = JniAgStandIn.get();

        assertFalse(helper.onActivityResult(activity, 1, Activity.RESULT_OK, new Intent()));
        assertFalse(helper.isPermissionGranted());

        assertTrue(helper.onActivityResult(activity, AGHelper.REQUEST_CODE, Activity.RESULT_CANCELED, null));
        assertEquals("Disconnecting…", activity.mControlPanel.statusView.getText().toString());
        host.settle();
        assertEquals(2, engine.receiver("02:00:7F:00:00:02").state);

        Host.sleep(500); // the list takes one connect tap in 500 ms
        connect(host, activity, "Meeting Room");
        assertTrue(helper.onActivityResult(activity, AGHelper.REQUEST_CODE, Activity.RESULT_FIRST_USER, new Intent()));
        assertEquals("Connected", activity.mControlPanel.statusView.getText().toString());
        host.settle();
        assertEquals(2, engine.receiver("02:00:7F:00:00:02").state);
        assertFalse(helper.isPermissionGranted());
    }
}
