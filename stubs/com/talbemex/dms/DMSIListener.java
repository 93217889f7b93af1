// Stand-in for the Talbemex detection SDK (com.talbemex.dms), which no registry serves.
package com.talbemex.dms;

/**
 * Receives what a DMSManager session detects.
 */
public interface DMSIListener
{
    void onStatus(int status);

    void onAudioWatermarkDetected(DMSMessage msg);

    void onImageWatermarkDetected(DMSMessage msg);

    void onImageBarcodeDetected(DMSMessage msg);

    void onImageQRCodeDetected(DMSMessage msg);

    void onError(int errorCode);

    void onWarning(int warningCode);
}
