/*
 * Keeps a camera refocusing in a loop. start() requests autofocus with this object as the
 * callback, and each result arriving while active launches a task that waits 1.5 seconds off the
 * main thread, then calls start() again. stop() cancels focusing and any pending task and clears
 * the active flag, ending the loop. Every state change happens under this object's lock, which the
 * task also takes before restarting.
 */
package com.talbemex.dis.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
final class DISAutoFocusCB implements Camera.AutoFocusCallback {
    private static final String TAG = DISAutoFocusCB.class.getSimpleName();

    private static final long AUTOFOCUS_WAIT_MS = 1500L;
    private final boolean mDoAutoFocus = true;
    private final Camera mCamera;
    private boolean mIsActive;
    private AsyncTask<Object, Object, Object> mPendingAutoFocusTask;
    
    /**
     * Emulates AsyncTask.executeOnExecutor on older OSs.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static <T> void executeAsyncTask(AsyncTask<T,?,?> task,  T... args) {
    	// From Honeycomb the thread pool executor lets the sleeping task run beside other
    	// AsyncTasks; older versions use plain execute.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    	}
    	else {
    		task.execute(args);
    	}
    }

    DISAutoFocusCB(Camera camera) {
        mCamera = camera;
        // Focusing begins on construction, and an autoFocus failure is only logged.
        start();
    }
    
    /* (non-Javadoc)
     * @see android.hardware.Camera.AutoFocusCallback#onAutoFocus(boolean, android.hardware.Camera)
     */
    @Override
    @SuppressLint("NewApi")
	public synchronized void onAutoFocus(boolean success, Camera theCamera) {
        // After stop() clears the flag, a late focus result starts no new cycle.
        if (mIsActive) {
            mPendingAutoFocusTask = new AutoFocusTask();
            executeAsyncTask(mPendingAutoFocusTask, (Object[]) null);
        }
    }

    synchronized void start() {
        if (mDoAutoFocus) {
            mIsActive = true;
            try {
                mCamera.autoFocus(this);
            } catch (RuntimeException re) {
                // just in case something has gone wrong
                Log.w(TAG, "Unexpected exception during focusing", re);
            }
        }
    }

    synchronized void stop() {
        if (mDoAutoFocus) {
            try {
                mCamera.cancelAutoFocus();
            } catch (RuntimeException re) {
                // just in case something has gone wrong
                Log.w(TAG, "Unexpected exception during focus cancelling", re);
            }

            if (mPendingAutoFocusTask != null) {
                // cancel(true) interrupts the sleep, but the task's recheck of mIsActive is what
                // prevents a restart.
                mPendingAutoFocusTask.cancel(true);
                mPendingAutoFocusTask = null;
            }
            mIsActive = false;
        }
    }

    private final class AutoFocusTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... voids) {
            try {
                // An interrupt only shortens the wait, and the check below still decides.
                Thread.sleep(AUTOFOCUS_WAIT_MS);
            } catch (InterruptedException ie) {
                //just want to sleep, don't care if interrupted
            }
            // Taking the outer lock orders this check after any running stop(), so a stopped
            // camera is not refocused.
            synchronized (DISAutoFocusCB.this) {
                if (mIsActive) {
                    start();
                }
            }
            return null;
        }
    }
}
