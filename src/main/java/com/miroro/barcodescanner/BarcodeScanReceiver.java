package com.miroro.barcodescanner;

/**
 * Receives each barcode that a scanner reads: its value and a readable symbology name.
 */
public interface BarcodeScanReceiver
{
    /**
     * The type's wording depends on the scanner, e.g. "UPC/EAN" or "CODE_128".
     */
    public void barcodeScanReceived(String barcode, String barcodeType);
}
