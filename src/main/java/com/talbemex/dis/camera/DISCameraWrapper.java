package com.talbemex.dis.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.talbemex.dms.DMSManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The single camera of the detector view, on android.hardware.Camera: it previews on the view's
 * holder, keeps autofocus going, hands each preview frame to DMSManager and switches the torch.
 */
public class DISCameraWrapper {
    /**
     * Stays null until create() runs, so get() returns null before that.
     */
    private static DISCameraWrapper mThis = null;

    private Camera mCamera = null;
    private Camera.Size mPreviewSize = null;
    private DISAutoFocusCB mAutoFocus = null;

    /**
     * Synchronized, so concurrent callers still get one shared instance.
     */
    public static synchronized void create() {
        if (mThis == null) {
            mThis = new DISCameraWrapper();
        }
    }

    public static DISCameraWrapper get() {
        return mThis;
    }

    /**
     * Opens the default camera on the holder with the supported preview size nearest to the
     * parent's size (any supported one while the parent has no size yet), turned for the display
     * rotation (a Surface.ROTATION_ value).
     */
    public synchronized void open(SurfaceHolder holder, int width, int height, ViewGroup parent, int rotation) throws IOException {
        // An open camera is reused: calling open again only redoes the preview size, orientation
        // and holder.
        if (mCamera == null) {
            try {
                // Camera.open() throws when the camera is busy or unavailable, and returns null
                // when the device has no back-facing camera.
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                throw new IOException("camera could not be opened", e);
            }
        }
        if (mCamera == null) {
            throw new IOException("no back-facing camera");
        }
        Camera.Parameters params = mCamera.getParameters();
        // Picks the size whose pixel count is nearest to width × height. For 1080 × 1920
        // (2,073,600 px), a 1920 × 1080 size wins with difference 0. With both at 0 the smallest
        // size wins. Products are taken as long so they cannot overflow int, and an empty size
        // list makes Collections.min throw.
        mPreviewSize = Collections.min(params.getSupportedPreviewSizes(), (a, b) ->
                Long.compare(Math.abs((long) a.width * a.height - (long) width * height),
                        Math.abs((long) b.width * b.height - (long) width * height)));
        params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        mCamera.setParameters(params);

        Camera.CameraInfo info = new Camera.CameraInfo();
        // If no camera faces back, info keeps the values of the last camera read.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        // Example: sensor orientation 90 and ROTATION_90 (1) give (90 − 90 + 360) % 360 = 0.
        // ROTATION_270 (3) gives 180. The +360 keeps the value from going negative before the %.
        mCamera.setDisplayOrientation((info.orientation - rotation * 90 + 360) % 360);
        mCamera.setPreviewDisplay(holder);
    }

    public synchronized void startPreview() {
        mCamera.startPreview();
        // Autofocus is only created if none runs; TriggerCenterFocus replaces it.
        if (mAutoFocus == null) {
            mAutoFocus = new DISAutoFocusCB(mCamera);
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null) {
            stopAutoFocus();
            // Clears the frame callback before stopping, so no further frames reach DMSManager.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    /**
     * Hands every preview frame, with the preview size, to DMSManager, which reads it while
     * detection runs; with a handler, each frame is also sent to it as message what.
     */
    public synchronized void getPreviewFrame(final Handler handler, final int what) {
        // Frames are reported with the size in effect when the callback was set.
        final Camera.Size size = mPreviewSize;
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                DMSManager.getInstance().incomingImageBuffer(data, size.width, size.height);
                if (handler != null) {
                    // The message's obj is the same array that DMSManager received.
                    handler.obtainMessage(what, data).sendToTarget();
                }
            }
        });
    }

    public synchronized void close() {
        if (mCamera != null) {
            // Stops preview and autofocus before release; mCamera is then null, so open() opens a
            // new camera.
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public synchronized boolean isTorchSupported() {
        // The model blacklist is checked first, so listed models never report a torch.
        if (mCamera == null || !DISTorchBlacklist.isSupported(Build.MODEL)) {
            return false;
        }
        // getSupportedFlashModes returns null on cameras without a flash.
        List<String> modes = mCamera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public synchronized void setTorch(boolean on) {
        // Does nothing when the torch is unsupported.
        if (isTorchSupported()) {
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
        }
    }

    /**
     * Focuses on the centre of the preview: the focus area is set there where the camera has
     * focus areas, and autofocus is started again.
     */
    public synchronized void TriggerCenterFocus() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (params.getMaxNumFocusAreas() > 0) {
            // Focus areas use −1000..1000 on each axis, so this box covers the middle 200 of 2000
            // (10%) per axis. 1000 is the highest area weight.
            params.setFocusAreas(Collections.singletonList(new Camera.Area(new Rect(-100, -100, 100, 100), 1000)));
            mCamera.setParameters(params);
        }
        stopAutoFocus();
        mAutoFocus = new DISAutoFocusCB(mCamera);
    }

    /**
     * Called with the lock held, from synchronized methods only.
     */
    private void stopAutoFocus() {
        if (mAutoFocus != null) {
            mAutoFocus.stop();
            mAutoFocus = null;
        }
    }
}
