/*
 * Collects miniapp entries from a Cordova config XML into a list and leaves every other tag to the
 * base ConfigXmlParser; callers read the list through getMiniApps after parsing.
 */
package com.miroro.plugin.codepush;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class MiniAppConfigParser extends ConfigXmlParser {
    /**
     * Nothing here clears this list, so it keeps growing across parses, and the getter returns
     * this same list.
     */
    ArrayList<MiniAppInfo> miniApps = new ArrayList<MiniAppInfo>();

    public List<MiniAppInfo> getMiniApps() {
        return miniApps;
    }

    @Override
    public void handleStartTag(XmlPullParser xml) {
        if (xml.getName().equals("miniapp")) {
            MiniAppInfo miniApp = new MiniAppInfo();
            // Attributes are read with no namespace, so a missing attribute leaves the field null.
            miniApp.name = xml.getAttributeValue(null, "name");
            miniApp.deploymentKey = xml.getAttributeValue(null, "deploymentKey");
            miniApps.add(miniApp);
        } else {
            super.handleStartTag(xml);
        }
    }
}
