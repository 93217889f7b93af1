/*
 * Cordova plugin that lets JavaScript choose a barcode scanner and receive its results. On
 * initialize it asks BarcodeScannerManager for the available scanners, records their distinct type
 * names, and makes the camera scanner current if there is one. JavaScript calls arrive through
 * execute and are dispatched by action name; setMessageChannel stores a callback that is kept
 * open, so later scannerListChanged, scanned and cameraScannerTimedOut events can be pushed as OK
 * results. Activity lifecycle and result calls are forwarded to the current scanner when it
 * implements ActivityEventSubscriber. Only one scanner is current at a time, and setCurrentScanner
 * switches the old one off before switching the new one on.
 */
package com.miroro.barcodescanner.plugin;

import android.content.Intent;
import android.util.Log;

import com.miroro.ActivityEventSubscriber;
import com.miroro.barcodescanner.BarcodeScanReceiver;
import com.miroro.barcodescanner.BarcodeScanner;
import com.miroro.barcodescanner.BarcodeScannerManager;
import com.miroro.barcodescanner.BarcodeScannerType;
import com.miroro.barcodescanner.CameraBarcodeScanner;
import com.miroro.barcodescanner.CameraBarcodeScannerTimeoutListener;
import com.miroro.barcodescanner.ScannerListChangedListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WMBarcodeScannerPlugin extends CordovaPlugin implements BarcodeScanReceiver, ScannerListChangedListener, CameraBarcodeScannerTimeoutListener {
    private static final String TAG = "WMBarcodeScannerPlugin";

    /**
     * The only scanner receiving lifecycle calls and setIsCurrentScanner(true); it stays null if
     * there is no camera scanner and JavaScript has not called setScanner.
     */
    private BarcodeScanner currentScanner;

    /**
     * Distinct scanner type names in first-seen order; it is null only until the first
     * scannerListChanged call.
     */
    private List<String> scannerList;

    private BarcodeScannerManager scannerManager;

    private CallbackContext messageChannel;

    // Toggled from JS; scanned events are only sent while enabled
    private Boolean enabled = true;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Every event sender checks this for null, so events raised before JavaScript calls
        // setMessageChannel are dropped. The scannerListChanged event from initialize is therefore
        // never delivered, and JavaScript must call getScannerList to get the initial list.
        this.messageChannel = null;

        this.scannerManager = new BarcodeScannerManager();

        List<BarcodeScanner> scanners = this.scannerManager.getBarcodeScanners(this.cordova.getActivity(), this, this);
        this.scannerListChanged(scanners);

        // The camera scanner becomes the default current scanner, and this class also registers as
        // its timeout listener.
        if (this.scannerManager.getCameraScanner() != null) {
            this.setCurrentScanner(this.scannerManager.getCameraScanner());
            this.scannerManager.getCameraScanner().setCameraScannerTimedOutListener(this);
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        if (this.currentScanner != null && this.currentScanner instanceof ActivityEventSubscriber) {
            ((ActivityEventSubscriber)this.currentScanner).onActivityResume(this.cordova.getActivity());
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        if (this.currentScanner != null && this.currentScanner instanceof ActivityEventSubscriber) {
            ((ActivityEventSubscriber)this.currentScanner).onActivityPause(this.cordova.getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.currentScanner != null && this.currentScanner instanceof ActivityEventSubscriber) {
            ((ActivityEventSubscriber)this.currentScanner).onActivityDestroy(this.cordova.getActivity());
        }
    }

    private enum SupportedActions {

        SetMessageChannel("setMessageChannel"),
        GetScannerList("getScannerList"),
        SetScanner("setScanner"),

        Disable("disable"),
        Enable("enable"),

        StartScan("startScan"),
        Unknown("");

        private String val;

        private SupportedActions(String val) {
            this.val = val;
        }

        public String getVal() {
            return val;
        }

        /**
         * Linear search by exact string; an unmatched or null name yields Unknown, which execute
         * treats as unhandled by returning false.
         */
        public static SupportedActions getByVal(String val) {
            for (SupportedActions action : SupportedActions.values()) {
                if (action.getVal().equals(val)) {
                    return action;
                }
            }

            return Unknown;
        }
    }

    private void sendScannerListChangedEvent() {
        if (this.messageChannel != null) {
            JSONObject json = new JSONObject();
            JSONArray list = new JSONArray(this.scannerList);

            try {
                json.put("event", "scannerListChanged");
                json.put("scannerList", list);

                PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                // keepCallback leaves the JavaScript callback open, so the channel can carry
                // further events after this one.
                result.setKeepCallback(true);
                this.messageChannel.sendPluginResult(result);
            } catch (JSONException je) {
                Log.e(TAG, "JSONException while sending scannerListChanged event", je);
            }
        }
    }

    private void sendScannedEvent(String data, String type) {
        // While disabled, scans are discarded, not buffered; enabling again does not replay them.
        if (this.enabled && this.messageChannel != null) {

            JSONObject json = new JSONObject();
            JSONObject scanData = new JSONObject();

            try {

                json.put("event", "scanned");

                scanData.put("value", data);
                scanData.put("type", type);

                json.put("scanData", scanData);

                PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                result.setKeepCallback(true);
                this.messageChannel.sendPluginResult(result);
            } catch (JSONException je) {
                Log.e(TAG, "JSONException while sending scanned event", je);
            }
        }
    }

    /**
     * Acknowledges with an OK result that has no payload and keeps the callback open. A later call
     * replaces the channel, and events then go only to the newest callback.
     */
    private void setMessageChannel(CallbackContext callbackContext) {
        this.messageChannel = callbackContext;

        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(true);
        this.messageChannel.sendPluginResult(result);
    }

    private void getScannerList(CallbackContext callbackContext) {
        callbackContext.success(new JSONArray(this.scannerList));
    }

    /**
     * TwoDimensionalBarcodeImager selects the laser scanner, and Unknown reports an error without
     * a success call. Any other type selects the camera scanner, and the cast requires
     * getCameraScanner to return a CameraBarcodeScanner.
     */
    private void setScanner(BarcodeScannerType scanner, CallbackContext callbackContext) {
        switch (scanner) {
            case TwoDimensionalBarcodeImager:
                this.setCurrentScanner(this.scannerManager.getLaserScanner());
                break;
            case Unknown:
                callbackContext.error("Unknown scanner type sent to plugin.");
                return;
            default:
                this.setCurrentScanner(this.scannerManager.getCameraScanner());

                ((CameraBarcodeScanner)this.currentScanner).setCameraScannerTimedOutListener(this);
        }

        callbackContext.success();
    }

    /**
     * Compares references, so selecting the already current scanner does nothing and does not
     * rerun its setup. The new scanner must be non-null, since setIsCurrentScanner is called on
     * it.
     */
    private void setCurrentScanner(BarcodeScanner scanner) {
        if (this.currentScanner != scanner) {
            if (this.currentScanner != null) {
                this.currentScanner.setIsCurrentScanner(false);
            }

            this.currentScanner = scanner;
            this.currentScanner.setIsCurrentScanner(true);
        }
    }

    private void disable(CallbackContext callbackContext) {
        this.enabled = false;
        callbackContext.success();
    }

    private void enable(CallbackContext callbackContext) {
        this.enabled = true;
        callbackContext.success();
    }

    /**
     * Only a camera scanner is started from here; for other scanners the call still reports
     * success and scans arrive through barcodeScanReceived. The timeout may be null.
     */
    private void startScan(CallbackContext callbackContext, Long timeout) {
        if (this.currentScanner instanceof CameraBarcodeScanner) {
            ((CameraBarcodeScanner)this.currentScanner).showCameraScanner(this.cordova, this, timeout);
        }

        callbackContext.success();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        switch (SupportedActions.getByVal(action)) {
            case SetMessageChannel:
                this.setMessageChannel(callbackContext);
                return true;

            case GetScannerList:
                this.getScannerList(callbackContext);
                return true;

            case SetScanner:
                try {
                    // A missing first argument throws JSONException and is reported as an error; a
                    // name that does not map to a type reaches setScanner as whatever getByVal
                    // returns.
                    this.setScanner(BarcodeScannerType.getByVal(args.getString(0)), callbackContext);

                } catch (JSONException je) {
                    Log.e(TAG, "Error parsing input on setScanner", je);
                    callbackContext.error("error parsing input");
                }

                return true;

            case Disable:
                this.disable(callbackContext);
                return true;

            case Enable:
                this.enable(callbackContext);
                return true;

            case StartScan:
                // With no arguments the timeout is null; with a first argument that is not
                // numeric, optLong falls back to 0. For example, [5000] gives 5000 and [] gives
                // null.
                this.startScan(callbackContext, args.length() > 0 ? args.optLong(0, 0) : null);
                return true;

            default:
                break;
        }

        // Returning false tells Cordova that the action was not handled.
        return false;
    }

    @Override
    public void barcodeScanReceived(String barcode, String barcodeType) {
        sendScannedEvent(barcode, barcodeType);
    }

    /**
     * Removes duplicate type names while keeping first-seen order; for example, scanners of types
     * camera, imager and imager give a list of two names. The event fires only when the new list
     * differs in content or order, or on the first call.
     */
    public void scannerListChanged(List<BarcodeScanner> scanners) {
        List<String> newScannerList = new ArrayList<String>();
        for (BarcodeScanner scanner : scanners) {
            if (!newScannerList.contains(scanner.getScannerType().getVal())) {// Only use distinct values.
                newScannerList.add(scanner.getScannerType().getVal());
            }
        }

        if (this.scannerList == null || !newScannerList.equals(this.scannerList)) {
            this.scannerList = newScannerList;
            sendScannerListChangedEvent();
        }
    }

    /**
     * Uses the same open channel as the other events and is dropped when no channel is set.
     */
    @Override
    public void scannerTimedOut() {
        if (this.messageChannel != null) {
            JSONObject json = new JSONObject();

            try {
                json.put("event", "cameraScannerTimedOut");

                PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                result.setKeepCallback(true);

                this.messageChannel.sendPluginResult(result);
            } catch (JSONException je) {
                Log.e(TAG, "JSONException while sending scannerListChanged event", je);
            }
        }
    }

    /**
     * Passes activity results to the current scanner, for instance so that a scanner that started
     * an activity can receive its result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.currentScanner != null && this.currentScanner instanceof ActivityEventSubscriber) {
            ((ActivityEventSubscriber)this.currentScanner).onActivityResult(requestCode, resultCode, data);
        }
    }
}
