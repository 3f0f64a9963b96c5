/*
 * Follows the licence screen shown at first launch through five cases: reject, accept while
 * offline, accept against StandInServer, a market check that denies, and a verifier that refuses
 * files. Each test starts a fresh server without archives and a Host with MainActivity already
 * launched.
 */
package com.quaratec.nav.nt_rus_plus_kaz_rn201103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.licensing.StrictPolicy;
import com.quaratec.license.CheckResultCallback;
import com.quaratec.license.LicenseCheckerWrapper;
import com.quaratec.nav.distrib.ErrorReportActivity;
import com.quaratec.nav.license.SyteRixLicenseMgr;
import com.quaratec.nav.start.Host;
import com.quaratec.nav.start.StandInServer;
import com.quaratec.nav.utils.SystemConfig;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LicenseFlowTest {
	private Host host;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(null);
		host = new Host();
		host.launch(MainActivity.class, LaunchTest.LAUNCHER);
	}

	/**
	 * Requires the error report to be on top and returns the screen text after its first two
	 * indented separators.
	 */
	private String report() {
		assertEquals(ErrorReportActivity.class, host.top().getClass());
		return host.screen().split("\n  ", 3)[2];
	}

	@Test
	public void rejectFinishesApp() {
		Activity main = host.screens.getLast();
		host.click("reject");
		assertTrue(main.isFinishing());
	}

	@Test
	public void acceptWithoutNetworkReportsNoConnection() {
		Host.network();
		host.click("accept");
		assertEquals("Activation error.\nNo internet connection", report());
	}

	@Test
	public void acceptWithNetworkIsRefusedByLicenseServer() {
		host.click("accept");
		assertEquals("Activation error.\nCould not get a license", report());
		// The request the server received carries the device ID, and a refused activation leaves
		// no licence file behind.
		assertTrue(server.licenseRequest.contains("UID:" + Host.DEVICE_ID));
		assertFalse(host.screens.getLast().getFileStreamPath(SystemConfig.getLicenseName()).exists());
	}

	@Test
	public void marketDeniesLicense() {
		// Starts at 99 so the assertion fails unless the callback has already run when
		// sendLicenseQuery returns.
		final int[] status = { 99 };
		new LicenseCheckerWrapper(RuntimeEnvironment.getApplication(), SystemConfig.the_public_key)
				.sendLicenseQuery(new CheckResultCallback() {
					public void accessResult(StrictPolicy policy, int code, String reason) { status[0] = code; }
				});
		assertEquals(CheckResultCallback.STATUS_DENY, status[0]);
	}

	@Test
	public void verifierRefusesLicenseAndSvsFiles() {
		File file = new File(Host.sdcard(), "any");
		// Pass 0 tries loadLicense and pass 1 tries tryOpenSvs. Both must throw a
		// LicensingException whose message ends in the given text.
		for (int i = 0; i < 2; i++) {
			try {
				if (i == 0)
					SyteRixLicenseMgr.loadLicense(file);
				else
					SyteRixLicenseMgr.tryOpenSvs(file);
				// An AssertionError is not a LicensingException, so the catch does not take it and
				// a call that does not refuse fails the test.
				throw new AssertionError("not refused");
			} catch (SyteRixLicenseMgr.LicensingException e) {
				assertTrue(e.getMessage(), e.getMessage().endsWith("no SyteRix verifier in this build (native stand-in)"));
			}
		}
	}
}
