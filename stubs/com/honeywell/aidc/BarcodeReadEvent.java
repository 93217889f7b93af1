// Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc), a device SDK that no registry serves.
package com.honeywell.aidc;

/**
 * One label read: its data and its AIM code identifier ("]" + symbology + modifier).
 */
public class BarcodeReadEvent {
    private final String barcodeData;
    private final String aimId;

    public BarcodeReadEvent(String barcodeData, String aimId) {
        this.barcodeData = barcodeData;
        this.aimId = aimId;
    }

    public String getBarcodeData() {
        return barcodeData;
    }

    public String getAimId() {
        return aimId;
    }
}
