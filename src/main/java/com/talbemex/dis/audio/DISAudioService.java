package com.talbemex.dis.audio;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bound service that owns a single recording thread and a synchronized listener list shared with
 * that thread.
 */
public class DISAudioService extends Service
{
    // Thread instance
    private DISAudioServiceThread mRecordingThread;

    // Audio configuration, set on initialization
    private DISAudioConfiguration mConfiguration;

    // Thread listeners
    private List<DISAudioServiceListenerBase> mListeners = Collections.synchronizedList(new ArrayList<DISAudioServiceListenerBase>());

    // Logging identifier
    private static final String TAG = "DMSAudioService";

    // Enumeration of recording states
    public enum DMS_AudioState { UNINITIALIZED, INITIALIZED, RECORD, RECORDING, STOP, STOPPED, RESET, DESTROY, DESTROYED }

    // Binder
    private final IBinder mBinder = new AudioServiceClientBinder();

    // Constructor
    public DISAudioService()
    {
        super();
    }

    // Initialize the thread
    private void startThread()
    {
        // Create the new thread
        mRecordingThread = new DISAudioServiceThread(mConfiguration, mListeners);
        // The constructor has already set the state to INITIALIZED, so the thread idles until
        // startRecording moves it to RECORD.
        mRecordingThread.start();
    }

    // Binder for active service hookups
    public class AudioServiceClientBinder extends Binder
    {
        // Returns the current recording state
        public DMS_AudioState getAudioState()
        {
            // Before initialize, or after release, no thread exists and UNINITIALIZED is reported.
            if (mRecordingThread != null)
                return mRecordingThread.getAudioState();
            return DMS_AudioState.UNINITIALIZED;
        }

        // Initialize with configuration object
        public boolean initialize(DISAudioConfiguration config)
        {
            // Validation runs first, so mConfiguration only ever holds a configuration that
            // resolved a sample rate.
            if (config.validateSettings())
            {
                mConfiguration = config;
                // Each successful call releases any previous thread and starts a fresh one.
                release();
                startThread();
                return true;
            }

            // Return false on unsuccessful initialization
            return false;
        }

        // Trigger a recording, starting the thread if it does not exist yet
        public void startRecording()
        {
            // Check if a new thread should be started
            if (mRecordingThread == null)
            {
                // Start a new thread
                startThread();
            }

            // Set a recording
            mRecordingThread.startRecording();
        }

        // Trigger a recording stop
        public void stopRecording()
        {
            // Without a thread there is nothing to stop. It does not create one the way
            // startRecording does.
            if (mRecordingThread != null)
                mRecordingThread.stopRecording();
        }

        // Stops recording regardless of state and drops the thread
        public void release()
        {
            if (mRecordingThread != null)
            {
                mRecordingThread.release();
                // Clearing the reference lets a later startRecording or initialize build a new
                // thread.
                mRecordingThread = null;
            }
        }

        // Add a listener for thread updates
        public void addListener(DISAudioServiceListenerBase listener)
        {
            // Add to the listeners
            mListeners.add(listener);
        }

        // Remove a listener for thread updates
        public void removeListener(DISAudioServiceListenerBase listener)
        {
            // Remove from the list of listeners
            mListeners.remove(listener);
        }
    }

    // Return the generic binder
    @Override
    public IBinder onBind(Intent intent)
    {
        // Return the binder to base class
        return mBinder;
    }
}
