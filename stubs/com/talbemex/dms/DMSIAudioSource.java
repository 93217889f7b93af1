// Stand-in for the Talbemex detection SDK (com.talbemex.dms), which no registry serves.
package com.talbemex.dms;

import android.content.Context;

/**
 * The audio channel of a session; a subclass records and hands the samples to
 * DMSManager.incomingAudioBufferBytes. The session gives it the application context.
 */
public abstract class DMSIAudioSource
{
    protected Context mAppContext;
    private int mSampleRate = 16000;
    private int mNumChannels = 1;
    private int mBitsPerSample = 16;

    public abstract void start();

    public abstract void stop();

    public boolean attachToDMS()
    {
        return mAppContext != null;
    }

    public void detachFromDMS()
    {
        mAppContext = null;
    }

    public int getSampleRate()
    {
        return mSampleRate;
    }

    public void setSampleRate(int sampleRate)
    {
        mSampleRate = sampleRate;
    }

    public int getNumChannels()
    {
        return mNumChannels;
    }

    public void setNumChannels(int numChannels)
    {
        mNumChannels = numChannels;
    }

    public int getBitsPerSample()
    {
        return mBitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample)
    {
        mBitsPerSample = bitsPerSample;
    }

    void setContext(Context context)
    {
        mAppContext = context;
    }
}
