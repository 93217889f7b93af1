// Stand-in for the Talbemex detection SDK (com.talbemex.dms), which no registry serves.
package com.talbemex.dms;

/**
 * One detection, as handed to a DMSIListener.
 */
public class DMSMessage
{
    private final DMSPayload mPayload;

    public DMSMessage(DMSPayload payload)
    {
        mPayload = payload;
    }

    public DMSPayload getPayload()
    {
        return mPayload;
    }
}
