// Stand-in for the Talbemex detection SDK's resolver (com.talbemex.dms.resolver), which no
// registry serves.
package com.talbemex.dms.resolver;

import android.content.Context;

/**
 * Base of an app's resolve listener: holds its context and the bound ResolverService.
 */
public abstract class PayoffActionListener implements ResolverService.OnResolvedListener
{
    protected Context mContext;
    protected ResolverService mResolver;

    public PayoffActionListener(Context context)
    {
        mContext = context;
    }

    /**
     * Called with a result that carries a standard payoff; a subclass shows it.
     */
    public void onStandardPayoffResolved(ResolveResult result)
    {
    }
}
