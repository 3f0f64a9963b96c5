/*
 * Runs BndNavActivity against Robolectric's LocationManager with the GPS provider on. It checks
 * that the lifecycle starts and stops GPS listening, that a disabled provider brings up an alert
 * leading to location settings, and that a fix is passed on with satellite data. The shadow is
 * read as ShadowGpsStatusLocationManager to see status listeners and to send a satellite status.
 * The fix test reads what the activity prints to System.out, so standard output is swapped for a
 * buffer and put back in a finally block.
 */
package com.syterix.android.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.quaratec.nav.start.Host;
import com.quaratec.nav.start.ShadowGpsStatusLocationManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BndNavTest {
	LocationManager lm;
	ShadowGpsStatusLocationManager gps;

	@Before
	public void setUp() throws Exception {
		new Host();
		lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		gps = Shadow.extract(lm);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void startAndStopFollowGps() {
		// setup runs create, start and resume, which must register one GPS status listener and one
		// GPS location request. pause and stop must then remove both.
		ActivityController<BndNavActivity> wrapper = Robolectric.buildActivity(BndNavActivity.class).setup();
		assertTrue(gps.hasGpsStatusListeners());
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		wrapper.pause().stop();
		assertFalse(gps.hasGpsStatusListeners());
		assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());

		wrapper = Robolectric.buildActivity(BndNavActivity.class).create();
		// Turning auto start off between create and start must keep start from adding a status
		// listener.
		wrapper.get().setAutoGpsStartStop(false);
		wrapper.start();
		assertFalse(gps.hasGpsStatusListeners());
	}

	@Test
	public void disabledGpsAlertOpensLocationSettings() {
		// With GPS off, the activity must show an alert at setup, and its positive button must
		// open the location source settings once the main looper runs.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		BndNavActivity wrapper = Robolectric.setupActivity(BndNavActivity.class);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("GPS is disabled on this device. Enable it?", shadowOf(alert).getMessage().toString());
		assertEquals("Enable GPS", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(wrapper).getNextStartedActivity().getAction());
	}

	@Test
	public void fixReachesNativeWithTimeDateAndSatellites() {
		Robolectric.setupActivity(BndNavActivity.class);
		GnssStatus.Builder satellites = new GnssStatus.Builder();
		// Builds thirteen GPS satellites with 30 dB-Hz, elevation 45 and azimuth 90, of which only
		// PRNs 1 to 5 are used in the fix.
		for (int prn = 1; prn <= 13; prn++)
			satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, prn, 30, 45, 90, true, true, prn <= 5, false, 0, false, 0);
		gps.simulateGpsStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS, satellites.build(), 0);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(43.25);
		fix.setLongitude(76.95);
		fix.setTime(1300192496789L); // 2011-03-15 12:34:56.789 GMT
		// The location update shows up as a line printed to standard output, so that output is
		// captured while the fix is simulated.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			shadowOf(lm).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.setOut(stdout);
		}
		String line = printed.toString();
		assertTrue(line, line.startsWith("locationUpdate lat=43.250000 lon=76.950000 "));
		// gpsTime is the fix's time of day in milliseconds, cut to whole seconds: 1300192496789
		// mod 86400000 is 45296789, shown as 45296000. used counts the five used satellites, and
		// the prn list holds twelve of the thirteen.
		assertTrue(line, line.contains(" gpsTime=45296000 gpsDate=20110315 satellites=13 used=5 prn=[1,2,3,4,5,6,7,8,9,10,11,12]"));
	}
}
