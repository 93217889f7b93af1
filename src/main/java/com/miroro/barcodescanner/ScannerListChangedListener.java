package com.miroro.barcodescanner;

import java.util.List;

/**
 * Told with the whole scanner list whenever a scanner is added to it.
 */
public interface ScannerListChangedListener
{
    /**
     * Gets the full list each time, not only the added scanner.
     */
    public void scannerListChanged(List<BarcodeScanner> scanners);
}
