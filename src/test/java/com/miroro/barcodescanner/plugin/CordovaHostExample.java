package com.miroro.barcodescanner.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the plug-in in its Cordova host on a phone with a camera. It sets the
 * message channel, asks for the scanner list, starts a camera scan that reads a Code 128 label,
 * and prints everything that the plug-in sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHostExample {
    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        // Feature and permission are set before any exec call.
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        host.exec("setMessageChannel", "channel", "[]");
        host.exec("getScannerList", "list", "[]");
        host.exec("startScan", "scan", "[]");

        host.showCameraScreen(BarcodeFormat.CODE_128, "ITEM-0042");

        // Each line is "callbackId STATUS message".
        for (String line : host.sent) {
            System.out.println("plug-in sent: " + line);
        }
    }
}
