package com.talbemex.dis.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

// Class for storing audio configuration information
public class DISAudioConfiguration
{
    // Logging identifier
    private static final String TAG = "AudioConfiguration";

    // Default sample rate list
    int mDefaultSampleRates[] = new int[] { 16000, 8000, 11025, 22050, 44100, 48000 };

    // Resolved settings
    int mSampleRate = 0;
    /**
     * Size in bytes that AudioRecord reports as the minimum for the chosen rate, channel mask and
     * 16-bit PCM.
     */
    int mMinBufferSize = 0;
    /**
     * Size in bytes of the recorder and work buffer. It is never smaller than mMinBufferSize.
     */
    int mBufferSize;
    /**
     * Amount the recording thread reads and passes to listeners on each pass. For example,
     * 16000 Hz mono with a 1 s buffer gives 2000.
     */
    int mPeriodicNotificationSize;
    /**
     * Holds an AudioFormat channel mask, not a channel count.
     */
    int mChannels = 0;

    // Requested settings
    private int[] mRequestedSampleRates;
    private int mRequestedChannels;
    private int mRequestedBufferLength;

    // 16th of a second
    final float mPeriodicNotificationSeconds = 0.0625f;

    // Constructor
    public DISAudioConfiguration(int channels, int bufferLengthSeconds)
    {
        mRequestedChannels = channels;
        // Shares the default array. setSampleRates replaces the reference rather than editing the
        // array.
        mRequestedSampleRates = mDefaultSampleRates;
        mRequestedBufferLength = bufferLengthSeconds;
    }

    // Constructor with list of sample rates
    public DISAudioConfiguration(int[] desiredSampleRates, int channels, int bufferLengthSeconds)
    {
        mRequestedSampleRates = desiredSampleRates;
        mRequestedChannels = channels;
        mRequestedBufferLength = bufferLengthSeconds;
    }

    // Set the list of requested sample rates
    public void setSampleRates(int[] rates)
    {
        mRequestedSampleRates = rates;
    }

    // Specify a singular preferred sample rate
    public void preferredSampleRate(int sampleRate)
    {
        // validateSettings overwrites this value whenever it finds a usable rate.
        mSampleRate = sampleRate;
    }

    // Validate the requested settings
    public boolean validateSettings()
    {
        // Track found settings
        boolean setFound = false;

        // Initialize the variables
        int channels = (mRequestedChannels == 1) ? (AudioFormat.CHANNEL_IN_MONO) : (AudioFormat.CHANNEL_IN_STEREO);
        // Filled by getMinBufferSize on each try. A negative value means an error code, not a
        // size.
        int bufferSize;

        // Loop until we find a valid rate
        for (int i = 0; i < mRequestedSampleRates.length; i++)
        {
            // Get the recommended buffer size
            if ((bufferSize = AudioRecord.getMinBufferSize(mRequestedSampleRates[i], channels, AudioFormat.ENCODING_PCM_16BIT)) == AudioRecord.ERROR)
            {
                Log.e(TAG, "Call to getMinBufferSize failed");
                // A general failure stops the search, so later rates in the list are never tried.
                break;
            }
            else if (bufferSize == AudioRecord.ERROR_BAD_VALUE)
                continue;

            // If a buffer size has been found, store the settings and exit the loop
            mMinBufferSize = bufferSize;
            // The first rate in list order that the device accepts wins, so list order sets the
            // preference.
            mSampleRate = mRequestedSampleRates[i];
            mChannels = channels;
            setFound = true;
            break;
        }

        // When no rate was accepted, the resolved fields keep their previous values and false is
        // returned.
        if (setFound)
        {
            // 2 bytes per sample for each channel
            int frameBytes = 2 * ((mChannels == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2);

            // Determine if there is a requirement larger than the minimum buffer size
            if (mMinBufferSize < (mSampleRate * frameBytes * mRequestedBufferLength ))
            {
                // Requested length times the bytes per frame. For example, 16000 Hz mono for 1 s
                // gives 32000 bytes.
                mBufferSize = mSampleRate * frameBytes * mRequestedBufferLength;
            }
            else
            {
                mBufferSize = mMinBufferSize;
            }

            // 16th of a second
            if (mPeriodicNotificationSeconds > mRequestedBufferLength)
            {
                // This branch is taken only when the requested length is zero or negative, because
                // 0.0625 exceeds any positive integer only then.
                mPeriodicNotificationSize = mRequestedBufferLength;
            }
            else
            {
                // One sixteenth of the buffer. For example, 32000 bytes gives 2000 bytes per
                // notification.
                mPeriodicNotificationSize = (int)(mBufferSize * mPeriodicNotificationSeconds);
            }

            // Update the logger
            Log.i(TAG, "notification size is: "+mPeriodicNotificationSize);
        }

        // Return status of found settings
        return setFound;
    }

    // Return the number of channels
    public int getChannels()
    {
        return mChannels;
    }

    // Return the sample rate
    public int getSampleRate()
    {
        return mSampleRate;
    }

    // Return the minimum buffer size
    public int getMinBufferSize()
    {
        return mMinBufferSize;
    }

    // Return the buffer size
    public int getBufferSize()
    {
        return mBufferSize;
    }

    // Return the periodic buffer notification size
    public int getPeriodicNotificationSize()
    {
        return mPeriodicNotificationSize;
    }

    // Return the periodic notification interval in seconds
    public float getPeriodicNotificationSecs()
    {
        return mPeriodicNotificationSeconds;
    }
}
