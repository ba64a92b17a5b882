/*
 * Describes one pointer within a touch event (its index, kind, action and coordinates), with a
 * toString used when the enclosing event is printed.
 */
package com.quatalio.bop2.BOPCommon;

public class TouchPointerData {

    public enum TouchPointerAction {
        eTouchPointerActionDown,
        eTouchPointerActionUp,
        eTouchPointerActionMove,
        eTouchPointerActionTotal
    }

    public enum TouchPointerType {
        eTouchPointerTypeUnknown,
        eTouchPointerTypeFinger,
        eTouchPointerTypePen,
        eTouchPointerTypeMouse,
        eTouchPointerTypeErase,
        eTouchPointerTypeTotal
    }

    /**
     * A signed byte, so any index above 127 reads back negative.
     */
    public byte                 index;
    public TouchPointerType     type;
    public TouchPointerAction   action;
    public float                x;
    public float                y;

    /**
     * The enum fields print as their constant names, or as null when they have not been set.
     */
    @Override
    public String toString() {
        return "TouchPointerData{" +
                "index=" + index +
                ", type=" + type +
                ", action=" + action +
                ", x=" + x +
                ", y=" + y +
                '}';
    }
}
