/*
 * Converts WMUser objects to and from the key-value forms Android uses: a Bundle, the user data of
 * an AccountManager Account, and a JSONObject. Bundle and account data share the key constants
 * declared here, while toJSON writes literal names, some of them different, such as siteId rather
 * than siteNbr. Numbers are held as longs in a Bundle but as strings in account user data, which
 * is why fromAccount parses them. The extra JSON object travels as its string form and is reparsed
 * on the way back.
 */
package com.miroro.store.wmsso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods for converting {@link WMUser} instances to/from an {@link Account} instance or a {@link Bundle}
 */
public class WMUserAdapter {
    private static final String TAG = "WMUserAdapter";
    /**
     * These values are the stored keys, so changing one makes data saved under the old key
     * unreadable.
     */
    public static final String USERID = "userid";
    public static final String TOKEN = "token";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String SITE = "siteNbr";
    public static final String COUNTRY = "countryCode";
    public static final String ENV = "env";
    public static final String DOMAIN = "domain";
    public static final String SUB_DOMAIN = "subDomain";
    public static final String VALIDITY = "validity";
    public static final String AUTH_RESULT_MSG = "authenticationResultMsg";
    public static final String AUTH_STATE = "authenticationState";
    public static final String EXPIRES_AT = "expiresAt";
    public static final String ACCT_TYPE = "acctType";
    public static final String ADDITIONAL = "additional";

    /**
     * Returns a new {@link WMUser} if the supplied {@link Bundle} contains a userid, otherwise null
     */
    public static WMUser fromBundle(Bundle bundle) {
        WMUser user = null;
        // Without a userid key the bundle is taken to hold no user, so null is returned and no
        // other key is read.
        if (bundle.containsKey(USERID)) {
            user = new WMUser();
            fromBundle(bundle, user);
        }
        return user;
    }

    /**
     * Overwrites the user's fields even where a key is absent: getString then gives null and
     * getLong gives 0, so tokenValidity and expiresAt become 0L rather than null.
     */
    public static void fromBundle(Bundle bundle, WMUser user) {
        user.setUserId(bundle.getString(USERID));
        user.setToken(bundle.getString(TOKEN));
        user.setRefreshToken(bundle.getString(REFRESH_TOKEN));
        user.setDomain(bundle.getString(DOMAIN));
        user.setSubDomain(bundle.getString(SUB_DOMAIN));
        user.setEnv(bundle.getString(ENV));
        // A missing or non-positive site number reads as 0 or less and is stored as null; e.g.
        // siteNbr 0 gives a null siteId, matching toBundle, which leaves the key out for a null
        // siteId.
        if (bundle.getLong(SITE) > 0) {
            user.setSiteId(bundle.getLong(SITE));
        } else {
            user.setSiteId(null);
        }
        user.setCountryCode(bundle.getString(COUNTRY));
        user.setTokenValidity(bundle.getLong(VALIDITY));
        user.setAuthenticationResultMsg(bundle.getString(AUTH_RESULT_MSG));
        user.setAuthenticationState(bundle.getString(AUTH_STATE));
        user.setExpiresAt(bundle.getLong(EXPIRES_AT));

        // A null string leaves the user's previous additional in place, and unparseable text is
        // logged and also leaves it unchanged.
        String additional = bundle.getString(ADDITIONAL);
        if (additional != null) {
            try {
                user.setAdditional(new JSONObject(additional));
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing 'additional' field from bundle: " + additional, e);
            }
        }
    }

