/*
 * Picks at most one laser scanner and one camera scanner that report themselves available, and
 * returns them together in one shared list. It also keeps watching laser candidates that were not
 * available at first. Each candidate gets init before isAvailable. A laser scanner that becomes
 * available later is added through scannerAvailabilityChanged, which then pushes the updated list
 * to the ScannerListChangedListener.
 */
package com.miroro.barcodescanner;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScannerManager implements ScannerAvailabilityListener
{
	private List<BarcodeScanner> scanners;
	private BarcodeScanner laserScanner;
	private CameraBarcodeScanner cameraScanner;
	private ScannerListChangedListener listChangedListener;
	private BarcodeScanReceiver scanReceiver;

	public List<BarcodeScanner> getBarcodeScanners(final Context ctx,
	                                               BarcodeScanReceiver scanReceiver,
	                                               ScannerListChangedListener listChangedListener)
	{
		// The list is created once and reused, so the reference returned to the caller is the same
		// one that scannerAvailabilityChanged later modifies.
		if (scanners == null)
		{
			scanners = new ArrayList<>();
		}

		initScannerList(ctx, scanReceiver, listChangedListener);
		return scanners;
	}

	private void initScannerList(final Context ctx, BarcodeScanReceiver scanReceiver,
	                             ScannerListChangedListener listChangedListener)
	{
		this.listChangedListener = listChangedListener;
		this.scanReceiver = scanReceiver;

		List<BarcodeScanner> laserScanners = new ArrayList<>();
		laserScanners.add(new HoneywellBarcodeScanner());
		laserScanners.add(new ZebraBarcodeScanner());
		List<CameraBarcodeScanner> cameraScanners = new ArrayList<>();
		cameraScanners.add(new TalbemexBarcodeScanner());

		// Candidates are tried in list order and the first available one wins. Earlier unavailable
		// candidates get this manager as their availability listener, while candidates after the
		// winner are never initialised.
		for (BarcodeScanner b : laserScanners)
		{
			b.init(ctx);

			if (b.isAvailable())
			{
				this.scanners.add(b);
				laserScanner = b;
				laserScanner.setBarcodeScanReceiver(scanReceiver);
				break;
			}
			else
			{
				b.setScannerAvailabilityListener(this);
			}
		}

		for (CameraBarcodeScanner c : cameraScanners)
		{
			c.init(ctx);

			if (c.isAvailable())
			{
				this.scanners.add(c);
				cameraScanner = c;
				cameraScanner.setBarcodeScanReceiver(scanReceiver);
				break;
			}
		}
	}

	public BarcodeScanner getLaserScanner()
	{
		return laserScanner;
	}
	public CameraBarcodeScanner getCameraScanner() { return cameraScanner; }

	@Override
	public void scannerAvailabilityChanged(BarcodeScanner barcodeScanner, boolean isAvailable)
	{
		//if the scanner is not a camera scanner and we don't have a laser scanner yet
		//modify the scanner list
		if (!(barcodeScanner instanceof  CameraBarcodeScanner) && laserScanner == null && isAvailable)
		{
			// The receiver stored by the last initScannerList call is attached, so a scanner
			// adopted late delivers its scans to the same place as the others.
			laserScanner = barcodeScanner;
			scanners.add(laserScanner);
			laserScanner.setBarcodeScanReceiver(scanReceiver);

			if (listChangedListener != null)
			{
				listChangedListener.scannerListChanged(scanners);
			}
		}
	}
}
