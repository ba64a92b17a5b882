/*
 * Groups the pointers of one touch event under a timestamp; toString lists each non-null pointer
 * on its own line, or prints null when the array is missing.
 */
package com.quatalio.bop2.BOPCommon;

public class TouchEventData {
    public long                 timestamp;
    /**
     * Set independently of data.length; nothing here checks that the two agree.
     */
    public int                  numOfPointers;
    public TouchPointerData[]   data;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        if (data != null) {
            for (TouchPointerData dat : data) {
                if (dat != null) {
                    builder.append(dat);
                    builder.append("\n");
                }
            }
        }
        else {
            builder.append("null");
        }

        return "TouchEventData{" +
                "timestamp=" + timestamp +
                ", numOfPointers=" + numOfPointers +
                ", pointerDataArray=\n" + builder +
                '}';
    }
}
