package com.miroro.barcodescanner;

/**
 * Told when a camera scan started with a timeout ends without a barcode.
 */
public interface CameraBarcodeScannerTimeoutListener
{
    /**
     * Tests expect it once per timed-out scan, with no barcode delivered.
     */
    public void scannerTimedOut();
}
