/*
 * Holds one miniapp's name and deployment key, filled in by MiniAppConfigParser.
 */
package com.miroro.plugin.codepush;

public class MiniAppInfo {
    public String name;
    public String deploymentKey;
}
