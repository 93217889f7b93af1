/*
 * Robolectric tests of BarcodeScannerManager's discovery of hardware scanners. Each test calls
 * getBarcodeScanners through discover, which records every scan as "value|type" and every
 * list-change notification, then runs the main looper so that discovery done there finishes. One
 * test sets the manufacturer so that a HoneywellBarcodeScanner appears and follows pause, resume
 * and destroy. The others answer the DataWedge enumeration broadcast so that a ZebraBarcodeScanner
 * appears, or does not. JUnit builds a new test object for each test method, so these fields start
 * empty every time.
 */
package com.miroro.barcodescanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.honeywell.aidc.BarcodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerManagerTest {
    private static final String DATAWEDGE = "com.motorolasolutions.emdk.datawedge.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BarcodeScannerManager manager = new BarcodeScannerManager();
    private final List<String> scans = new ArrayList<>();
    /**
     * One entry per list-change call, so its size counts how often the manager reported the list.
     */
    private final List<List<BarcodeScanner>> listChanges = new ArrayList<>();
    private List<BarcodeScanner> scanners;

    private void discover() {
        // Each notified list is copied when it arrives, so the record keeps the list as it was at
        // that call.
        scanners = manager.getBarcodeScanners(app, (value, type) -> scans.add(value + "|" + type),
                list -> listChanges.add(new ArrayList<>(list)));
    }

    /**
     * Advances the main looper's clock by millis and runs every message due in that span; the
     * Zebra test uses it to step through timed broadcasts.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void honeywellDeviceClaimsReadsAndFollowsTheActivity() {
        ShadowBuild.setManufacturer("Honeywell");
        discover();
        // Straight after discovery there is no laser scanner yet; it appears only once the main
        // looper has run its pending work.
        assertNull(manager.getLaserScanner());
        shadowOf(Looper.getMainLooper()).idle();

        HoneywellBarcodeScanner honeywell = (HoneywellBarcodeScanner) manager.getLaserScanner();
        assertEquals(1, listChanges.size());
        assertEquals(List.of(honeywell), listChanges.get(0));
        // The reader is taken by reflection so that the test can act as the hardware, pulling the
        // trigger and reporting reads.
        BarcodeReader reader = ReflectionHelpers.getField(honeywell, "barcodeReader");
        assertTrue(reader.isClaimed());
        // On claim the scanner is expected to set trigger control to autoControl and
        // DEC_CODE39_MAX_LENGTH to 10.
        assertEquals("autoControl", reader.getProperty("TRIG_CONTROL_MODE"));
        assertEquals(10, reader.getProperty("DEC_CODE39_MAX_LENGTH"));

        // A trigger pull must aim and decode without switching the light on.
        reader.pullTrigger(true);
        assertFalse(reader.isLightOn());
        assertTrue(reader.isAiming());
        assertTrue(reader.isDecoding());

        // The second argument is the symbology identifier. The test expects ]C0, ]Q1 and ]E0 to
        // map to Code 128, QR Code and UPC/EAN, and ]z0 to Unknown.
        reader.read("A-1", "]C0");
        reader.read("B-2", "]Q1");
        reader.read("012345678905", "]E0");
        reader.read("Z-9", "]z0");
        assertEquals(List.of("A-1|Code 128", "B-2|QR Code", "012345678905|UPC/EAN", "Z-9|Unknown"), scans);

        // Pause must release the claim, so a trigger pull no longer decodes, and resume must claim
        // again. The activity is passed as null, so these callbacks must not depend on it.
        honeywell.onActivityPause(null);
        assertFalse(reader.isClaimed());
        reader.pullTrigger(true);
        assertFalse(reader.isDecoding());
        honeywell.onActivityResume(null);
        assertTrue(reader.isClaimed());

        // Destroy must close both the reader and the AIDC manager, and a later read adds nothing:
        // scans keeps its four entries.
        honeywell.onActivityDestroy(null);
        assertTrue(reader.isClosed());
        reader.read("C-3", "]C0");
        assertEquals(4, scans.size());
        assertTrue(((com.honeywell.aidc.AidcManager) ReflectionHelpers.getField(honeywell, "manager")).isClosed());
    }

    /** The enumeration answer of DataWedge, the device's own scanner app. */
    private void answerEnumeration(String... names) {
        // Fails unless discovery has already broadcast the enumerate request. It then replies with
        // the given names and runs the looper so the reply is handled.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> (DATAWEDGE + "api.ACTION_ENUMERATESCANNERS").equals(i.getAction())));
        app.sendBroadcast(new Intent(DATAWEDGE + "api.ACTION_ENUMERATEDSCANNERLIST")
                .putExtra("DWAPI_KEY_ENUMERATEDSCANNERLIST", names));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void scanWithDataWedge(String data, String type) {
        // Sends a DataWedge-style scan broadcast to the action the scanner listens on, with the
        // data and label-type extras.
        app.sendBroadcast(new Intent("com.miroro.scanner.SCANNED")
                .putExtra(DATAWEDGE + "data_string", data).putExtra(DATAWEDGE + "label_type", type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts every switch-to-profile broadcast sent so far.
     */
    private long profileSwitches() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (DATAWEDGE + "api.ACTION_SWITCHTOPROFILE").equals(i.getAction())).count();
    }

    @Test
    public void zebraDeviceBecomesTheLaserScannerAndReceivesScansWhileCurrent() {
        discover();
        answerEnumeration("Camera", "2D Barcode Imager");
        BarcodeScanner zebra = manager.getLaserScanner();
        assertTrue(zebra instanceof ZebraBarcodeScanner);
        assertEquals(1, listChanges.size());

        // Becoming current schedules profile switches on the main looper. The test expects none
        // before 400 ms, the first at 400 ms and three by 2400 ms. Deadlines are taken from start,
        // so time spent in the test does not shift them.
        long start = SystemClock.uptimeMillis();
        zebra.setIsCurrentScanner(true);
        idle(399);
        assertEquals(0, profileSwitches());
        idle(start + 400 - SystemClock.uptimeMillis());
        assertEquals(1, profileSwitches());
        idle(start + 2400 - SystemClock.uptimeMillis());
        assertEquals(3, profileSwitches());
        // The latest broadcast must name the scanner's own profile, the static WMDataWedgeProfile.
        assertEquals(ReflectionHelpers.getStaticField(ZebraBarcodeScanner.class, "WMDataWedgeProfile"), shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1)
                .getStringExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PROFILENAME"));

        // Scans are passed on only while the scanner is current: 0043, sent after it stops being
        // current, is dropped.
        scanWithDataWedge("0042", "LABEL-TYPE-EAN13");
        assertEquals(List.of("0042|LABEL-TYPE-EAN13"), scans);
        zebra.setIsCurrentScanner(false);
        scanWithDataWedge("0043", "LABEL-TYPE-EAN13");
        assertEquals(1, scans.size());

        // Even after two resumes in a row, 0044 must be delivered exactly once.
        zebra.setIsCurrentScanner(true);
        ((ZebraBarcodeScanner) zebra).onActivityResume(null);
        ((ZebraBarcodeScanner) zebra).onActivityResume(null);
        scanWithDataWedge("0044", "LABEL-TYPE-EAN13");
        assertEquals(List.of("0042|LABEL-TYPE-EAN13", "0044|LABEL-TYPE-EAN13"), scans);
        ((ZebraBarcodeScanner) zebra).onActivityDestroy(null);
        // After destroy, 0045 is not delivered and scans keeps its two entries.
        scanWithDataWedge("0045", "LABEL-TYPE-EAN13");
        assertEquals(2, scans.size());
    }

    @Test
    public void zebraAlternateNamesCountInAnyCaseOthersDoNot() {
        discover();
        // An unmatched name gives no laser scanner and no list-change call. A later enumeration
        // answer is still handled and accepted.
        answerEnumeration("Bluetooth Scanner");
        assertNull(manager.getLaserScanner());
        assertTrue(listChanges.isEmpty());

        answerEnumeration("PL3307 SSI Imager");
        assertTrue(manager.getLaserScanner() instanceof ZebraBarcodeScanner);
    }

    @Test
    public void withNeitherOnlyACameraIsListed() {
        // With neither vendor present the list is empty. With the camera feature set, a new
        // manager lists exactly its camera scanner, even with a null receiver and listener.
        discover();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.getLaserScanner());
        assertTrue(scanners.isEmpty());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        BarcodeScannerManager withCamera = new BarcodeScannerManager();
        List<BarcodeScanner> list = withCamera.getBarcodeScanners(app, null, null);
        assertEquals(1, list.size());
        assertSame(withCamera.getCameraScanner(), list.get(0));
        assertEquals(BarcodeScannerType.Camera, list.get(0).getScannerType());
    }
}
