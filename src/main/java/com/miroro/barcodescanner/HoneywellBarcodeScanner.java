/*
 * Wraps a Honeywell AIDC barcode reader behind the BarcodeScanner interface and passes each
 * decoded read to a registered BarcodeScanReceiver along with a readable symbology name. init only
 * starts an asynchronous manager creation. The reader is built, configured and claimed in that
 * callback, and the availability listener is told then. Availability is therefore reported only if
 * the listener is already set when the callback runs. Trigger presses arrive through
 * onTriggerEvent, which starts decoding, and reads come back through onBarcodeEvent. The activity
 * lifecycle callbacks release the claim on pause, reclaim it on resume, and close the reader and
 * the manager on destroy.
 */
package com.miroro.barcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.miroro.ActivityEventSubscriber;

import java.util.HashMap;
import java.util.Map;

public class HoneywellBarcodeScanner implements BarcodeScanner, ActivityEventSubscriber, BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {
    private static final String TAG = "HoneywellBarcodeScanner";
    /**
     * Maps the one-character symbology code to the name handed to the receiver; a read whose code
     * is not in the map is reported as Unknown.
     */
    private static final Map<String, String> symbologies = new HashMap<>();
    static {
        // keyed by the symbology character of the AIM code identifier
        symbologies.put("A","Code 39");
        symbologies.put("C","Code 128");
        symbologies.put("d","Datamatrix");
        symbologies.put("e","GS1 DataBar");
        symbologies.put("L","PDF417");
        symbologies.put("Q","QR Code");
        symbologies.put("E","UPC/EAN");
    }


    /**
     * Stays null until the manager callback runs, which is why every lifecycle method checks it
     * before use.
     */
    private BarcodeReader barcodeReader;
    private AidcManager manager;
    private BarcodeScanReceiver scanReceiver;
    /**
     * Becomes true only after the first successful claim; nothing in this class sets it back to
     * false, not even the release on pause.
     */
    private boolean available = false;
    private ScannerAvailabilityListener availabilityListener;

    public HoneywellBarcodeScanner() {}

    @Override
    public void init(Context ctx) {
        // Creation is asynchronous, so barcodeReader and manager stay null and isAvailable stays
        // false until onCreated fires.
        AidcManager.create(ctx, new AidcManager.CreatedCallback() {

            @Override
            public void onCreated(AidcManager aidcManager) {
                manager = aidcManager;
                barcodeReader = manager.createBarcodeReader();
                // Properties and listeners are set before the claim; if the claim below fails, the
                // reader is left configured but unclaimed, and available stays false.
                setBarcodeReaderProperties();
                try {
                    barcodeReader.claim();
                    available = true;
                    if( availabilityListener != null ) {
                        availabilityListener.scannerAvailabilityChanged(HoneywellBarcodeScanner.this, available);
                    }
                    try {
                        // The light is switched off right after claiming; a failure here is only
                        // logged and does not undo availability.
                        barcodeReader.light(false);
                        Log.d(TAG, "barcodeReader light set to false");
                    } catch(ScannerNotClaimedException sncx) {
                        Log.d(TAG,"Couldn't turn off barcode reader light");
                    }
                }
                catch(ScannerUnavailableException sux) {
                    // A failed claim leaves available false, and the listener is not called, so
                    // callers see no change.
                    Log.e(TAG, "Error trying to start honeywell scanner", sux);
                }
            }
        });
    }

    @Override
    public BarcodeScannerType getScannerType() {
        return BarcodeScannerType.TwoDimensionalBarcodeImager;
    }

    @Override
    public void setIsCurrentScanner(boolean isCurrentScanner) {

    }

