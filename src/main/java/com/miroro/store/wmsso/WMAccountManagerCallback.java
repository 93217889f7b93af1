package com.miroro.store.wmsso;

/**
 * Answer of a request to the sign-in app's service; the user is null where the request returns
 * none (sign-out, or no login shown).
 */
public interface WMAccountManagerCallback {
    /**
     * user may be null even on success; check before use.
     */
    void onSuccess(WMUser user);

    void onError(Exception e);
}
