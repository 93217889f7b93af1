/*
 * Connects the app to a hardware barcode imager that is driven entirely through broadcast intents.
 * On init it builds the scan-result receiver and broadcasts an enumerate request, then listens for
 * the reply for 3000 ms to decide whether a matching imager exists, notifying the availability
 * listener when one is found. When the scanner is made current or the activity resumes, it
 * schedules repeated profile-switch broadcasts and registers the scan receiver, which forwards
 * each decoded string and label type to the BarcodeScanReceiver. Making it non-current or
 * destroying the activity unregisters that receiver, and a flag keeps the register and unregister
 * calls paired.
 */
package com.miroro.barcodescanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.miroro.ActivityEventSubscriber;

import java.util.ArrayList;
import java.util.List;

public class ZebraBarcodeScanner implements BarcodeScanner, ActivityEventSubscriber
{
    private final static String TAG = "ZebraBarcodeScanner";

    /**
     * Enumerated names are lowercased before the lookup, so every entry here must be lowercase;
     * these match in addition to the imager type name, which is compared ignoring case.
     */
    private static final List<String> alternateLaserScannerNames = new ArrayList<String>();
    static {
        alternateLaserScannerNames.add("serial ssi 2d imager");
        alternateLaserScannerNames.add("pl3307 ssi imager");
        alternateLaserScannerNames.add("rs5000 pluggable serial ssi scanner");
    }
    private Context ctx;

    /**
     * Guards both directions: setup registers only when false, and unregister runs only when true,
     * since Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered.
     */
    private boolean scanReceivedReceiverRegistered = false;

    /**
     * Starts false and is only ever set to true, by the enumerate reply handled in getScannerList.
     */
    private boolean available = false;

    // Provides notification when scanner becomes available
    private ScannerAvailabilityListener availabilityListener = null;

    // Receives scans
    private BarcodeScanReceiver scanReceiver = null;

    private BroadcastReceiver onScanReceivedReceiver;

    /**
     * Scan results reach this class only as broadcasts carrying this action.
     */
    private static final String WMScanReceive = "com.miroro.scanner.SCANNED";