    private void setBarcodeReaderProperties() {
        barcodeReader.addBarcodeListener(this);
        try {
            // A failure to set the trigger mode is only logged, and setup goes on, so the trigger
            // listener and the decoder properties below are still applied.
            barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
        } catch (UnsupportedPropertyException upx) {
            // ignore this
            Log.e(TAG, "Error setting trigger control mode on barcode reader", upx);
        }
        barcodeReader.addTriggerListener(this);

        // Enables Code 128, GS1-128, QR, Code 39, Data Matrix, UPC-A, EAN-13 and PDF417, sends the
        // check digit for UPC-A and EAN-13, and disables Aztec, Codabar and I25; Code 39 reads are
        // capped at 10 characters.
        Map<String, Object> props = new HashMap<>();
        props.put("DEC_CODE128_ENABLED", true);
        props.put("DEC_GS1_128_ENABLED", true);
        props.put("DEC_QR_ENABLED", true);
        props.put("DEC_CODE39_ENABLED", true);
        props.put("DEC_DATAMATRIX_ENABLED", true);
        props.put("DEC_UPCA_ENABLE", true);
        props.put("DEC_UPCA_CHECK_DIGIT_TRANSMIT", true);
        props.put("DEC_EAN13_ENABLED", true);
        props.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
        props.put("DEC_AZTEC_ENABLED", false);
        props.put("DEC_CODABAR_ENABLED", false);
        props.put("DEC_I25_ENABLED", false);
        props.put("DEC_PDF417_ENABLED", true);
        props.put("DEC_CODE39_MAX_LENGTH", 10);
        props.put("DEC_WINDOW_MODE", true);
        barcodeReader.setProperties(props);
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void setBarcodeScanReceiver(BarcodeScanReceiver barcodeScanReceiver) {
        this.scanReceiver = barcodeScanReceiver;
    }

    @Override
    public void setScannerAvailabilityListener(ScannerAvailabilityListener scannerAvailabilityListener) {
        this.availabilityListener = scannerAvailabilityListener;
    }

    @Override
    public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
        Log.d(TAG, "onBarcodeEvent called: " + barcodeReadEvent.getBarcodeData() + "|" + barcodeReadEvent.getAimId());
        // When no receiver is set, a read is only logged and then dropped.
        if(scanReceiver != null) {
            // An AIM identifier is ']' followed by the symbology character and a modifier, so
            // index 1 is the key: ']Q1' gives 'Q', reported as QR Code, while ']X0' is not in the
            // map and becomes Unknown. An identifier shorter than two characters makes substring
            // throw StringIndexOutOfBoundsException.
            String symbId = barcodeReadEvent.getAimId().substring(1,2);
            String symb = symbologies.get(symbId);
            if(symb == null) { symb = "Unknown"; }
            scanReceiver.barcodeScanReceived(barcodeReadEvent.getBarcodeData(), symb);
        }
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
        Log.d(TAG, "onFailureEvent called.  " + barcodeFailureEvent.toString());
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
        Log.d(TAG, "onTriggerEvent called.  " + triggerStateChangeEvent.getState());
        // Only the press (state true) starts a scan; the release event is logged and otherwise
        // ignored.
        if (triggerStateChangeEvent.getState()) {
            try {
                // Keeps the light off, then turns on aiming and decoding; if the reader is not
                // claimed or is unavailable, the press is logged and nothing is scanned.
                barcodeReader.light(false);
                barcodeReader.aim(true);
                barcodeReader.decode(true);
            } catch (ScannerNotClaimedException e) {
                Log.e(TAG, "error while trying to scan", e);
            } catch (ScannerUnavailableException e) {
                Log.e(TAG, "error while trying to scan", e);
            }
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
        if(barcodeReader != null) {
            try {
                // Reclaims the reader that onActivityPause released; a failure is logged, and
                // available is left as it was.
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                Log.e(TAG, "Error while trying to claim scanner", e);
            }
        }
    }

    @Override
    public void onActivityPause(Activity activity) {
        if(barcodeReader != null) {
            // Gives up the claim while the activity is paused but keeps the reader object, so
            // onActivityResume can claim it again.
            barcodeReader.release();
        }
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        if(barcodeReader != null) {
            // Listeners are removed before close so that no callback reaches this object
            // afterwards; the manager is closed last, after the reader it created.
            barcodeReader.removeBarcodeListener(this);
            barcodeReader.removeTriggerListener(this);

            barcodeReader.close();
        }
        if (manager != null) {
            manager.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
