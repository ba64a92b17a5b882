package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.quatalio.bop2.AG;
import com.quatalio.bop2.BOPCommon.TouchEventData;
import com.quatalio.bop2.BOPCommon.TouchPointerData;
import com.quatalio.miraair.bop2.RemoteViewActivity;

/**
 * In remote control mode, turns each touch on the remote view into a TouchEventData for the
 * receiver: one TouchPointerData per pointer, with x and y as fractions of the width and height the
 * view had when control started, so the receiver can scale them to its own screen. Outside control
 * mode touches are left to the activity.
 */
public class RemoteControlTouchListener implements View.OnTouchListener {
    public RemoteViewActivity activity;
    public int width;
    public int height;

    public RemoteControlTouchListener(RemoteViewActivity activity, int width, int height) {
        this.activity = activity;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Also ends when the receiver turns remote view off, which leaves this listener attached.
        if (!activity.remoteControlActive) {
            return false;
        }

        TouchEventData data = new TouchEventData();
        data.timestamp = event.getEventTime();
        data.numOfPointers = event.getPointerCount();
        data.data = new TouchPointerData[data.numOfPointers];
        for (int i = 0; i < data.numOfPointers; i++) {
            TouchPointerData pointer = new TouchPointerData();
            // The pointer id stays the same for one finger from down to up.
            pointer.index = (byte) event.getPointerId(i);
            pointer.type = toPointerType(event.getToolType(i));
            pointer.action = toPointerAction(event, i);
            pointer.x = event.getX(i) / width;
            pointer.y = event.getY(i) / height;
            data.data[i] = pointer;
        }

        AG.SharedInstance().sendRemoteTouchEvent(data);
        return true;
    }

    /**
     * A second finger going down or up changes only the pointer the event names; the others move.
     */
    public static TouchPointerData.TouchPointerAction toPointerAction(MotionEvent event, int pointerIndex) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return TouchPointerData.TouchPointerAction.eTouchPointerActionDown;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return TouchPointerData.TouchPointerAction.eTouchPointerActionUp;
            case MotionEvent.ACTION_POINTER_DOWN:
                return pointerIndex == event.getActionIndex()
                        ? TouchPointerData.TouchPointerAction.eTouchPointerActionDown
                        : TouchPointerData.TouchPointerAction.eTouchPointerActionMove;
            case MotionEvent.ACTION_POINTER_UP:
                return pointerIndex == event.getActionIndex()
                        ? TouchPointerData.TouchPointerAction.eTouchPointerActionUp
                        : TouchPointerData.TouchPointerAction.eTouchPointerActionMove;
            default:
                return TouchPointerData.TouchPointerAction.eTouchPointerActionMove;
        }
    }

    public static TouchPointerData.TouchPointerType toPointerType(int toolType) {
        switch (toolType) {
            case MotionEvent.TOOL_TYPE_FINGER:
                return TouchPointerData.TouchPointerType.eTouchPointerTypeFinger;
            case MotionEvent.TOOL_TYPE_STYLUS:
                return TouchPointerData.TouchPointerType.eTouchPointerTypePen;
            case MotionEvent.TOOL_TYPE_MOUSE:
                return TouchPointerData.TouchPointerType.eTouchPointerTypeMouse;
            case MotionEvent.TOOL_TYPE_ERASER:
                return TouchPointerData.TouchPointerType.eTouchPointerTypeErase;
            default:
                return TouchPointerData.TouchPointerType.eTouchPointerTypeUnknown;
        }
    }
}
