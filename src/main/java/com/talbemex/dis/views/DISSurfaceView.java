package com.talbemex.dis.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.talbemex.dis.camera.DISCameraWrapper;
import com.talbemex.dis.interfaces.DISNotify;

import java.io.IOException;

/**
 * A View that displays a live camera preview to the user.
 * Note on XML use:
 * If app is using proGuard obfuscation make sure to implement one or
 * more of the constructors for this class to the comma-separated list
 * of keep settings in the app's proguard.cfg file. E.g.:
 * <pre>
 * -keep class com.my.app.activities.PreferenceActivity{  *;}
 * -keep class com.my.app.views.DISSurfaceView{
 * public &lt;init&gt;(android.content.Context, android.util.AttributeSet);
 * }
 * </pre>
 * Note that params should match your DISSurfaceView constructor
 *
 */
public class DISSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Tracks the preview's phase; surfaceChanged always moves it to Reading.
     */
    public enum ReadState {
        Initializing,
        Reading,
        Resolving
    }

    private String TAG = "TalbemexSurfaceView";

    private SurfaceHolder mHolder = null;
    private ReadState mState = ReadState.Initializing;

    private DISNotify mListener;

    private int mVisibility = VISIBLE;
    private boolean mCameraRunning = false;

    public DISSurfaceView(Context context, AttributeSet a) {
        super(context, a);

        // SET UP
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push buffers are needed for camera preview on older Android versions.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Skipped in the layout editor, where no camera is present.
        if(!(this.isInEditMode())){
            // used to ensure the Camera instance is valid
            DISCameraWrapper.create();
        }
    }

    public void setReadingState() {
        mState = ReadState.Reading;
    }

    public void setState(ReadState state) {
        mState = state;
    }

    public void setNotifyListener(DISNotify listener) {
        this.mListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.mHolder = holder;

        // The camera is not opened while the window is hidden as GONE.
        if (mVisibility != View.GONE) {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mState = ReadState.Reading;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // Stored before the parent call so surfaceCreated sees the latest window visibility.
        setViewVisibility(visibility);
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Assumes the context is an Activity and the parent a ViewGroup; otherwise the casts throw.
     */
    public synchronized void startCamera() {

        final ViewGroup parent = (ViewGroup) getParent();
        final Activity activity = (Activity) getContext();
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        try {

            // Preview size comes from the parent, not from this view.
            DISCameraWrapper.get().open(mHolder, parent.getWidth(), parent.getHeight(), parent, rotation);

        } catch (IOException e) {
            Log.e(TAG, "failed to connect Camera", e);
            e.printStackTrace();
        }

        // Runs even if open failed, in which case the error is printed and the listener is not
        // notified.
        try {
            DISCameraWrapper.get().startPreview();
            // Requests a first frame right after preview start.
            DISCameraWrapper.get().getPreviewFrame(null, 0);
            mCameraRunning = true;

            // The listener hears about the camera only once preview and first-frame request have
            // succeeded.
            if (mListener!=null)
                mListener.onCameraAvailable();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Synchronized with startCamera so open and close never overlap on this view.
     */
    public synchronized void stopCamera() {

        try {
            DISCameraWrapper.get().stopPreview();
            DISCameraWrapper.get().close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Marked stopped even if stopping or closing threw.
        mCameraRunning = false;
    }

    public boolean isCameraRunning() {
        return mCameraRunning;
    }

    private synchronized void setViewVisibility(int v) {
        mVisibility = v;
    }

}
