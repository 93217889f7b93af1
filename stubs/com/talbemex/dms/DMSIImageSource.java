// Stand-in for the Talbemex detection SDK (com.talbemex.dms), which no registry serves.
package com.talbemex.dms;

/**
 * The image channel of a session: frames are read only while it is attached and started.
 */
public class DMSIImageSource
{
    private boolean mAttached = false;
    private boolean mStarted = false;
    private int mFrameRate = 0;

    public void start()
    {
        mStarted = true;
    }

    public void stop()
    {
        mStarted = false;
    }

    public boolean attachToDMS()
    {
        mAttached = true;
        return true;
    }

    public void detachFromDMS()
    {
        mAttached = false;
        mStarted = false;
    }

    public int getCurrentFrameRate()
    {
        return mFrameRate;
    }

    public void setCurrentFrameRate(int rate)
    {
        mFrameRate = rate;
    }

    boolean isReading()
    {
        return mAttached && mStarted;
    }
}
