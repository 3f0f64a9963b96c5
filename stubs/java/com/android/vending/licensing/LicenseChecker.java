/*
 * Stand-in for the Market licensing library (com.android.vending.licensing, a modified copy that no
 * registry serves). There is no Market here: every check answers "not licensed".
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, StrictPolicy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	public synchronized void onDestroy() {
	}
}
