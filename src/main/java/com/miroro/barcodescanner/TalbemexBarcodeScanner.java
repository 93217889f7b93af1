/*
 * Camera scanner that opens TalbemexScannerActivity for a result and turns the returned Intent
 * into a scan callback or a timeout callback. The show methods build the Intent with the optional
 * timeout and start it under REQUEST_CODE. The result comes back through onActivityResult, which
 * must be routed here by whatever dispatches ActivityEventSubscriber events. init must run before
 * the show methods and before isAvailable, because both use the stored Context.
 */
package com.miroro.barcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.miroro.ActivityEventSubscriber;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class TalbemexBarcodeScanner implements CameraBarcodeScanner, ActivityEventSubscriber
{
    /**
     * Request code used when starting the scanner activity; onActivityResult ignores results that
     * carry any other code.
     */
    private static final int REQUEST_CODE = 9080;
    private BarcodeScanReceiver scanReceiver;
    private CameraBarcodeScannerTimeoutListener timeoutListener;
    private Context ctx;

    @Override
    public void showCameraScanner(final Activity fromActivity)
    {
        // A null timeout means the activity is started without a timeout extra.
        this.showCameraScanner(fromActivity, null);
    }

    @Override
    public void showCameraScanner(final Activity fromActivity, final Long timeoutMillis)
    {
        fromActivity.startActivityForResult(getTalbemexIntent(timeoutMillis), REQUEST_CODE);
    }

    @Override
    public void showCameraScanner(final CordovaInterface cordovaInterface, final CordovaPlugin cordovaPlugin)
    {
        this.showCameraScanner(cordovaInterface, cordovaPlugin, null);
    }

    @Override
    public void showCameraScanner(final CordovaInterface cordovaInterface, final CordovaPlugin cordovaPlugin,
                                  final Long timeoutMillis)
    {
        cordovaInterface.startActivityForResult(cordovaPlugin, getTalbemexIntent(timeoutMillis), REQUEST_CODE);
    }

    private Intent getTalbemexIntent(final Long timeoutMillis)
    {
        Intent i = new Intent(ctx, TalbemexScannerActivity.class);

        // Null, zero and negative timeouts are left out, so 0 or -5 leaves the Intent without
        // KEY_INPUT_TIMEOUT, while 5000 is put in as a Long extra.
        if (timeoutMillis != null && timeoutMillis > 0)
        {
            i.putExtra(TalbemexScannerActivity.KEY_INPUT_TIMEOUT, timeoutMillis);
        }

        return i;
    }

    @Override
    public void init(final Context ctx)
    {
        this.ctx = ctx;

        //nothing else to do
        //this scanner is started manually through the intent
    }

    @Override
    public BarcodeScannerType getScannerType() {
        return BarcodeScannerType.Camera;
    }

	@Override
	public void setIsCurrentScanner(boolean val) {
        //we don't need this yet for this scanner
	}

    @Override
    public boolean isAvailable()
    {
        // Availability depends only on whether the device declares a camera feature, so it is
        // checked again on each call and no availability listener is kept.
        PackageManager pm = ctx.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void setBarcodeScanReceiver(final BarcodeScanReceiver scanReceiver)
    {
        this.scanReceiver = scanReceiver;
    }

    @Override
    public void setScannerAvailabilityListener(final ScannerAvailabilityListener availabilityListener)
    {
        //we don't need to do anything because availability is checked directly in isAvailable
    }

    @Override
    public void setCameraScannerTimedOutListener(final CameraBarcodeScannerTimeoutListener timedOutListener)
    {
        timeoutListener = timedOutListener;
    }

    @Override
    public void onActivityResume(final Activity activity)
    {
        //we don't need these yet
    }

    @Override
    public void onActivityPause(final Activity activity)
    {
        //we don't need these yet
    }

    @Override
    public void onActivityDestroy(final Activity activity)
    {
        //we don't need these yet
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        // Cancelled results and results with other request codes are dropped silently; only
        // RESULT_OK is inspected.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            // The action of the returned Intent tells a decoded barcode apart from a timeout;
            // results with any other action are ignored.
            if (intent.getAction().equals(TalbemexScannerActivity.ACTION_RESULT))
            {
                if (scanReceiver != null) 
                {
                    // The value and symbology type strings are read from the result extras and
                    // passed to the receiver in that order.
                    scanReceiver.barcodeScanReceived(
                        intent.getStringExtra(TalbemexScannerActivity.KEY_RESULT_BARCODE_VALUE),
                        intent.getStringExtra(TalbemexScannerActivity.KEY_RESULT_BARCODE_TYPE)
                    );
                }
            }
            else if (intent.getAction().equals(TalbemexScannerActivity.ACTION_TIMED_OUT))
            {
                if (timeoutListener != null)
                {
                    timeoutListener.scannerTimedOut();
                }
            }
        }
    }
}
