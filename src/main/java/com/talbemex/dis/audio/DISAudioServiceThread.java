package com.talbemex.dis.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import java.util.List;

public class DISAudioServiceThread extends Thread
{
    // Logging identifier
    private static final String TAG = "DMSAudioServiceThread";

    // Thread State
    private volatile DISAudioService.DMS_AudioState mState = DISAudioService.DMS_AudioState.UNINITIALIZED;

    // Current recorder instance
    private AudioRecord mRecorder;

    // Configuration object
    private DISAudioConfiguration mConfiguration;

    // Recording loop
    private Runnable mRunnable = new Runnable()
    {
        public void run()
        {
            // Mark the priority of this thread
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            // Get the name of the current thread and set for debugging
            Thread.currentThread().setName(TAG);

            // Apply configuration settings to the recorder
            byte[] wrkBuffer = new byte[mConfiguration.getBufferSize()];
            int bufOffset = 0;
            int notificationSize = mConfiguration.getPeriodicNotificationSize();
            int readBytes = 0;
            boolean started = true;

            // Record all the time
            while (started && !interrupted())
            {
                // Get the audio record state
                DISAudioService.DMS_AudioState state = getAudioState();

                // Do something with the state
                switch (state)
                {
                    case RECORD:
                        // Obtain a recording object that records
                        if (mRecorder == null)
                        {
                            // The first RECORD pass only creates the recorder. The next pass
                            // through the loop starts it and switches to RECORDING.
                            mRecorder = new AudioRecord(AudioSource.MIC, mConfiguration.getSampleRate(), mConfiguration.getChannels(), AudioFormat.ENCODING_PCM_16BIT, mConfiguration.getBufferSize());
                        }
                        // Start the existing recorder
                        else
                        {
                            try
                            {
                                mRecorder.startRecording();
                            }
                            catch (final IllegalStateException e)
                            {
                                Log.e(TAG, "Couldn't get AudioRecord instance");
                                break;
                            }

                            // This is reached only when startRecording did not throw.
                            setAudioState(DISAudioService.DMS_AudioState.RECORDING);
                        }
                        break;
                    case RECORDING:

                        // Get the samples
                        if ((readBytes = mRecorder.read(wrkBuffer, bufOffset, notificationSize)) < 0)
                        {
                            // Send to reset
                            setAudioState(DISAudioService.DMS_AudioState.RESET);
                            // RESET releases the recorder and returns to RECORD, unless a stop was
                            // requested in between.
                            break;
                        }

                        // Loop through listeners
                        synchronized(mListeners)
                        {
                            // Listeners are added and removed from binder calls, so iteration
                            // holds the list's own lock.
                            for (int i = 0; i < mListeners.size(); i++)
                            {
                                // Skip empty entries
                                if (mListeners.get(i) != null)
                                {
                                    // Dispatch the data to the individual listeners
                                    mListeners.get(i).onUpdateBuffer(wrkBuffer, bufOffset, readBytes);
                                }
                            }
                        }

                        // Increment our offset, when it reaches the length of the buffer, set to zero.
                        bufOffset += notificationSize;
                        // The offset wraps after wrkBuffer.length / notificationSize reads. For
                        // example, 32000 / 2000 gives 16 reads.
                        if (bufOffset >= wrkBuffer.length)
                        {
                            bufOffset = 0;
                        }
                        break;

                    case STOP:

                        // Attempt to stop the recording object
                        try
                        {
                            mRecorder.stop();
                        }
                        // Cause of fault could be that the recorder was never initiated
                        catch (IllegalStateException e)
                        {
                            // Set a state to reset object
                            setAudioState(DISAudioService.DMS_AudioState.UNINITIALIZED);
                            // Falling to UNINITIALIZED leaves the loop idle in the default branch.
                            break;
                        }

                        // Mark as stopped
                        setAudioState(DISAudioService.DMS_AudioState.STOPPED);
                        break;

                    case INITIALIZED:
                    case STOPPED:
                        // Wait after stopping until a new command
                        sleepThread(200);
                        break;

                    case RESET:
                        // Attempt to stop the recording object
                        try
                        {
                            mRecorder.stop();
                        }
                        // Cause of fault could be that the recorder was never initiated
                        catch (IllegalStateException e)
                        {
                            // Set a state to reset object
                            setAudioState(DISAudioService.DMS_AudioState.UNINITIALIZED);
                            // The recorder is dropped, so a later RECORD creates a new one.
                            mRecorder = null;
                            break;
                        }
                        mRecorder.release();
                        mRecorder = null;

                        sleepThread(250);

                        // A stop issued during the 250 ms pause is honoured instead of restarting.
                        if (getAudioState() != DISAudioService.DMS_AudioState.STOP)
                        {
                            setAudioState(DISAudioService.DMS_AudioState.RECORD);
                        }
                        break;

                    default:
                        // Do nothing.
                        break;
                }

            }

            // Mark the thread as destroyed
            setAudioState(DISAudioService.DMS_AudioState.DESTROYED);
        }
    };

