/*
 * Gets the signed-in user through Android's AccountManager, either by fetching a token for an
 * existing account or by adding a new account, then fills a WMUser and announces it with local
 * broadcasts. getCurrentUser passes the account manager an internal callback. That callback
 * decrypts the token for an existing account, fills the user, compares it with the last user seen,
 * and then calls the caller's callback with a future that is already finished. The last user lives
 * in a static field, so change detection is shared by all helper instances. The other methods find
 * accounts by cached token, by latest login or by user id, and sign a user out by invalidating the
 * stored token.
 */
package com.miroro.store.wmsso;

import static com.miroro.store.wmsso.SSOConstants.LAST_LOGIN_TIME;
import static com.miroro.store.wmsso.SSOConstants.WM_ACCT_TYPE;
import static com.miroro.store.wmsso.SSOConstants.WM_AUTH_TOKEN;
import static com.miroro.store.wmsso.SSOConstants.WM_AUTH_TOKEN_TYPE;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.miroro.stores.mobility.component.CryptoUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class WMAccountHelper {

	private static final String TAG = "WMAccountHelper";

	private AccountManager acctMgr;
	private Context ctx;

	/**
	 * Holds the last user passed through checkUserChangedAndNotify. It is static, so every
	 * instance compares against the same user, and it starts null, so the first user seen always
	 * causes a change broadcast.
	 */
	private static WMUser orig = null;

	public WMAccountHelper(Context context) {
		ctx = context;
		acctMgr = (AccountManager) ctx.getSystemService(Context.ACCOUNT_SERVICE);
	}

	/**
	 * The user is filled in asynchronously, and callback is run from the account manager's
	 * callback. The future it receives is always done and its getResult returns the user object
	 * even after a cancel, so callers must check isCancelled to tell a failure from a result.
	 */
	public void getCurrentUser(final Activity activity, final AccountManagerCallback<WMUser> callback) {
		final WMUser user = new WMUser();
		final Account userAccount = getCurrentWMAccount();

		// cancel only sets the flag and returns false, and getResult never waits or throws.
		final AccountManagerFuture<WMUser> userFuture = new AccountManagerFuture<WMUser>() {
			private boolean cancelled = false;
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				cancelled = true;
				return false;
			}

			@Override
			public boolean isCancelled() {
				return cancelled;
			}

			@Override
			public boolean isDone() {
				return true;
			}

			@Override
			public WMUser getResult() throws OperationCanceledException, IOException, AuthenticatorException {
				return user;
			}

			@Override
			public WMUser getResult(long timeout, TimeUnit unit)
					throws OperationCanceledException, IOException,
					AuthenticatorException {
				return user;
			}
		};

		AccountManagerCallback<Bundle> internalCallback = new AccountManagerCallback<Bundle>() {

			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				try {
					if (!future.isCancelled()) {
						Bundle result = future.getResult();
						// On both paths the account name from the result becomes the user id.
						user.setUserId(result.getString(AccountManager.KEY_ACCOUNT_NAME));
						// For an existing account the returned token is decrypted before use; for
						// a newly added account the token is read directly from the result's
						// WM_AUTH_TOKEN key.
						if (userAccount != null) {
							CryptoUtil crypto = new CryptoUtil();
							user.setToken(crypto.decrypt(result.getString(AccountManager.KEY_AUTHTOKEN)));
							if (result.containsKey(WMUserAdapter.USERID)) {
								WMUserAdapter.fromBundle(result, user);
							} else { // no user data in the result; read it from the stored account
								WMUserAdapter.fromAccount(acctMgr, userAccount, user);
								Log.d(TAG, "existing user updated " + user);
							}
							// Change detection runs before the sign-in broadcast, so listeners get
							// UserChanged before UserSignedIn.
							checkUserChangedAndNotify(user);
						} else {
							user.setToken(result.getString(WM_AUTH_TOKEN));
							WMUserAdapter.fromBundle(result, user);
							checkUserChangedAndNotify(user);
						}

						// UserSignedIn is broadcast after every successful fetch, even when
						// nothing changed.
						userNotify(SSOIntentType.UserSignedIn, user);
						callback.run(userFuture);
					} else {
						userFuture.cancel(true);
						callback.run(userFuture);
					}
				} catch (Exception e) {
					// Any failure, including an error while decrypting or reading account data,
					// reaches the caller as a cancelled future, not as an exception.
					Log.e(TAG,"error in the internalCallback",e);
					userFuture.cancel(true);
					callback.run(userFuture);
				}
			}

		};

		if (userAccount != null) {
			Log.d(TAG, "account exists");
			// Stays 0 when the expiry data is missing or not numeric, since Long.parseLong(null)
			// throws NumberFormatException; 0 skips invalidation, so the cached token is used.
			Long expiresAt = 0L;
			try {
				expiresAt = Long.parseLong(acctMgr.getUserData(userAccount, WMUserAdapter.EXPIRES_AT));
			} catch (NumberFormatException nfe) {
				Log.e(TAG, "error getting expiration time for account " + userAccount.name, nfe);
			}

			// Expiry is in epoch milliseconds. With expiresAt 1000 and the clock past it, the
			// cached token is invalidated, so getAuthToken has to get a fresh one.
			if (expiresAt > 0 && expiresAt <= System.currentTimeMillis()) {
				Log.d(TAG, "expired token; invalidating in cache");
				acctMgr.invalidateAuthToken(WM_ACCT_TYPE, acctMgr.peekAuthToken(userAccount, WM_AUTH_TOKEN_TYPE));
			}

			Log.d(TAG, "calling acctMgr getAuthToken");
			// Passing the activity lets the account manager start the authenticator's own screen
			// if it needs one. A null handler means the callback runs on the main thread.
			acctMgr.getAuthToken(userAccount, WM_AUTH_TOKEN_TYPE, null, activity, internalCallback , null);
		} else {
			Log.d(TAG, "calling acctMgr addAccount");

			// No account has a cached token, so a new account is added through the authenticator,
			// using the activity to show its login.
			acctMgr.addAccount(WM_ACCT_TYPE, WM_AUTH_TOKEN_TYPE, null, null, activity, internalCallback, null);
		}
	}

	/**
	 * The stored token is encrypted, so it is taken from the user's account. Without an account or
	 * token an empty string is invalidated, but the sign-out broadcast is still sent.
	 */
	public void signOutUser(final WMUser user) {
		if (user != null) {
			Account account = getWMAccountByUserId(user.getUserId());
			String encryptedToken = account == null ? null : acctMgr.peekAuthToken(account, WM_AUTH_TOKEN_TYPE);
			if (encryptedToken == null) {
				encryptedToken = "";
			}

			Log.d(TAG, "signing out user " + user.getUserId());
			acctMgr.invalidateAuthToken(WM_ACCT_TYPE, encryptedToken);
			userNotify(SSOIntentType.UserSignedOut, user);
		}
	}

	/**
	 * Returns the first account of this type that has a cached token, or null. An account without
	 * a cached token is skipped, so getCurrentUser then adds an account instead of reusing it.
	 */
	public Account getCurrentWMAccount() {
		Account[] wmAccounts = acctMgr.getAccountsByType(WM_ACCT_TYPE);

		Account wmAccount = null;

		for (Account acct : wmAccounts) {
			if (acctMgr.peekAuthToken(acct, WM_AUTH_TOKEN_TYPE) != null) {
				wmAccount = acct; break;
			}
		}

		return wmAccount;
	}

	/**
	 * Picks the account with the largest stored last-login time, and returns null when there are
	 * no accounts. A tie keeps the earlier account, and an unreadable time counts as 0: times 5,
	 * 9, 9 pick the second account.
	 */
	public Account getMostRecentUser() {

		Account[] accounts = acctMgr.getAccountsByType(WM_ACCT_TYPE);

		Account recent = null;
		Long recentLogin = 0L;
		Long current = 0L;

		for (Account acct : accounts) {
			if (recent == null) {
				recent = acct;
				recentLogin = getLastLogin(recent);
			} else {
				current = getLastLogin(acct);
				if (current > recentLogin) {
					recent = acct;
					recentLogin = current;
				}
			}
		}

		return recent;
	}

	/**
	 * Null or non-numeric data gives 0.
	 */
	private Long getLastLogin(Account acct) {
		Long recentLogin = 0L;
		try {
			recentLogin = Long.parseLong(acctMgr.getUserData(acct, LAST_LOGIN_TIME));
		} catch (NumberFormatException nfe) { }

		return recentLogin;
	}

	/**
	 * Matches account names against userId ignoring case; a null userId or no match gives null.
	 */
	public Account getWMAccountByUserId(String userId) {
		Account acct = null;

		for (Account a : acctMgr.getAccountsByType(WM_ACCT_TYPE)) {
			if (a.name.equalsIgnoreCase(userId)) {
				acct = a; break;
			}
		}

		return acct;
	}

	/**
	 * The broadcast goes through LocalBroadcastManager, so it stays inside this app's process, and
	 * the user's fields go along as extras.
	 */
	private void userNotify(SSOIntentType type, WMUser user) {
		Log.d(TAG, "About to send broadcast with action " + type.getAction());
		Intent i = new Intent(type.getAction());
		i.putExtras(WMUserAdapter.toBundle(user));
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);
		lbm.sendBroadcast(i);
	}

	/**
	 * Compares updated with orig field by field and broadcasts UserChanged with the names of the
	 * changed fields. It replaces orig with updated whether or not anything changed.
	 */
	private void checkUserChangedAndNotify(WMUser updated) {
		ArrayList<String> changedFields = new ArrayList<String>();
		if (orig != null) {
			synchronized (orig) {
				Log.d(TAG, "comparing user entries.");
				Log.d(TAG, "original " + orig);
				Log.d(TAG, "updated " + updated);

				if (!orig.getUserId().equals(updated.getUserId())) {
					changedFields.add("userid");
				}

				// Sub-domain and site are compared only when the domain is unchanged: dc compares
				// both, store compares only the site, and other domains compare neither. A dc user
				// whose site goes from 10 to 12 adds siteNbr.
				if (!orig.getDomain().equals(updated.getDomain())) {
					changedFields.add("domain");
				} else if (updated.getDomain().equalsIgnoreCase(SSOConstants.DC_DOMAIN)) {
					if (!orig.getSubDomain().equals(updated.getSubDomain())) {
						changedFields.add("subDomain");
					}

					if (!orig.getSiteId().equals(updated.getSiteId())) {
						changedFields.add("siteNbr");
					}
				} else if (updated.getDomain().equalsIgnoreCase(SSOConstants.STORE_DOMAIN)) {
					if (!orig.getSiteId().equals(updated.getSiteId())) {
						changedFields.add("siteNbr");
					}
				}

				// A null previous token always counts as a changed token.
				if (orig.getToken() == null || !orig.getToken().equals(updated.getToken())) {
					changedFields.add("token");
				}
			}
		}

		// For the first user seen, orig is null, so the broadcast goes out with an empty
		// changed-fields list.
		if (orig == null || changedFields.size() > 0) {
			Intent i = new Intent(SSOIntentType.UserChanged.getAction());
			i.putExtras(WMUserAdapter.toBundle(updated));
			i.putStringArrayListExtra(SSOConstants.EXTRA_CHANGED_FIELDS, changedFields);

			Log.d(TAG, "Notifying user changed " + SSOIntentType.UserChanged.getAction());

			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);
			lbm.sendBroadcast(i);
		}

		orig = updated;
	}
}
