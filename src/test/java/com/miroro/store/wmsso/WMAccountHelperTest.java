/*
 * Checks WMAccountHelper against Robolectric's AccountManager: each test stores accounts the way
 * the sign-in app does, reads them back through the helper, and compares the user it builds and
 * the local broadcasts it sends. A receiver registered in setUp records every UserChanged,
 * UserSignedIn and UserSignedOut intent as one string, so a test can check a whole sequence of
 * broadcasts with one list. currentUser drives the asynchronous getCurrentUser call by idling the
 * main looper before it reads the captured future.
 */
package com.miroro.store.wmsso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.miroro.stores.mobility.component.CryptoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WMAccountHelperTest {
    private Activity activity;
    private AccountManager accounts;
    private ShadowAccountManager shadowAccounts;
    private WMAccountHelper helper;
    /**
     * Filled by the receiver on the main thread; tests clear it between steps so that they compare
     * only the broadcasts of the next call.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Set by the callback passed to getCurrentUser, and keeps the last value between calls.
     */
    private AccountManagerFuture<WMUser> future;

    @Before
    public void setUp() {
        // Clears the helper's static field orig before each test, so that nothing a previous test
        // left there carries over.
        ReflectionHelpers.setStaticField(WMAccountHelper.class, "orig", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        accounts = AccountManager.get(activity);
        shadowAccounts = shadowOf(accounts);
        helper = new WMAccountHelper(activity);
        IntentFilter filter = new IntentFilter();
        // Only these three actions reach the receiver; no other SSOIntentType action is recorded.
        for (SSOIntentType type : new SSOIntentType[]{SSOIntentType.UserChanged, SSOIntentType.UserSignedIn, SSOIntentType.UserSignedOut}) {
            filter.addAction(type.getAction());
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String type = SSOIntentType.getByAction(intent.getAction()).name();
                ArrayList<String> changed = intent.getStringArrayListExtra(SSOConstants.EXTRA_CHANGED_FIELDS);
                // Encodes a broadcast as, for example, "UserChanged[siteNbr]:alice". An intent
                // without the changed-fields extra gets no brackets, so "UserSignedIn:alice" and
                // an empty change list, "UserChanged[]:alice", stay distinct.
                broadcasts.add(type + (changed == null ? "" : changed.toString()) + ":" + intent.getStringExtra(WMUserAdapter.USERID));
            }
        }, filter);
    }

    /** A signed-in account as the sign-in app stores it: encrypted token and user data. */
    private Account storeUser(String name, String token, String site, String lastLogin) throws Exception {
        // Uses SSOConstants.WM_ACCT_TYPE, the type under which the tests expect the helper to find
        // accounts.
        Account account = new Account(name, SSOConstants.WM_ACCT_TYPE);
        shadowAccounts.addAccount(account);
        // The token is stored encrypted, as the sign-in app stores it; the first test expects
        // getToken to give back the plain value.
        accounts.setAuthToken(account, SSOConstants.WM_AUTH_TOKEN_TYPE, new CryptoUtil().encrypt(token));
        accounts.setUserData(account, WMUserAdapter.DOMAIN, SSOConstants.STORE_DOMAIN);
        accounts.setUserData(account, WMUserAdapter.SITE, site);
        accounts.setUserData(account, WMUserAdapter.COUNTRY, "US");
        // The login time is stored as a string; accountsAreFoundByTokenLoginTimeAndName relies on
        // it to pick the most recent user.
        accounts.setUserData(account, SSOConstants.LAST_LOGIN_TIME, lastLogin);
        return account;
    }

    private WMUser currentUser() throws Exception {
        // The future arrives through the callback, possibly after work posted to the main looper;
        // idling runs that work, so future is set before it is read.
        helper.getCurrentUser(activity, f -> future = f);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled future means the lookup failed, so it maps to null and getResult is not
        // called.
        return future.isCancelled() ? null : future.getResult();
    }

    @Test
    public void currentUserComesWithPlainTokenAndChangesAreBroadcast() throws Exception {
        Account alice = storeUser("alice", "token-a", "100", "10");
        WMUser user = currentUser();
        assertEquals("alice", user.getUserId());
        assertEquals("token-a", user.getToken());
        assertEquals(Long.valueOf(100), user.getSiteId());
        assertEquals("US", user.getCountryCode());
        // The first lookup of alice sends UserChanged with an empty change list, then
        // UserSignedIn, in that order.
        assertEquals(List.of("UserChanged[]:alice", "UserSignedIn:alice"), broadcasts);

        broadcasts.clear();
        // Changing only the site data makes the next lookup report siteNbr as the one changed
        // field.
        accounts.setUserData(alice, WMUserAdapter.SITE, "200");
        currentUser();
        assertEquals(List.of("UserChanged[siteNbr]:alice", "UserSignedIn:alice"), broadcasts);
    }

    @Test
    public void expiredTokenIsInvalidatedFirstAndFailureCancels() throws Exception {
        Account alice = storeUser("alice", "token-a", "100", "10");
        // An EXPIRES_AT one second in the past marks the token expired. The helper is expected to
        // invalidate it, cancel the future and send no broadcast.
        accounts.setUserData(alice, WMUserAdapter.EXPIRES_AT, String.valueOf(System.currentTimeMillis() - 1000));
        assertNull(currentUser());
        assertTrue(future.isCancelled());
        // A null from peekAuthToken shows that the stored token was invalidated.
        assertNull(accounts.peekAuthToken(alice, SSOConstants.WM_AUTH_TOKEN_TYPE));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void signOutInvalidatesTheStoredToken() throws Exception {
        storeUser("alice", "token-a", "100", "10");
        WMUser user = currentUser();
        broadcasts.clear();
        helper.signOutUser(user);
        shadowOf(Looper.getMainLooper()).idle();
        // Signing out sends only UserSignedOut and leaves no current account, because the token is
        // gone.
        assertEquals(List.of("UserSignedOut:alice"), broadcasts);
        assertNull(helper.getCurrentWMAccount());
    }

    @Test
    public void accountsAreFoundByTokenLoginTimeAndName() throws Exception {
        Account alice = storeUser("alice", "token-a", "100", "20");
        Account bob = storeUser("bob", "token-b", "200", "30");
        // All three hold tokens; bob and carol share the latest login time, 30, and alice has 20.
        Account carol = storeUser("carol", "token-c", "100", "30");
        assertEquals(alice, helper.getCurrentWMAccount());
        // bob and carol tie at 30, and bob, stored before carol, is expected as the most recent.
        assertEquals(bob, helper.getMostRecentUser());
        // Lookup by user id ignores case, so "CaRoL" finds carol, and an unknown id gives null.
        assertEquals(carol, helper.getWMAccountByUserId("CaRoL"));
        assertNull(helper.getWMAccountByUserId("dave"));
        accounts.invalidateAuthToken(SSOConstants.WM_ACCT_TYPE, accounts.peekAuthToken(alice, SSOConstants.WM_AUTH_TOKEN_TYPE));
        // Once alice's token is invalidated she no longer counts as current, and bob takes her
        // place.
        assertEquals(bob, helper.getCurrentWMAccount());
    }
}
