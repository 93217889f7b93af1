package com.talbemex.dis.interfaces;

/**
 * Notification that the camera preview is running.
 */
public interface DISNotify {
    /**
     * Comes once the preview is running, not when the camera merely opens.
     */
    void onCameraAvailable();
}
