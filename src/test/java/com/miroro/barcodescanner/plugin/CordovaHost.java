package com.miroro.barcodescanner.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.miroro.barcodescanner.TalbemexScannerActivity;
import com.miroro.plugin.codepush.MiniAppConfigParser;
import com.talbemex.dis.CameraTestSupport;
import com.talbemex.dis.DMSDetectorView;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Does Cordova's part for the plug-in: a host activity, CordovaInterfaceImpl, the plug-in entries
 * from the shipped config.xml and PluginManager. The web view only records what the plug-in sends
 * back ("callbackId STATUS message"); no JavaScript runs here.
 */
public class CordovaHost {
    /**
     * Must match the feature name in config.xml, since PluginManager finds the plug-in by it.
     */
    public static final String SERVICE = "WMBarcodeScanner";

    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    public final MiniAppConfigParser config = new MiniAppConfigParser();
    public final List<String> sent = new ArrayList<>();
    public PluginManager pluginManager;
    private ShadowActivity.IntentForResult started;

    public CordovaHost() {
        // Reads the shipped config.xml, which supplies the plug-in entries below.
        config.parse(activity);
        CordovaPreferences preferences = new CordovaPreferences();
        // A proxy stands in for CordovaWebView; only these methods answer.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendPluginResult":
                            PluginResult result = (PluginResult) args[0];
                            // The status int is the enum's ordinal. The message is already JSON,
                            // e.g. "\"OK\"".
                            sent.add(args[1] + " " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
                            return null;
                        case "getContext":
                            return activity;
                        case "getPreferences":
                            return preferences;
                        case "getPluginManager":
                            // Null until the assignment below completes.
                            return pluginManager;
                        default:
                            // false for boolean returns, because a proxy returning null for a
                            // primitive throws.
                            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
        pluginManager.init();
    }

    /** What the JavaScript side's cordova.exec does. */
    public void exec(String action, String callbackId, String jsonArgs) {
        pluginManager.exec(SERVICE, action, callbackId, jsonArgs);
    }

    /** The camera screen that the plug-in started, as the system creates it. */
    public TalbemexScannerActivity cameraScreen() {
        // Keeps the started request so returnResult can send its request code; call this first.
        started = shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(TalbemexScannerActivity.class, started.intent).setup().get();
    }

    /** The started camera screen sees a label; the screen's result goes back to Cordova. */
    public void showCameraScreen(BarcodeFormat format, String value) throws Exception {
        TalbemexScannerActivity screen = cameraScreen();
        DMSDetectorView detector = CameraTestSupport.detectorOf(screen);
        CameraTestSupport.createSurface(detector);
        CameraTestSupport.show(CameraTestSupport.frame(format, value));
        returnResult(screen);
        // The surface is destroyed only after the result has been handed back.
        CameraTestSupport.destroySurface(detector);
    }

    /** The host activity hands the screen's result to Cordova. */
    public void returnResult(TalbemexScannerActivity screen) {
        Intent data = shadowOf(screen).getResultIntent();
        cordova.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), data);
    }
}
