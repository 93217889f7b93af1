package com.miroro.barcodescanner;

/**
 * Told when a scanner that was not available at init becomes available (or stops being so).
 */
public interface ScannerAvailabilityListener
{
    /**
     * isAvailable is the new state; the first argument says which scanner.
     */
    public void scannerAvailabilityChanged(BarcodeScanner barcodeScanner, boolean isAvailable);
}
