/*
 * Contract for camera-based scanners: the scan screen is opened on demand from an Activity or a
 * Cordova plugin, with an optional timeout, and a listener is told when that timeout expires.
 */
package com.miroro.barcodescanner;

import android.app.Activity;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public interface CameraBarcodeScanner extends BarcodeScanner
{
    public void showCameraScanner(final Activity fromActivity);
    public void showCameraScanner(final Activity fromActivity, final Long timeoutMillis);
    public void showCameraScanner(final CordovaInterface cordova, final CordovaPlugin command);
    public void showCameraScanner(final CordovaInterface cordova, final CordovaPlugin command, final Long timeoutMillis);
    public void setCameraScannerTimedOutListener(CameraBarcodeScannerTimeoutListener timedOutListener);
}
