/*
 * Tests of the plug-in through its Cordova host. Every call goes through PluginManager.exec, and
 * the assertions read the "callbackId STATUS message" lines that the plug-in sent back, mostly the
 * latest one. Each test starts with a new CordovaHost on a device with a camera and camera
 * permission, and releases the camera afterwards. Camera scans go through the host's started
 * screen and a synthetic frame. The laser test drives the reader object directly, and the last
 * test checks the config parser.
 */
package com.miroro.barcodescanner.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;

import com.google.zxing.BarcodeFormat;
import com.honeywell.aidc.BarcodeReader;
import com.miroro.barcodescanner.BarcodeScannerManager;
import com.miroro.barcodescanner.TalbemexScannerActivity;
import com.miroro.plugin.codepush.MiniAppConfigParser;
import com.talbemex.dis.CameraTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WMBarcodeScannerPluginTest {
    private CordovaHost host;

    @Before
    public void setUp() {
        host = new CordovaHost();
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void releaseCamera() {
        CameraTestSupport.release();
    }

    /**
     * The latest line the plug-in sent; with nothing sent, get throws an index error.
     */
    private String last() {
        return host.sent.get(host.sent.size() - 1);
    }

    private void cameraScan(BarcodeFormat format, String value) throws Exception {
        host.exec("startScan", "scan", "[]");
        host.showCameraScreen(format, value);
    }

    @Test
    public void cameraScansReachTheChannelOnlyWhileEnabled() throws Exception {
        host.exec("setMessageChannel", "channel", "[]");
        host.exec("getScannerList", "list", "[]");
        // On this device the list holds only the camera scanner, named Camera Scanner, which
        // setScanner then accepts.
        assertEquals("list OK [\"Camera Scanner\"]", last());
        host.exec("setScanner", "set", "[\"Camera Scanner\"]");
        assertEquals("set OK \"OK\"", last());

        cameraScan(BarcodeFormat.CODE_128, "ITEM-0042");
        // Once a message channel is set, each scan arrives on the channel callback as a scanned
        // event with the value and zxing type.
        assertEquals("channel OK {\"event\":\"scanned\",\"scanData\":{\"value\":\"ITEM-0042\",\"type\":\"CODE_128\"}}", last());
        cameraScan(BarcodeFormat.QR_CODE, "PALLET-7");
        assertEquals("channel OK {\"event\":\"scanned\",\"scanData\":{\"value\":\"PALLET-7\",\"type\":\"QR_CODE\"}}", last());

        // While disabled the scan still ends, but the latest line is the startScan callback's OK,
        // so nothing went to the channel. After enable, scans reach the channel again.
        host.exec("disable", "off", "[]");
        cameraScan(BarcodeFormat.CODE_128, "WHILE-DISABLED");
        assertEquals("scan OK \"OK\"", last());
        host.exec("enable", "on", "[]");
        cameraScan(BarcodeFormat.CODE_128, "AGAIN");
        assertTrue(last().contains("\"value\":\"AGAIN\""));
    }

    @Test
    public void badCallsAreRefused() {
        // setScanner refuses an unknown name and a missing argument with an error on the same
        // callback. An unknown action gets INVALID_ACTION.
        host.exec("setScanner", "unknown", "[\"Wand\"]");
        assertEquals("unknown ERROR \"Unknown scanner type sent to plugin.\"", last());
        host.exec("setScanner", "empty", "[]");
        assertEquals("empty ERROR \"error parsing input\"", last());
        host.exec("fly", "fly", "[]");
        assertTrue(last(), last().startsWith("fly INVALID_ACTION"));
    }

    @Test
    public void timeoutStraightAfterStartIsReported() {
        host.exec("setMessageChannel", "channel", "[]");
        long start = SystemClock.uptimeMillis();
        // The argument 2000 is the timeout in milliseconds. Idling until start plus 2000 ms ends
        // the screen, and its result reaches the channel as cameraScannerTimedOut.
        host.exec("startScan", "scan", "[2000]");
        TalbemexScannerActivity screen = host.cameraScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 2000 - SystemClock.uptimeMillis()));
        host.returnResult(screen);
        assertEquals("channel OK {\"event\":\"cameraScannerTimedOut\"}", last());
    }

    @Test
    public void laserScannerThatComesLaterIsListedAndScans() {
        // With the manufacturer set, the laser scanner appears once the looper runs. The channel
        // then receives the whole list, camera scanner first.
        ShadowBuild.setManufacturer("Honeywell");
        host.exec("setMessageChannel", "channel", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("channel OK {\"event\":\"scannerListChanged\",\"scannerList\":[\"Camera Scanner\",\"2D Barcode Imager\"]}", last());

        host.exec("setScanner", "set", "[\"2D Barcode Imager\"]");
        // scannerManager is read by reflection to reach the laser scanner's reader, which then
        // reports a read as the hardware would.
        BarcodeScannerManager manager = ReflectionHelpers.getField(host.pluginManager.getPlugin(CordovaHost.SERVICE), "scannerManager");
        BarcodeReader reader = ReflectionHelpers.getField(manager.getLaserScanner(), "barcodeReader");
        reader.read("0012345678905", "]E0");
        // The slash in UPC/EAN arrives escaped in the JSON.
        assertEquals("channel OK {\"event\":\"scanned\",\"scanData\":{\"value\":\"0012345678905\",\"type\":\"UPC\\/EAN\"}}", last());

        // Cordova's pause, resume and destroy must reach the scanner: the claim is released, taken
        // again, and then the reader is closed.
        host.pluginManager.onPause(false);
        assertFalse(reader.isClaimed());
        host.pluginManager.onResume(false);
        assertTrue(reader.isClaimed());
        host.pluginManager.onDestroy();
        assertTrue(reader.isClosed());
    }

    @Test
    public void miniAppTagsAreCollectedAndPluginsStillParsed() throws Exception {
        // The last plug-in entry of the shipped config.xml is this plug-in.
        assertEquals(CordovaHost.SERVICE, host.config.getPluginEntries().get(host.config.getPluginEntries().size() - 1).service);
        MiniAppConfigParser parser = new MiniAppConfigParser();
        XmlPullParser xml = Xml.newPullParser();
        // miniapp tags are collected in order, with a missing deploymentKey read as null. feature
        // tags in the same document still become plug-in entries.
        xml.setInput(new StringReader("<widget><miniapp name=\"receiving\" deploymentKey=\"k1\"/><miniapp name=\"audit\"/>"
                + "<feature name=\"Other\"><param name=\"android-package\" value=\"com.example.Other\"/></feature></widget>"));
        parser.parse(xml);
        List<com.miroro.plugin.codepush.MiniAppInfo> apps = parser.getMiniApps();
        assertEquals(2, apps.size());
        assertEquals("receiving", apps.get(0).name);
        assertEquals("k1", apps.get(0).deploymentKey);
        assertNull(apps.get(1).deploymentKey);
        assertEquals("com.example.Other", parser.getPluginEntries().get(parser.getPluginEntries().size() - 1).pluginClass);
    }
}
