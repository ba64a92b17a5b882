/*
 * Carries one video frame's bytes with its timestamp, key-frame flag and width and height; the
 * constructor stores the caller's array reference rather than a copy.
 */
package com.quatalio.bop2.BOPCommon;

public class VideoData {
    public long    mTimestamp;
    public boolean mKeyFrame;
    public int     mWidth;
    public int     mHeight;
    public byte[]  mData;
    /**
     * Given separately from mData.length and not checked against it, or against width and height.
     */
    public int     mDataSize;

    public VideoData(long timestamp, boolean keyFrame, int w, int h, byte[] data, int size) {
        mTimestamp  = timestamp;
        mKeyFrame   = keyFrame;
        mWidth      = w;
        mHeight     = h;
        mData       = data;
        mDataSize   = size;
    }

    public byte[]   data()          { return mData; }
    public int      dataSize()      { return mDataSize; }
    public int      height()        { return mHeight; }
    public boolean  isKeyFrame()    { return mKeyFrame; }
    public long     timestamp()     { return mTimestamp; }
    public int      width()         { return mWidth; }
}
