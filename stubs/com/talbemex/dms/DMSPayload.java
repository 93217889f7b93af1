// Stand-in for the Talbemex detection SDK (com.talbemex.dms), which no registry serves.
package com.talbemex.dms;

import com.talbemex.dms.imagereader.Payload;

/**
 * A detected payload. Its cpm path is "KIND/SYMBOLOGY/VALUE" (KIND one of BARCODE, QRCODE,
 * IMAGE, AUDIO), so new DMSPayload(cpmPath) rebuilds it.
 */
public class DMSPayload extends Payload
{
    static final String BARCODE = "BARCODE";
    static final String QRCODE = "QRCODE";
    static final String AUDIO = "AUDIO";

    private final String[] mParts;

    public DMSPayload(String cpmPath)
    {
        super(cpmPath);
        mParts = cpmPath.split("/", 3);
    }

    DMSPayload(String kind, String symbology, String value)
    {
        this(kind + "/" + symbology + "/" + value);
    }

    /** The decoded text. */
    public String getValue()
    {
        return mParts.length > 2 ? mParts[2] : "";
    }

    /** The symbology, as ZXing names it (CODE_128, QR_CODE, ...). */
    public String getBarcodeType()
    {
        return mParts.length > 1 ? mParts[1] : "";
    }

    /** The id that the resolver knows the payload by: its value. */
    public String getPayloadId()
    {
        return getValue();
    }

    public boolean isBarCode()
    {
        return BARCODE.equals(mParts[0]);
    }

    public boolean isQRCode()
    {
        return QRCODE.equals(mParts[0]);
    }

    public boolean isAudio()
    {
        return AUDIO.equals(mParts[0]);
    }
}
