/*
 * Launches MainActivity through a Host on an 800x480 landscape screen and checks where a first
 * start lands, with and without a licence file on the card.
 */
package com.quaratec.nav.nt_rus_plus_kaz_rn201103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quaratec.nav.distrib.ErrorReportActivity;
import com.quaratec.nav.license.QuaratecLicense;
import com.quaratec.nav.start.Host;
import com.quaratec.nav.utils.SystemConfig;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LaunchTest {
	/**
	 * A shared launcher intent that the other flow tests also use to start MainActivity.
	 */
	static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	@Test
	public void firstStartReachesLicenseAgreement() throws Exception {
		Host host = new Host();
		assertEquals(QuaratecLicense.class, host.launch(MainActivity.class, LAUNCHER).getClass());
	}

	@Test
	public void licenceFileOnCardIsRefusedByVerifier() throws Exception {
		Host host = new Host();
		File card = new File(Host.sdcard(), "Quaratec");
		card.mkdirs();
		// A file named syterix.lic under Quaratec on the card is enough to send the launch to the
		// error report instead of the licence agreement.
		FileOutputStream lic = new FileOutputStream(new File(card, "syterix.lic"));
		lic.write("licence".getBytes());
		lic.close();
		assertEquals(ErrorReportActivity.class, host.launch(MainActivity.class, LAUNCHER).getClass());
		// The split skips the first two indented pieces of the screen text, and the replace strips
		// the indent from the rest. What remains is the report text with the device ID.
		assertEquals("License error\nDevice ID:\n" + Host.DEVICE_ID, host.screen().split("\n  ", 3)[2].replace("\n  ", "\n"));
		// After the refused launch, a file with the licence name exists in the app's private
		// files.
		assertTrue(host.screens.getLast().getFileStreamPath(SystemConfig.getLicenseName()).exists());
	}
}
