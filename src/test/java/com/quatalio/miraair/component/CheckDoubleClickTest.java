/*
 * Checks that CheckDoubleClick treats a second call as fast only within half a second and only
 * from the same calling method.
 */
package com.quatalio.miraair.component;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckDoubleClickTest {
    boolean tapShare() {
        return CheckDoubleClick.isFastDoubleClick();
    }

    @Test
    public void onlyARepeatFromTheSameCallerWithinHalfASecondIsFast() throws InterruptedException {
        CheckDoubleClick.lastClickTimes.clear();
        assertFalse(tapShare());
        Thread.sleep(5);
        assertTrue(tapShare());
        // This call comes straight from the test method, a different caller, so it is not fast.
        assertFalse(CheckDoubleClick.isFastDoubleClick());
        Thread.sleep(600);
        assertFalse(tapShare());
    }
}
