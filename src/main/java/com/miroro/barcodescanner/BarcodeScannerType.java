package com.miroro.barcodescanner;

/**
 * getByVal() matches on the display name; an unmatched or null name gives Unknown.
 */
public enum BarcodeScannerType {
    /* Types of barcode scanners we currently support.
    The val of the enumeration value is the display name of the scanner type.
    */
    Camera("Camera Scanner"),
    TwoDimensionalBarcodeImager("2D Barcode Imager"),
    /**
     * Its display name is empty, so getByVal("") also returns Unknown.
     */
    Unknown("");

    private String val;

    BarcodeScannerType(String val) {
        this.val = val;
    }

    public String getVal() {
        return this.val;
    }

    public static BarcodeScannerType getByVal(String val)
    {
        for (BarcodeScannerType t : BarcodeScannerType.values())
        {
            if (t.getVal().equals(val))
            {
                return t;
            }
        }

        return BarcodeScannerType.Unknown;
    }
}
