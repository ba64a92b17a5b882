/*
 * Checks two listeners with events built by hand: the list screen's search field, and the touch
 * listener that turns finger and pen touches on the remote view into pointer data for
 * JniAgStandIn.
 */
package unnamed;

import static com.quatalio.Steps.key;
import static com.quatalio.Steps.openRemoteView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quatalio.bop2.BOPCommon.TouchPointerData;
import com.quatalio.miraair.bop2.ListActivity;
import com.quatalio.miraair.bop2.RemoteViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import host.JniAgStandIn;

@RunWith(RobolectricTestRunner.class)
public class ListenersTest {
    @Rule
    public Host host = new Host();

    @Test
    public void theSearchFieldTakesOtherKeysAndEnterOnlySearches() {
        ListActivity activity = host.launchOnWifi();
        activity.ipEditText.requestFocus();
        key(host, activity.ipEditText, KeyEvent.KEYCODE_L);
        assertEquals("l", activity.ipEditText.getText().toString());
        // Enter neither types into the field nor changes its text, while other keys type as usual.
        key(host, activity.ipEditText, KeyEvent.KEYCODE_ENTER);
        assertEquals("l", activity.ipEditText.getText().toString());
    }

    @Test
    public void remoteControlSendsNothingOutsideControlModeAndMapsEachPointer() {
        RemoteViewActivity remote = openRemoteView(host);
        // The listener is given a 100 × 200 area, against which pointer positions are scaled to
        // fractions.
        RemoteControlTouchListener listener = new RemoteControlTouchListener(remote, 100, 200);

        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
        properties[1].id = 1;
        properties[1].toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 10;
        coords[0].y = 50;
        coords[1].x = 75;
        coords[1].y = 100;
        // A second finger going down: POINTER_DOWN with pointer index 1 in its index bits, two
        // pointers, the first a finger at 10, 50 and the second a stylus at 75, 100.
        MotionEvent secondFingerDown = MotionEvent.obtain(0, 0,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);

        // Outside control mode the listener declines the event and sends nothing.
        assertFalse(listener.onTouch(remote.textureView, secondFingerDown));
        assertTrue(JniAgStandIn.get().touches.isEmpty());

        remote.remoteControlActive = true;
        assertTrue(listener.onTouch(remote.textureView, secondFingerDown));
        TouchPointerData[] pointers = JniAgStandIn.get().touches.get(0).data;
        // Every pointer is sent: the one going down gets Down, the other gets Move, and the stylus
        // maps to Pen; 75 / 100 = 0.75 and 100 / 200 = 0.5.
        assertEquals(TouchPointerData.TouchPointerAction.eTouchPointerActionMove, pointers[0].action);
        assertEquals(TouchPointerData.TouchPointerType.eTouchPointerTypeFinger, pointers[0].type);
        assertEquals(TouchPointerData.TouchPointerAction.eTouchPointerActionDown, pointers[1].action);
        assertEquals(TouchPointerData.TouchPointerType.eTouchPointerTypePen, pointers[1].type);
        assertEquals(1, pointers[1].index);
        assertEquals(0.75f, pointers[1].x, 0.001f);
        assertEquals(0.5f, pointers[1].y, 0.001f);
    }
}
