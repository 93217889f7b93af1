// Stand-in for the Talbemex detection SDK (com.talbemex.dms), which no registry serves.
package com.talbemex.dms;

/**
 * Reading profiles of the image and audio channels; IDLE reads nothing.
 */
public interface DMSIBase
{
    enum DMS_PROFILES { IDLE, LOW, MEDIUM, HIGH }
}
