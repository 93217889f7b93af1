// Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc), a device SDK that no registry serves.
package com.honeywell.aidc;

/**
 * A decode that found no label.
 */
public class BarcodeFailureEvent {
}
