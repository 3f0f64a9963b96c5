/*
 * Stand-in for the Market licensing library's policy: see LicenseChecker. The stand-in gets no signed
 * answer from a Market server, so there is no signed data and no signature.
 */
package com.android.vending.licensing;

public class StrictPolicy {
	public String getLastSignedData() {
		return null;
	}

	public String getLastSignature() {
		return null;
	}
}