    // List of listeners
    private List<DISAudioServiceListenerBase> mListeners;

    // Constructor assigned Listeners and configuration
    public DISAudioServiceThread(DISAudioConfiguration configuration, List<DISAudioServiceListenerBase> listeners)
    {
        // Call core thread constructor
        super();

        // Assign internal configuration
        mConfiguration = configuration;

        // Change state
        setAudioState(DISAudioService.DMS_AudioState.INITIALIZED);

        // Apply to the list of listeners
        mListeners = listeners;
    }

    // Sleep the thread
    private void sleepThread(long ms)
    {
        // Attempt to sleep
        try
        {
            // An interrupt here is caught, printed and kept, so the loop condition sees it.
            Thread.sleep(ms);
        }

        // An exception was generated
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    // Return the thread state
    public DISAudioService.DMS_AudioState getAudioState()
    {
        // Synchronized getter
        synchronized (mState)
        {
            return mState;
        }
    }

    // Set the current state
    private void setAudioState(DISAudioService.DMS_AudioState state)
    {
        // Synchronized setter
        synchronized (mState)
        {
            mState = state;
        }
    }

    /**
     * Only an idle thread accepts a start. Calls made in any other state are ignored.
     */
    public void startRecording()
    {
        // Pull the state
        DISAudioService.DMS_AudioState state = getAudioState();

        // Confirm state is stopped or initialized
        if (state == DISAudioService.DMS_AudioState.STOPPED || state == DISAudioService.DMS_AudioState.INITIALIZED)
        {
            // Set the state to record
            setAudioState(DISAudioService.DMS_AudioState.RECORD);
        }
    }

    /**
     * Only an active recording can be stopped. RECORD and RESET are left untouched.
     */
    public void stopRecording()
    {
        // Pull the state
        DISAudioService.DMS_AudioState state = getAudioState();

        // Confirm the state is recording
        if (state == DISAudioService.DMS_AudioState.RECORDING)
        {
            // Set to stop
            setAudioState(DISAudioService.DMS_AudioState.STOP);
        }
    }

    // Stop recording
    public void release()
    {
        // Set the state to uninitialized
        setAudioState(DISAudioService.DMS_AudioState.UNINITIALIZED);

        // Stop the recorder and release regardless of state
        try
        {
            // Interrupt the thread at once
            interrupt();

            // Stop recording if has been initialized
            if (mRecorder != null)
            {
                // Stop recording
                mRecorder.stop();

                // Release the recorder
                mRecorder.release();
            }
        }
        // Cause of fault could be that the recorder was never initiated
        catch (IllegalStateException ex)
        {
            mRecorder.release();
        }
    }

    /**
     * The base run does nothing here. The work is done by mRunnable on this thread.
     */
    @Override
    public void run()
    {
        // Call the base class
        super.run();

        // Run the receiver
        mRunnable.run();
    }
}