    /**
     * Adds user properties to a {@link Bundle}
     */
    public static Bundle toBundle(WMUser user) {
        // A null user yields an empty Bundle rather than null, which fromBundle(Bundle) maps back
        // to null because no userid key is present.
        Bundle bundle = new Bundle();
        if (user != null) {
            bundle.putString(USERID, user.getUserId());
            bundle.putString(TOKEN, user.getToken());
            bundle.putString(REFRESH_TOKEN, user.getRefreshToken());
            bundle.putString(DOMAIN, user.getDomain());
            bundle.putString(SUB_DOMAIN, user.getSubDomain());
            bundle.putString(COUNTRY, user.getCountryCode());
            if (user.getSiteId() != null) {
                bundle.putLong(SITE, user.getSiteId());
            } else {
                bundle.remove(SITE);
            }

            // Optional values are written only when set, but absent longs come back from
            // fromBundle as 0, so a round trip turns a null tokenValidity or expiresAt into 0.
            if (user.getTokenValidity() != null) {
                bundle.putLong(VALIDITY, user.getTokenValidity());
            }
            if (user.getAuthenticationState() != null) {
                bundle.putString(AUTH_STATE, user.getAuthenticationState());
            }
            if (user.getAuthenticationResultMsg() != null) {
                bundle.putString(AUTH_RESULT_MSG, user.getAuthenticationResultMsg());
            }
            if (user.getExpiresAt() != null) {
                bundle.putLong(EXPIRES_AT, user.getExpiresAt());
            }

            if (user.getAdditional() != null) {
                bundle.putString(ADDITIONAL, user.getAdditional().toString());
            }
        }
        return bundle;
    }

    /**
     * Loads/updates the values of an existing {@link WMUser} from the given {@link Account}'s user data
     */
    public static void fromAccount(AccountManager acctMgr, Account userAccount, WMUser user) {
        // The account name becomes the user id, trimmed by setUserId. Token, env and the
        // authentication state and message are not read from user data and keep whatever the
        // passed user already held.
        user.setUserId(userAccount.name);
        user.setCountryCode(acctMgr.getUserData(userAccount, COUNTRY));
        user.setDomain(acctMgr.getUserData(userAccount, DOMAIN));
        user.setSubDomain(acctMgr.getUserData(userAccount, SUB_DOMAIN));
        user.setRefreshToken(acctMgr.getUserData(userAccount, REFRESH_TOKEN));
        // Long.valueOf throws NumberFormatException on null or non-numeric text, which is the path
        // that clears the field; e.g. a missing siteNbr gives null, while a stored "0" stays 0
        // here, unlike in fromBundle.
        try {
            user.setSiteId(Long.valueOf(acctMgr.getUserData(userAccount, SITE)));
        } catch (NumberFormatException e) {
            user.setSiteId(null);
        }
        try {
            user.setTokenValidity(Long.valueOf(acctMgr.getUserData(userAccount, VALIDITY)));
        } catch (NumberFormatException e) {
            user.setTokenValidity(null);
        }
        try {
            user.setExpiresAt(Long.valueOf(acctMgr.getUserData(userAccount, EXPIRES_AT)));
        } catch (NumberFormatException e) {
            user.setExpiresAt(null);
        }
        // The raw text is kept outside the parse so it can be logged on failure; a null value
        // leaves the user's additional unchanged.
        String additional = "";
        try {
            additional = acctMgr.getUserData(userAccount, ADDITIONAL);
            if (additional != null) {
                user.setAdditional(new JSONObject(additional));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing account's 'additional' field: " + additional, e);
        }
    }

    /**
     * Creates a new {@link WMUser} instance from an {@link Account}'s properties
     */
    public static WMUser fromAccount(AccountManager acctMgr, Account userAccount) {
        WMUser user = new WMUser();
        fromAccount(acctMgr, userAccount, user);
        return user;
    }

    /**
     * Writes siteId only when it is positive and subDomain only when the domain matches
     * SSOConstants.DC_DOMAIN ignoring case. JSONObject.put with a null value removes the key, so
     * an unset userId, token, countryCode or domain is simply absent.
     */
    public static JSONObject toJSON(WMUser user) {
        JSONObject userObj = new JSONObject();
        try {
            userObj.put("userId", user.getUserId());
            userObj.put("token", user.getToken());
            userObj.put("countryCode", user.getCountryCode());
            if (user.getSiteId() != null && user.getSiteId() > 0) {
                userObj.put("siteId", user.getSiteId());
            }

            userObj.put("domain", user.getDomain());
            if (SSOConstants.DC_DOMAIN.equalsIgnoreCase(user.getDomain())) {
                userObj.put("subDomain", user.getSubDomain());
            }

            if (user.getAdditional() != null) {
                userObj.put("additional", user.getAdditional());
            }
        } catch(Exception e) {
            Log.e(TAG, "Error converting user to json", e);
        }

        return userObj;
    }
}
