package com.talbemex.dis.interfaces;

import com.talbemex.dis.DMSDetectorView;

/**
 * Receives the errors that DISErrorHandler would otherwise show in a dialog.
 */
public interface DISErrorListener {
    /**
     * description is readable text that goes with the error value.
     */
    void onError(DMSDetectorView.DISError error, String description);
}
