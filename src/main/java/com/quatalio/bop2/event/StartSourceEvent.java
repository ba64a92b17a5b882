/*
 * Pairs a ticket id and a stream id with a ConditionVariable and a result. This lets one thread
 * block on cv() while another calls setResult and opens the condition.
 */
package com.quatalio.bop2.event;

import android.os.ConditionVariable;

public class StartSourceEvent {
    public ConditionVariable   conditionVariable = new ConditionVariable();
    public long                ticketId    = 0;
    public long                streamId    = 0;

    /**
     * Stays -1 until setResult is called.
     */
    public int                 result      = -1;

    public StartSourceEvent() {}

    public StartSourceEvent(long ticketId, long streamId) {
        this.ticketId = ticketId;
        this.streamId = streamId;
    }

    public ConditionVariable    cv()          { return conditionVariable; }

    public int                  result()      { return result; }
    public long                 streamId()    { return streamId; }
    public long                 ticketId()    { return ticketId; }

    public void                 setResult(int result) { this.result = result; }
}
