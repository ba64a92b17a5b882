/*
 * Reports a repeated tap from the same call site within 500 ms, keeping the times for each call
 * site in a static map.
 */
package com.quatalio.miraair.component;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class CheckDoubleClick {
    private static final long MIN_CLICK_DELAY_TIME = 500;
    public static Map<String, Long> lastClickTimes = new HashMap<>();
    public static boolean isFastDoubleClick() {
        if (lastClickTimes.size() > 1000)
            lastClickTimes.clear();

        // get stack trace
        StackTraceElement stack = new Throwable().getStackTrace()[1];
        String id = stack.getFileName() + stack.getLineNumber();

        Long lastClickTime = lastClickTimes.get(id);
        if (lastClickTime == null)
            lastClickTime = (long) 0;

        long currentClickTime = System.currentTimeMillis();
        lastClickTimes.put(id, currentClickTime);
        long elapsedTime = currentClickTime - lastClickTime;

        // Calls at 1000 ms and 1300 ms give 300 and return true. A first call compares against 0
        // and returns false.
        return 0 < elapsedTime && elapsedTime < MIN_CLICK_DELAY_TIME;
    }
}
