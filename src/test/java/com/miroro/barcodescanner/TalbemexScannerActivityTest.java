/*
 * Robolectric tests of the camera scan round trip. TalbemexBarcodeScanner starts
 * TalbemexScannerActivity for a result from a host activity, and the test builds that screen from
 * the started intent. It feeds synthetic preview frames through CameraTestSupport, then hands the
 * screen's result code and intent back to scanner.onActivityResult, as a host would. Scans reach
 * the receiver as "value|type" entries in scans, and timeouts are counted. Permission, rationale,
 * torch and teardown paths are driven through the screen's own views and callbacks.
 */
package com.miroro.barcodescanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.talbemex.dis.CameraTestSupport;
import com.talbemex.dis.DMSDetectorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TalbemexScannerActivityTest {
    private Activity host;
    private TalbemexBarcodeScanner scanner;
    private final List<String> scans = new ArrayList<>();
    /**
     * Counts calls of the timeout listener.
     */
    private int timeouts = 0;
    /**
     * The screen's start request, kept so that returnResult can pass its request code back.
     */
    private ShadowActivity.IntentForResult started;
    private ActivityController<TalbemexScannerActivity> screen;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        scanner = new TalbemexBarcodeScanner();
        // init gets the host before any screen opens; the receiver and timeout listener then feed
        // the test's records.
        scanner.init(host);
        scanner.setBarcodeScanReceiver((value, type) -> scans.add(value + "|" + type));
        scanner.setCameraScannerTimedOutListener(() -> timeouts++);
    }

    @After
    public void releaseCamera() {
        CameraTestSupport.release();
    }

    /**
     * Grants camera permission first when asked; otherwise the screen must ask for it. The scanner
     * then starts the screen, and the screen is built through create, start and resume from the
     * exact intent it was started with.
     */
    private TalbemexScannerActivity open(Long timeoutMillis, boolean permission) {
        if (permission) {
            shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        scanner.showCameraScanner(host, timeoutMillis);
        started = shadowOf(host).getNextStartedActivityForResult();
        screen = Robolectric.buildActivity(TalbemexScannerActivity.class, started.intent).setup();
        return screen.get();
    }

    private View view(Activity activity, String name) {
        // Finds a view by its resource name, resolved in the activity's own package.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /** Hands what the screen returned back to the scanner, as the host activity does. */
    private void returnResult(TalbemexScannerActivity activity) {
        scanner.onActivityResult(started.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    /**
     * Shared path of the scan tests. A frame without a barcode must leave the screen open, and a
     * frame with the given format and value must finish it with RESULT_OK, ACTION_RESULT and that
     * value.
     */
    private void scan(BarcodeFormat format, String value, String type) throws Exception {
        TalbemexScannerActivity activity = open(null, true);
        CameraTestSupport.createSurface(CameraTestSupport.detectorOf(activity));
        // A frame with neither format nor value must not end the scan.
        CameraTestSupport.show(CameraTestSupport.frame(null, null));
        assertFalse(activity.isFinishing());

        CameraTestSupport.show(CameraTestSupport.frame(format, value));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(TalbemexScannerActivity.ACTION_RESULT, result.getAction());
        assertEquals(value, result.getStringExtra(TalbemexScannerActivity.KEY_RESULT_BARCODE_VALUE));
        returnResult(activity);
        // The type is the zxing format name, for example CODE_128 for BarcodeFormat.CODE_128.
        assertEquals(List.of(value + "|" + type), scans);
    }

    @Test
    public void code128InThePreviewComesBackToTheReceiver() throws Exception {
        scan(BarcodeFormat.CODE_128, "ITEM-0042", "CODE_128");
    }

    @Test
    public void qrCodeInThePreviewComesBackToTheReceiver() throws Exception {
        // A value with slashes and a colon must come back unchanged.
        scan(BarcodeFormat.QR_CODE, "https://example.test/item/7", "QR_CODE");
    }

    @Test
    public void cancelEndsWithoutAScan() {
        TalbemexScannerActivity activity = open(null, true);
        // The cancel button ends with RESULT_CANCELED, and handing that back gives the receiver
        // nothing.
        view(activity, "cancel").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        returnResult(activity);
        assertTrue(scans.isEmpty());
    }

    @Test
    public void timeoutIsInMilliseconds() {
        // created is read before open, so 1500 ms counts from just before the screen is built. At
        // 1499 ms the screen is still open; one more millisecond finishes it with
        // ACTION_TIMED_OUT. Returning that result calls the timeout listener once and the receiver
        // never.
        long created = SystemClock.uptimeMillis();
        TalbemexScannerActivity activity = open(1500L, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 1499 - SystemClock.uptimeMillis()));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
        assertEquals(TalbemexScannerActivity.ACTION_TIMED_OUT, shadowOf(activity).getResultIntent().getAction());
        returnResult(activity);
        assertEquals(1, timeouts);
        assertTrue(scans.isEmpty());
    }

    @Test
    public void noTimeoutMeansNoTimer() {
        // A timeout of 0 puts no KEY_INPUT_TIMEOUT extra into the start intent, and an hour of
        // looper time does not finish the screen.
        TalbemexScannerActivity activity = open(0L, true);
        assertFalse(started.intent.hasExtra(TalbemexScannerActivity.KEY_INPUT_TIMEOUT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutPermissionItAsksAndEndsOnTheAnswer() {
        // Without permission the screen requests CAMERA and stays open. Once the request is
        // answered, here with a grant, it is finishing, and the controller is then destroyed.
        TalbemexScannerActivity activity = open(null, false);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        screen.destroy();
    }

    @Test
    public void rationaleDialogComesBeforeTheRequest() {
        // When a rationale should be shown, a dialog comes first and no request is made yet. Its
        // positive button, after the looper runs, leads to the CAMERA request.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        TalbemexScannerActivity activity = open(null, false);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void lightTogglesTheTorchWhereTheCameraHasOne() {
        // The default camera parameters offer off and torch before the screen opens, so the light
        // button is visible. Each click switches the flash mode between torch and off.
        CameraTestSupport.defaultCameraParameters().setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        TalbemexScannerActivity activity = open(null, true);
        CameraTestSupport.createSurface(CameraTestSupport.detectorOf(activity));
        View light = view(activity, "light");
        assertEquals(View.VISIBLE, light.getVisibility());
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraTestSupport.camera().getParameters().getFlashMode());
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraTestSupport.camera().getParameters().getFlashMode());
    }

    @Test
    public void lightIsHiddenWithoutATorch() {
        // With the default parameters the light button is INVISIBLE.
        TalbemexScannerActivity activity = open(null, true);
        CameraTestSupport.createSurface(CameraTestSupport.detectorOf(activity));
        assertEquals(View.INVISIBLE, view(activity, "light").getVisibility());
    }

    @Test
    public void destroyStopsDetectionAndReleasesTheCamera() throws Exception {
        TalbemexScannerActivity activity = open(null, true);
        DMSDetectorView detector = CameraTestSupport.detectorOf(activity);
        CameraTestSupport.createSurface(detector);
        Camera camera = CameraTestSupport.camera();
        screen.pause().stop().destroy();
        CameraTestSupport.destroySurface(detector);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(null, CameraTestSupport.camera());
    }
}
