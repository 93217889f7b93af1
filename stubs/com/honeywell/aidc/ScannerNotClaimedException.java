// Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc), a device SDK that no registry serves.
package com.honeywell.aidc;

public class ScannerNotClaimedException extends Exception {
    public ScannerNotClaimedException(String message) {
        super(message);
    }
}
