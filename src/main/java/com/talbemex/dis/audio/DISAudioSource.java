package com.talbemex.dis.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.talbemex.dis.interfaces.DISIAudioVisualizerListener;
import com.talbemex.disutils.DISDebugLog;
import com.talbemex.dms.DMSIAudioSource;

/**
 * DMS audio source that records through DISAudioService at 16000 Hz mono, 16-bit.
 */
public class DISAudioSource extends DMSIAudioSource
{
    private static final String TAG = "DMSAudioSource";

    // Audio connection instance
    private DISAudioService.AudioServiceClientBinder mAudioService;
    private DISIAudioVisualizerListener mVisualizerListener;
    private DISAudioServiceListener mDMSAudioServiceListener;
    private int mDesiredSampleRate = 16000;
    /**
     * Set only when binding throws in start.
     */
    private boolean mErrorMicInit = false;  // Set when audio capture failed to start.
    private boolean mBound = false;  // Set while start() holds a binding to the service.

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mAudioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Notification that the audio service has disconnected
            Log.i(TAG, "Service is disconnected");

            // Release the audio service instance
            mAudioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the service binder and assign the private instance
            mAudioService = (DISAudioService.AudioServiceClientBinder)service;

            // Alert the log that service has connected
            Log.i(TAG, "Service has been connected in state: " + mAudioService.getAudioState().name());

            // Act on the current service state
            switch(mAudioService.getAudioState())
            {
                // Case uninitialized, create a new configuration
                case UNINITIALIZED:

                    // Request mono with one second per buffer
                    DISAudioConfiguration config = new DISAudioConfiguration(/*Mono*/1, /*1 second per buffer*/1);

                    // Restrict to the desired sample rate
                    int[] sampleRate = new int [] {mDesiredSampleRate};
                    // A single-rate list makes validation either accept mDesiredSampleRate or
                    // fail.
                    config.setSampleRates(sampleRate);
                    config.preferredSampleRate(mDesiredSampleRate);

                    // Initialize configuration for the audio recording
                    if (mAudioService.initialize(config))
                    {
                        // Create the listener for the service
                        mDMSAudioServiceListener = new DISAudioServiceListener(config);

                        // Set the audio visualizer to the listener
                        mDMSAudioServiceListener.setDMSVisualizer(mVisualizerListener);

                        // Register the listener with the service
                        mAudioService.addListener(mDMSAudioServiceListener);

                        // Start recording when connected
                        mAudioService.startRecording();
                    }
                    // If initialize fails, no listener is registered and nothing records.
                    break;

                // An existing service thread that is idle is simply restarted, and its listener
                // list is reused.
                case STOPPED:
                    mAudioService.startRecording();
                    break;

                case INITIALIZED:
                    mAudioService.startRecording();
                    break;

                case RESET:
                case RECORDING:
                case DESTROY:
                case DESTROYED:
                case RECORD:
                case STOP:
                default:
                    // Nothing to do in other states
                    break;
            }
        }
    };

    @Override
    public void start()
    {
        try
        {

            // Bind to local service
            Intent intent = new Intent(mAppContext, DISAudioService.class);
            // Binding is asynchronous. Recording begins later in onServiceConnected, and
            // BIND_AUTO_CREATE creates the service if needed.
            mBound = mAppContext.bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);

            DISDebugLog.Write("Audio started: " + mBound);
        }
        catch (Throwable t)
        {
            mErrorMicInit = true;
            Log.e(TAG, "Error opening audio capture", t);
        }
    }

    @Override
    public void stop()
    {
        // Unbinding happens whenever start() has bound, even before the connection is received.
        if (mAudioServiceConnection != null && mBound)
        {
            mAppContext.unbindService(mAudioServiceConnection);
            mBound = false;
        }

        // Stop the audio
        if (mAudioService != null)
        {
            // Stop the thread for the service
            mAudioService.release();

            // Dropping the binder stops later stop calls from releasing again.
            mAudioService = null;
        }

        Log.v(TAG, "stop--");
    }

    @Override
    public boolean attachToDMS()
    {
        return super.attachToDMS();
    }

    @Override
    public void detachFromDMS()
    {
        super.detachFromDMS();
    }

    @Override
    public int getSampleRate()
    {
        return super.getSampleRate();
    }

    @Override
    public void setSampleRate(int sampleRate)
    {
        super.setSampleRate(sampleRate);
    }

    @Override
    public int getNumChannels()
    {
        return super.getNumChannels();
    }

    @Override
    public void setNumChannels(int numChannels)
    {
        super.setNumChannels(numChannels);
    }

    @Override
    public int getBitsPerSample()
    {
        return super.getBitsPerSample();
    }

    @Override
    public void setBitsPerSample(int bitsPerSample)
    {
        super.setBitsPerSample(bitsPerSample);
    }

    public void setDMSVisualizer(DISIAudioVisualizerListener visualizer)
    {
        mVisualizerListener = visualizer;
    }
}
