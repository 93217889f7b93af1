package com.talbemex.dis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.talbemex.dis.camera.DISCameraWrapper;
import com.talbemex.dis.views.DISSurfaceView;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Plays the system's and the camera's part for a DMSDetectorView. */
public final class CameraTestSupport {
    private CameraTestSupport() {}

    /** The detector view of the scanner screen's layout. */
    public static DMSDetectorView detectorOf(Activity screen) {
        // Looked up by name at run time, so the layout id must stay "dmsDetectorView".
        return screen.findViewById(screen.getResources().getIdentifier("dmsDetectorView", "id", screen.getPackageName()));
    }

    public static DISSurfaceView surfaceOf(DMSDetectorView view) {
        // The preview surface is the first child of the view's first child.
        return (DISSurfaceView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
    }

    /** The system creates the preview surface. */
    public static void createSurface(DMSDetectorView view) {
        DISSurfaceView surface = surfaceOf(view);
        // The test calls the surface callbacks itself, playing the system's part.
        surface.surfaceCreated(shadowOf(surface).getFakeSurfaceHolder());
    }

    /** The system destroys the preview surface. */
    public static void destroySurface(DMSDetectorView view) {
        DISSurfaceView surface = surfaceOf(view);
        surface.surfaceDestroyed(shadowOf(surface).getFakeSurfaceHolder());
    }

    /** The system takes the camera back at the end of a run, as when the surface goes. */
    public static void release() {
        if (DISCameraWrapper.get() != null) {
            DISCameraWrapper.get().close();
        }
    }

    /** The camera that DISCameraWrapper has open, or null. */
    public static Camera camera() {
        // Reads the private field by name, so renaming mCamera in DISCameraWrapper breaks this.
        return ReflectionHelpers.getField(DISCameraWrapper.get(), "mCamera");
    }

    /** The parameters that the default camera will have when the code opens it. */
    public static ShadowCamera.ShadowParameters defaultCameraParameters() {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // Released at once so the code under test can open the camera itself.
        camera.release();
        return shadowOf(parameters);
    }

    /** An NV21 preview frame of the open camera's size, white, with the code drawn in its middle. */
    public static byte[] frame(BarcodeFormat format, String text) throws Exception {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // NV21 holds a full-size luma plane plus chroma at half that size, so 1.5 bytes per pixel;
        // for example, 640x480 needs 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 255 makes the luma plane white, the light background around the code.
        Arrays.fill(frame, (byte) 255);
        if (format != null) {
            // Three quarters of the shorter side leaves a light margin; for example, 480 gives
            // 360.
            int side = Math.min(size.width, size.height) * 3 / 4;
            // QR codes are square, while one-dimensional codes are drawn half as tall as they are
            // wide.
            BitMatrix code = new MultiFormatWriter().encode(text, format, side, format == BarcodeFormat.QR_CODE ? side : side / 2);
            int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Only the luma plane is written, row-major with a stride of the frame
                        // width, and dark modules are set to 0.
                        frame[(top + y) * size.width + left + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    /** The camera hands one preview frame to the code. */
    public static void show(byte[] frame) {
        shadowOf(camera()).invokePreviewCallback(frame);
    }
}