    private static final String WMDataWedgeProfile = "WalmartApps";
    @Override
    public void init(Context ctx)
    {
        this.ctx = ctx;

        // Created once and reused for every registration, so unregisterReceivers always removes
        // the same instance that was registered.
        onScanReceivedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Scans that arrive before a receiver is set are dropped, not queued.
                if (scanReceiver != null)
                {
                    String data = intent.getStringExtra(Keys.DataString.getVal());
                    String type = intent.getStringExtra(Keys.LabelType.getVal());

                    scanReceiver.barcodeScanReceived(data, type);
                }
            }
        };

        // Availability is asynchronous: isAvailable returns false until the reply broadcast
        // arrives, and stays false if none arrives within 3000 ms.
        getScannerList();
    }

    @Override
    public BarcodeScannerType getScannerType() {
        return BarcodeScannerType.TwoDimensionalBarcodeImager;
    }

    private void getScannerList()
    {
        IntentFilter filter = new IntentFilter(Actions.EnumeratedScannerList.getVal());
        Log.d(TAG, "Registering receiver for intent filter action " + Actions.EnumeratedScannerList.getVal());

        final BroadcastReceiver onScannerListReceivedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG, "received intent for " + Actions.EnumeratedScannerList.getVal());

                String[] scannerList = intent.getStringArrayExtra(Keys.EnumeratedScannerList.getVal());

                // Stops at the first match, so one reply fires the listener at most once; e.g. a
                // list of "Camera scanner" and "PL3307 SSI Imager" matches on the second entry
                // because its lowercase form is in alternateLaserScannerNames.
                for (String scanner : scannerList)
                {
                    if (scanner.equalsIgnoreCase(BarcodeScannerType.TwoDimensionalBarcodeImager.getVal())
                        || alternateLaserScannerNames.contains(scanner.toLowerCase())) {
                        available = true;

                        if (availabilityListener != null) {
                            availabilityListener.scannerAvailabilityChanged(ZebraBarcodeScanner.this, true);
                        }

                        break;
                    }
                }
            }
        };

        // The receiver is registered before the request is broadcast, so a reply sent immediately
        // is not missed.
        ctx.registerReceiver(onScannerListReceivedReceiver, filter);

        Log.d(TAG, "Sending intent with action " + Actions.EnumerateScanners.getVal());

        Intent i = new Intent(Actions.EnumerateScanners.getVal());
        ctx.sendBroadcast(i);

        // new Handler() binds to the calling thread's Looper, so init must run on a thread that
        // has one, such as the main thread.
        Handler timer = new Handler();
        timer.postDelayed(new Runnable() {
            public void run() {
                Log.d(TAG, "unregistering receiver for " + Actions.EnumeratedScannerList.getVal() + "after 3000 ms");
                // Replies arriving after the 3000 ms window are ignored; a "Receiver not
                // registered" failure is swallowed silently, and any other
                // IllegalArgumentException is logged.
                try
                {
                    ctx.unregisterReceiver(onScannerListReceivedReceiver);
                }
                catch (IllegalArgumentException e)
                {
                    if (!e.getMessage().contains("Receiver not registered"))
                    {
                        Log.e(TAG, "Couldn't remove receiver for " + Actions.EnumeratedScannerList.getVal(), e);
                    }
                }
            }
        }, 3000);
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void setBarcodeScanReceiver(BarcodeScanReceiver scanReceiver) {
        this.scanReceiver = scanReceiver;
    }

    @Override
    public void setScannerAvailabilityListener(ScannerAvailabilityListener availabilityListener) {
        this.availabilityListener = availabilityListener;
    }


    /**
     * Resume reapplies the profile and ensures the scan receiver is registered; a second
     * registration is prevented by scanReceivedReceiverRegistered.
     */
    @Override
    public void onActivityResume(Activity activity)
    {
        setupProfileAndReceivers();
    }

    /**
     * Pause leaves the scan receiver registered; it is removed only on destroy or when another
     * scanner becomes current.
     */
    @Override
    public void onActivityPause(Activity activity)
    {

    }

    @Override
    public void setIsCurrentScanner(boolean value)
    {
        if (value) {
            setupProfileAndReceivers();
        } else {
            unregisterReceivers();
        }
    }

    /**
     * Requires init to have run first, because ctx and onScanReceivedReceiver are assigned there.
     * Each call schedules three more broadcasts, so a resume followed by setIsCurrentScanner(true)
     * sends six.
     */
    private void setupProfileAndReceivers()
    {
        // Send the DataWedge profile switch intent three times, at 400, 1400 and 2400 ms.
        Runnable sendProfileBroadcast = new Runnable() {
            public void run() {
                Log.d(TAG, "Sending intent with action " + Actions.SwitchToProfile.getVal() + " and extra named " + Keys.ProfileName.getVal() + " with value " + WMDataWedgeProfile);
                Intent i = new Intent(Actions.SwitchToProfile.getVal());
                i.putExtra(Keys.ProfileName.getVal(), WMDataWedgeProfile);
                ctx.sendBroadcast(i);
            }
        };

        Handler timer = new Handler();
        timer.postDelayed(sendProfileBroadcast, 400);
        timer.postDelayed(sendProfileBroadcast, 1400);
        timer.postDelayed(sendProfileBroadcast, 2400);

        // Registration happens immediately, before any of the delayed profile broadcasts run.
        if (!scanReceivedReceiverRegistered)
        {
            Log.d(TAG, "Registering receiver for intent filter action " + WMScanReceive);

            IntentFilter filter = new IntentFilter(WMScanReceive);
            ctx.registerReceiver(onScanReceivedReceiver, filter);
            scanReceivedReceiverRegistered = true;
        }
    }

    @Override
    public void onActivityDestroy(Activity activity)
    {
        unregisterReceivers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    private void unregisterReceivers()
    {
        // Safe to call repeatedly, e.g. from both setIsCurrentScanner(false) and
        // onActivityDestroy; only the first call unregisters.
        if (scanReceivedReceiverRegistered)
        {
            ctx.unregisterReceiver(onScanReceivedReceiver);
            scanReceivedReceiverRegistered = false;
        }
    }

    /**
     * Names of intent extras; only some of them are read or written in this class.
     */
    private enum Keys {
        EnumeratedScannerList("DWAPI_KEY_ENUMERATEDSCANNERLIST"),
        ProfileName("com.motorolasolutions.emdk.datawedge.api.EXTRA_PROFILENAME"),
        ExtraParameter("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER"),
        ScanSource("com.motorolasolutions.emdk.datawedge.source"),
        DataString("com.motorolasolutions.emdk.datawedge.data_string"),
        LabelType("com.motorolasolutions.emdk.datawedge.label_type"),
        DecodeData("com.motorolasolutions.emdk.datawedge.decode_data");

        private String val;

        private Keys(String val) {
            this.val = val;
        }

        public String getVal() {
            return val;
        }

    }

    /**
     * Intent action strings sent to, or received from, the device's scanning service.
     */
    private enum Actions {
        EnumerateScanners("com.motorolasolutions.emdk.datawedge.api.ACTION_ENUMERATESCANNERS"),
        EnumeratedScannerList("com.motorolasolutions.emdk.datawedge.api.ACTION_ENUMERATEDSCANNERLIST"),
        SwitchToProfile("com.motorolasolutions.emdk.datawedge.api.ACTION_SWITCHTOPROFILE"),
        SoftScanTrigger("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER"),
        ScannerInputPlugin("com.motorolasolutions.emdk.datawedge.api.ACTION_SCANNERINPUTPLUGIN"),
        SetDefaultProfile("com.motorolasolutions.emdk.datawedge.api.ACTION_SETDEFAULTPROFILE");

        private String val;

        private Actions(String val) {
            this.val = val;
        }

        public String getVal() {
            return val;
        }
    }
}
