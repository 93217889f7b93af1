// Stand-in for the Talbemex detection SDK's resolver (com.talbemex.dms.resolver), which no
// registry serves.
package com.talbemex.dms.resolver;

import com.talbemex.dms.imagereader.Payload;

/**
 * What the resolver answered for a payload; the payoff is null where none is registered.
 */
public class ResolveResult
{
    private final Payload mPayload;
    private final StandardPayoff mPayoff;

    public ResolveResult(Payload payload, StandardPayoff payoff)
    {
        mPayload = payload;
        mPayoff = payoff;
    }

    public Payload getPayload()
    {
        return mPayload;
    }

    public StandardPayoff getStandardPayoff()
    {
        return mPayoff;
    }
}
