/*
 * Stand-in for the Market licensing library's callback: see LicenseChecker.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	public void allow();

	public void dontAllow();

	public void applicationError(ApplicationErrorCode errorCode);

	public enum ApplicationErrorCode {
		NOT_MARKET_MANAGED
	}
}
