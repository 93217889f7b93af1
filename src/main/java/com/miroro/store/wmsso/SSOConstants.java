/*
 * Holds the keys, account type, domain names and request codes shared by the account helper and
 * the service client when they talk to the account manager and the sign-on service.
 */
package com.miroro.store.wmsso;

public class SSOConstants {
	public static final String LAST_LOGIN_TIME = "lastLoginTime";

	public static final String WM_ACCT_TYPE = "com.miroro.auth";
	public static final String WM_AUTH_TOKEN = "wmAuthToken";
	public static final String WM_AUTH_TOKEN_TYPE = "general-purpose";

	/**
	 * WMAccountHelper compares these case-insensitively with a user's domain to decide which
	 * fields count as changed.
	 */
	public static final String DC_DOMAIN = "dc";
	public static final String STORE_DOMAIN = "store";

	public static final String KEY_REPLY_TO = "com.miroro.sso.REPLY_TO";
	public static final String KEY_DISPLAY_LOGIN = "com.miroro.sso.DISPLAY_LOGIN";
	public static final String KEY_LOGIN_REQUIRED = "com.miroro.sso.LOGIN_REQUIRED";
    public static final String KEY_FROM_ACTIVITY = "com.miroro.sso.FROM_ACTIVITY";

    public static final String EXTRA_CHANGED_FIELDS = "com.miroro.sso.CHANGED_FIELDS";

	public static final String ACCT_NAME = "account_name";
	public static final String AUTH_TYPE = "auth_type";
	public static final String ACCT_TYPE = "account_type";

	public static final String PERM_RECV_USER_CHANGED = "com.miroro.sso.RECV_USER_CHANGED";

	/**
	 * Request codes are sent as Message.what, and byVal maps a received code back to its constant.
	 * Any code not listed gives Unknown: byVal(3) gives Unknown, and byVal(2) gives SignOutUser.
	 */
	public enum Requests {
		Unknown(-1),
		GetUser(1),
		SignOutUser(2);

		public int val;

		private Requests(int val) {
			this.val = val;
		}

		public static Requests byVal(int val) {
			Requests ret = Unknown;

			for(Requests r : Requests.values()) {
				if (r.val == val) {
					ret = r;
					break;
				}
			}

			return ret;
		}
	}
}
