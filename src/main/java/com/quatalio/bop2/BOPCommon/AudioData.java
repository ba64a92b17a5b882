/*
 * Carries one chunk of audio bytes with its timestamp; the constructor keeps the caller's array
 * itself, not a copy, so later writes to it show here.
 */
package com.quatalio.bop2.BOPCommon;

public class AudioData {
    public long    mTimestamp;
    public byte[]  mData;
    /**
     * Given separately from mData.length and never checked against it.
     */
    public int     mDataSize;

    public AudioData(long timestamp, byte[] data, int size) {
        mTimestamp  = timestamp;
        mData       = data;
        mDataSize   = size;
    }

    public byte[]   data()          { return mData; }
    public int      dataSize()      { return mDataSize; }
    public long     timestamp()     { return mTimestamp; }
}
