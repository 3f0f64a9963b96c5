/*
 * Fetches a license on a background thread and reports the outcome to a delegate on the UI thread.
 * doInBackground reads one device info string and sends it, with the last signed data and
 * signature from the delegate's policy, to a license server. It writes the reply to the delegate's
 * output stream. A failure sets activationError, which onPostExecute passes to onActivationFailed
 * when the background result is false.
 */
package com.quaratec.license;

import android.os.AsyncTask;

import com.android.vending.licensing.StrictPolicy;
import com.quaratec.license.utils.ServerLicenseQuery;

import java.util.concurrent.CountDownLatch;

public final class LicenseOnlineActivation extends AsyncTask<String, Integer, Boolean> {
	private static final String LICENSE_URL = "http://my.navigator.example/Licenses/AndroidInstall";
	private static final String LICENSE_TEST_URL = "http://beta.navigator.example:15123/license/android";
	private LicenseActivationDelegate delegate;
	/**
	 * Written on the worker thread before doInBackground returns, then read in onPostExecute.
	 */
	private int activationError;

	public LicenseOnlineActivation(LicenseActivationDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Only the first parameter is read, so execute must be given at least one device info
		// string.
		return new Boolean(requestLicenseFromTestServer(params[0]));
	}

	private boolean requestLicenseFromTestServer(String devinfo) {
		try {
			// When the policy is null, null signed data and signature are passed on instead of
			// stopping the request.
			StrictPolicy policy = delegate.getLicenseChecker().getPolicy();
			ServerLicenseQuery.createTestLicenseQuery(LICENSE_TEST_URL, devinfo,
					policy == null ? null : policy.getLastSignedData(),
							policy == null ? null : policy.getLastSignature()).saveToFile(delegate.getOutputStream());
		} catch (Exception e) {
			// Every exception from building, sending or saving the query maps to this one code.
			activationError = LicenseActivationDelegate.ERROR_REQUEST_ERROR;
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private boolean requestLicenseFromServer(String devinfo) {
		try {
			StrictPolicy policy = delegate.getLicenseChecker().getPolicy();
			ServerLicenseQuery.createLicenseQuery(LICENSE_URL, devinfo, 
					policy == null ? null : policy.getLastSignedData(),
							policy == null ? null : policy.getLastSignature()).saveToFile(delegate.getOutputStream());
		} catch (Exception e) {
			activationError = LicenseActivationDelegate.ERROR_REQUEST_ERROR;
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Blocks the calling thread on a one-count latch until the market callback counts it down,
	 * then succeeds only if that callback saw STATUS_OK.
	 */
	private boolean checkOnMarket() {
		try {
			final CountDownLatch count = new CountDownLatch(1);
			LicenseCheckerWrapper lw = delegate.getLicenseChecker();
			lw.sendLicenseQuery(new CheckResultCallback() {
				
				@Override
				public void accessResult(StrictPolicy policy, int code,	String description) {
					if (code == STATUS_OK)
						activationError = LicenseActivationDelegate.NO_ERROR;
					else
						activationError = LicenseActivationDelegate.ERROR_NOT_MARKET_APP;
					count.countDown();
				}
			});
			count.await();
		} catch (Exception e) {
			e.printStackTrace();			
		}
		return activationError == LicenseActivationDelegate.NO_ERROR;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		try {
			if (result.booleanValue())
				delegate.onActivationSuccess();
			else
				delegate.onActivationFailed(activationError);
		} catch (NullPointerException e) {}
	}
}
