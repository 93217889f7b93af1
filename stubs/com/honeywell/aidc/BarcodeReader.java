// Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc), a device SDK that no registry serves.
// Reading a label is the device's part: read() and pullTrigger() play it by handing events to
// the registered listeners.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeReader {
    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private final List<BarcodeListener> barcodeListeners = new ArrayList<>();
    private final List<TriggerListener> triggerListeners = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private boolean claimed = false;
    private boolean closed = false;
    private boolean lightOn = false;
    private boolean aiming = false;
    private boolean decoding = false;

    public void claim() throws ScannerUnavailableException {
        if (closed) {
            throw new ScannerUnavailableException("reader is closed");
        }
        claimed = true;
    }

    public void release() {
        claimed = false;
        lightOn = aiming = decoding = false;
    }

    public void close() {
        release();
        closed = true;
    }

    public void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
        lightOn = on;
    }

    public void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
        aiming = on;
    }

    /**
     * Here this only records the flag, and no read event follows from it, unlike a Honeywell
     * device, where turning decode on starts a software-triggered scan.
     */
    public void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
        decoding = on;
    }

    private void checkClaimed() throws ScannerNotClaimedException {
        if (!claimed) {
            throw new ScannerNotClaimedException("reader is not claimed");
        }
    }

    /**
     * Any name and value are stored here without a check, and UnsupportedPropertyException is
     * never thrown, unlike the Honeywell SDK, which throws it for a property the reader does not
     * support.
     */
    public void setProperty(String name, Object value) throws UnsupportedPropertyException {
        properties.put(name, value);
    }

    public void setProperties(Map<String, Object> values) {
        properties.putAll(values);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        barcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        triggerListeners.remove(listener);
    }

    /** The device reads a label. */
    public void read(String data, String aimId) {
        for (BarcodeListener listener : new ArrayList<>(barcodeListeners)) {
            listener.onBarcodeEvent(new BarcodeReadEvent(data, aimId));
        }
    }

    /** The hardware trigger is pressed (true) or released (false). */
    public void pullTrigger(boolean pressed) {
        for (TriggerListener listener : new ArrayList<>(triggerListeners)) {
            listener.onTriggerEvent(new TriggerStateChangeEvent(pressed));
        }
    }

    public boolean isClaimed() {
        return claimed;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isLightOn() {
        return lightOn;
    }

    public boolean isAiming() {
        return aiming;
    }

    public boolean isDecoding() {
        return decoding;
    }
}
