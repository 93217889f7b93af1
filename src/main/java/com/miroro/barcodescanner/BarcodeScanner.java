/*
 * Contract every scanner implementation follows: call init with a Context before isAvailable, then
 * receive scans through the receiver set here.
 */
package com.miroro.barcodescanner;

import android.content.Context;

public interface BarcodeScanner
{
    public void init(final Context ctx);

    public BarcodeScannerType getScannerType();

	public void setIsCurrentScanner(boolean val);

    public boolean isAvailable();

    public void setBarcodeScanReceiver(BarcodeScanReceiver scanReceiver);

    public void setScannerAvailabilityListener(ScannerAvailabilityListener availabilityListener);
}
