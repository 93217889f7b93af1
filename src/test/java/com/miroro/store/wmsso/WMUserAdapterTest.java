/*
 * Checks WMUserAdapter's conversions of WMUser to and from a Bundle, account data and JSON, and
 * CryptoUtil's token encryption. Each test builds its own input, so none depends on another.
 */
package com.miroro.store.wmsso;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.miroro.stores.mobility.component.CryptoUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WMUserAdapterTest {
    @Test
    public void tokenSurvivesEncryptAndDecrypt() throws Exception {
        CryptoUtil crypto = new CryptoUtil();
        String encrypted = crypto.encrypt("token-for-alice");
        // Encrypting the same text twice gives different output, yet a separate CryptoUtil
        // instance decrypts it, so decryption needs no state from the instance that encrypted.
        assertNotEquals(encrypted, crypto.encrypt("token-for-alice"));
        assertEquals("token-for-alice", new CryptoUtil().decrypt(encrypted));
    }

    private static WMUser user(String domain, Long site) {
        WMUser user = new WMUser();
        // The id is padded with spaces; the round trip is expected to give back "bob" without
        // them.
        user.setUserId(" bob ");
        user.setToken("t");
        user.setDomain(domain);
        user.setSubDomain("north");
        user.setSiteId(site);
        user.setExpiresAt(99L);
        return user;
    }

    @Test
    public void bundleRoundTripKeepsTheUserAndDropsAnEmptySite() throws Exception {
        WMUser user = user("dc", 7L);
        user.setAdditional(new JSONObject("{\"role\":\"lead\"}"));
        WMUser back = WMUserAdapter.fromBundle(WMUserAdapter.toBundle(user));
        assertEquals(user, back);
        assertEquals("bob", back.getUserId());
        assertEquals(Long.valueOf(99), back.getExpiresAt());
        // The extra JSON object survives the Bundle round trip, as do the expiry and the trimmed
        // id.
        assertEquals("lead", back.getAdditional().getString("role"));

        // A null site comes back null rather than as a number, and an empty Bundle gives no user
        // at all.
        assertNull(WMUserAdapter.fromBundle(WMUserAdapter.toBundle(user("dc", null))).getSiteId());
        assertNull(WMUserAdapter.fromBundle(new Bundle()));
    }

    @Test
    public void accountDataWithBadNumbersGivesNulls() {
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication());
        android.accounts.Account account = new android.accounts.Account("carol", SSOConstants.WM_ACCT_TYPE);
        org.robolectric.Shadows.shadowOf(accounts).addAccount(account);
        // A site that is not a number and an EXPIRES_AT that is missing both read back as null
        // instead of failing.
        accounts.setUserData(account, WMUserAdapter.SITE, "not-a-number");
        accounts.setUserData(account, WMUserAdapter.DOMAIN, "store");
        WMUser user = WMUserAdapter.fromAccount(accounts, account);
        assertEquals("carol", user.getUserId());
        assertEquals("store", user.getDomain());
        assertNull(user.getSiteId());
        assertNull(user.getExpiresAt());
    }

    @Test
    public void jsonHasSiteOnlyWhenSetAndSubDomainOnlyForDc() throws Exception {
        // Domain "DC" in upper case still gets subDomain, so the check ignores case.
        JSONObject dc = WMUserAdapter.toJSON(user("DC", 7L));
        assertEquals(7L, dc.getLong("siteId"));
        assertEquals("north", dc.getString("subDomain"));
        // A site of 0 is left out like an unset one, and a store domain gets no subDomain.
        JSONObject store = WMUserAdapter.toJSON(user("store", 0L));
        assertFalse(store.has("siteId"));
        assertFalse(store.has("subDomain"));
    }
}
