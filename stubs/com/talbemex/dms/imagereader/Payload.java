// Stand-in for the Talbemex detection SDK (com.talbemex.dms), which no registry serves.
package com.talbemex.dms.imagereader;

/**
 * A payload as the resolver sees it: its cpm path.
 */
public class Payload
{
    private final String mCpmPath;

    public Payload(String cpmPath)
    {
        mCpmPath = cpmPath;
    }

    public String getCpmPath()
    {
        return mCpmPath;
    }
}
