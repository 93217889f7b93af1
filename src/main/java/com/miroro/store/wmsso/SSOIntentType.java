/*
 * Local broadcast actions for sign-in, sign-out and user changes, with getByAction mapping an
 * action string back to its constant.
 */
package com.miroro.store.wmsso;

public enum SSOIntentType {
	UserSignedIn("com.miroro.sso.UserSignedIn"),
	UserSignedOut("com.miroro.sso.UserSignedOut"),
	UserChanged("com.miroro.sso.UserChanged"),
	Unknown("");

	private String action;

	private SSOIntentType(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	/**
	 * An action that is not listed, including null, yields Unknown, because equals is called on
	 * each constant's own action.
	 */
	public static SSOIntentType getByAction(String action) {
		SSOIntentType ret = Unknown;

		for (SSOIntentType i : SSOIntentType.values()) {
			if (i.getAction().equals(action)) {
				ret = i;
				break;
			}
		}

		return ret;
	}
}
