// Stand-in for the Talbemex detection SDK's resolver (com.talbemex.dms.resolver), which no
// registry serves.
package com.talbemex.dms.resolver;

import org.json.JSONObject;

/**
 * The payoff that the resolver registered for a payload.
 */
public class StandardPayoff
{
    private final JSONObject mJson;

    public StandardPayoff(JSONObject json)
    {
        mJson = json;
    }

    public String getTitle()
    {
        return mJson.optString("title");
    }

    public String getSubtitle()
    {
        return mJson.optString("subtitle");
    }

    public String getContent()
    {
        return mJson.optString("content");
    }

    public String getCorrelationKey()
    {
        return mJson.optString("correlationKey");
    }
}
