package com.talbemex.dis.audio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talbemex.dis.interfaces.DISIAudioVisualizerListener;
import com.talbemex.dms.DMSManager;

/**
 * Regroups recorder chunks into fixed 1/16-second blocks and hands them to DMS and the optional
 * visualizer.
 */
public class DISAudioServiceListener implements DISAudioServiceListenerBase
{
    // Logging identifier
    private static final String TAG = "DMSAudioServiceListener";

    // Configuration
    private DISAudioConfiguration mConfig;

    // Handlers
    private ListenHandler mListenActivityHandler = new ListenHandler();

    // Track to send to DMS
    private byte[] mXferBuffer;
    private int mBufXferLength;

    // DMS visualization
    private DISIAudioVisualizerListener mAudioVisualizer;

    // Internal buffer
    private byte[] mInternalBuffer;
    private int mBufSize;
    private int mBufOffset;

    // DMS manager object
    DMSManager dmsMgr = null;

    // Constructor
    public DISAudioServiceListener(DISAudioConfiguration config)
    {
        // Store the configuration
        mConfig = config;

        // Line up the data
        mBufXferLength = (int)(mConfig.mSampleRate * mConfig.getPeriodicNotificationSecs() * 2 /*Bytes per sample*/);
        // Bytes per transfer equal sample rate times 1/16 s times 2 bytes. For example, 16000 Hz
        // gives 2000 bytes.
        mXferBuffer = new byte[mBufXferLength];

        // Hold a partial transfer and a full recorder chunk
        mBufSize = mBufXferLength + mConfig.getPeriodicNotificationSize();
        // Each call adds at most one recorder chunk, and every full transfer is sent before the
        // call returns.
        mInternalBuffer = new byte[mBufSize];
        mBufOffset = 0;

        // Get the DMSManager instance
        dmsMgr = DMSManager.getInstance();
    }

    // Set the DMS visualizer
    public void setDMSVisualizer(DISIAudioVisualizerListener listener)
    {
        mAudioVisualizer = listener;
    }

    // Pull new data from the buffer
    @Override
    public void onUpdateBuffer(byte[] wrkBuffer, int offset, int length)
    {
        // Without a listen handler nothing takes the audio
        if (mListenActivityHandler == null)
            return;

        // Line up the data
        System.arraycopy(wrkBuffer, offset, mInternalBuffer, mBufOffset, length);
        // mBufOffset counts buffered bytes that have not yet been sent.
        mBufOffset += length;

        // Transfer buffers while enough data
        while (mBufOffset >= mBufXferLength)
        {
            // Transfer
            System.arraycopy(mInternalBuffer, 0, mXferBuffer, 0, mBufXferLength);

            // Copy the rest down if necessary
            if (mBufOffset > mBufXferLength)
            {
                // Moves the leftover bytes past one transfer to the front, so the next transfer
                // starts with them.
                System.arraycopy(mInternalBuffer, mBufXferLength, mInternalBuffer, 0, (mBufOffset - mBufXferLength));
            }

            // Reset the offset
            mBufOffset -= mBufXferLength;

            // Dispatch to the handler
            final Message audioSamples = mListenActivityHandler.obtainMessage(ListenHandler.RECEIVE_BUFFERS);
            // Every message carries its own copy, since the next transfer overwrites mXferBuffer.
            Bundle audioData = new Bundle();
            audioData.putByteArray("audio", mXferBuffer.clone());
            audioSamples.setData(audioData);
            mListenActivityHandler.sendMessage(audioSamples);
        }
    }

    // Associate the listen handler
    public void setActivityHandler(ListenHandler l)
    {
        mListenActivityHandler = l;
    }

    // Rescind the listen handler
    public void removeActivityHandler(ListenHandler l)
    {
        mListenActivityHandler = null;
    }

    // Handler for passing audio from the recording thread to DMS and the visualizer
    private final class ListenHandler extends Handler
    {
        /*
         * IDs for identifying messages that are sent to the handler.
         */
        public static final int RECEIVE_BUFFERS = 3;

        /*
         * Handles messages sent to the handler.
         */
        @Override public void handleMessage(Message m)
        {
            super.handleMessage(m);
            if (m.what == RECEIVE_BUFFERS)
            {
                byte []audioBuf = m.getData().getByteArray("audio");

                // Runs on the looper of the thread that created the handler, not on the recording
                // thread.
                dmsMgr.incomingAudioBufferBytes(audioBuf, audioBuf.length);

                if (mAudioVisualizer != null)
                {
                    mAudioVisualizer.onAudioData(audioBuf);
                }
            }
        }
    }
}
