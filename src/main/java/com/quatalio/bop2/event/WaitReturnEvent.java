/*
 * Offers the same wait-and-result pairing without ids. The ConditionVariable starts closed, and
 * the result stays -1 until it is set.
 */
package com.quatalio.bop2.event;

import android.os.ConditionVariable;

public class WaitReturnEvent {
    public ConditionVariable   conditionVariable = new ConditionVariable();
    public int                 result      = -1;

    public ConditionVariable    cv()          { return conditionVariable; }
    public int                  result()      { return result; }
    public void                 setResult(int result) { this.result = result; }
}
