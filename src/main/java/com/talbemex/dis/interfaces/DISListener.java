package com.talbemex.dis.interfaces;

import com.talbemex.dms.DMSPayload;

/**
 * Android-specific listener interface for processing results of a capture
 */
public interface DISListener {

    /**
     * Identifies which capture path produced a result passed to OnMediaIdentified.
     */
    enum MediaType {
        IMAGE, BARCODE, QR_CODE, AUDIO
    }

    /**
     * Receives Output (callback) when a DMS Payload has been resolved
     *
     * @param mediaType   type of the identified media
     * @param mediaId     Encoder ID for Audio, or Actual Numeric Code for a QR Code or Barcode
     * @param title       Campaign Title
     * @param recordId    Unique Campaign Id
     * @param rawPayload  Raw Payload
     */
    void OnMediaIdentified(MediaType mediaType, String mediaId, String title, String recordId, String rawPayload);

    /**
     * Receives Output (callback) when a DMS Payload was detected but not yet successfully resolved
     * into a Campaign Model
     *
     * @param payload original media payload
     * @return {true} if you wish to attempt to resolve this code,
     * {false} absorb the captured code
     */
    boolean OnTalbemexDetected(DMSPayload payload);

    /**
     * receives an integer event via an onError callback
     * this function has been deprecated
     *
     * @param error error code
     */
    @Deprecated
    void onError(int error);

    /**
     * receives an integer event via an onWarning callback
     *
     * @param warning warning code
     */
    void onWarning(int warning);

}
