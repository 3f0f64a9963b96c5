/*
 * Drives single screens of the app through Robolectric at fixed device qualifiers and checks the
 * texts, buttons and results they show. Most flows start at MainActivity with the launcher intent
 * through Host, which follows the screens the app starts for a result and runs the main thread
 * until nothing changes. The other tests build one activity or service directly and read its
 * result code, notification or output. The class qualifiers give an 800x480 landscape screen, and
 * some tests override them with 854x480 or 320x240 to reach the resolution checks.
 */
package com.quaratec.nav.nt_rus_plus_kaz_rn201103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratec.license.R;
import com.quaratec.nav.BadScreenResolution;
import com.quaratec.nav.LogActivity;
import com.quaratec.nav.StatusBarService;
import com.quaratec.nav.distrib.ErrorReportActivity;
import com.quaratec.nav.distrib.InstallationModeSelector;
import com.quaratec.nav.distrib.VersionUpdateQuery;
import com.quaratec.nav.license.QuaratecLicense;
import com.quaratec.nav.start.Host;
import com.quaratec.nav.start.StandInServer;
import com.quaratec.sdl.NativeView;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ScreensTest {
	/**
	 * Reads the text of the view with that id on the given screen, so the view must be a TextView
	 * and must be in the screen's layout.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * At 854x480 the launch lands on the resolution warning rather than the app: the warning shows
	 * a picture of the map, and its yes button must lead on to the license screen.
	 */
	@Test
	@Config(qualifiers = "w854dp-h480dp-land-mdpi")
	public void badScreenWarnsThenGoesOnToLicense() throws Exception {
		Host host = new Host();
		// Host.launch returns the top screen only after the screens have stayed unchanged for 1.5
		// s, so a screen that the launch started for a result is already on top here.
		Activity screen = host.launch(MainActivity.class, LaunchTest.LAUNCHER);
		assertEquals(BadScreenResolution.class, screen.getClass());
		assertEquals("The screen resolution of this device is not fully supported: the map will look like the picture "
				+ "below. Press \"Accept\" to go on or \"Refund\" to get a refund.", text(screen, R.id.message));
		assertNotNull(((ImageView) screen.findViewById(R.id.image)).getDrawable());
		assertEquals(QuaratecLicense.class, host.click("yes").getClass());
	}

	@Test
	@Config(qualifiers = "w854dp-h480dp-land-mdpi")
	public void refundOpensMarketAndFinishes() throws Exception {
		Host host = new Host();
		host.launch(MainActivity.class, LaunchTest.LAUNCHER);
		host.click("no");
		// getNextStartedActivity takes the next intent started from the application, and its data
		// must be the market details URI of this app's package.
		assertEquals("market://details?id=com.quaratec.nav.nt_rus_plus_kaz_rn201103", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// The warning is still on top, because Host pops only screens that were started for a
		// result and never the launched one, so its finishing state can be read here.
		assertTrue(host.top().isFinishing());
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp-land-mdpi")
	public void unsupportedScreenIsAnError() throws Exception {
		Activity screen = new Host().launch(MainActivity.class, LaunchTest.LAUNCHER);
		assertEquals("The screen resolution of this device is not supported", text(screen, R.id.message));
		assertFalse(screen.findViewById(R.id.yes).isEnabled());
	}

	/** Server down on a debuggable build: the error report offers to ignore it */
	Host debuggableUpdateError() throws Exception {
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		StandInServer.stop();
		Host host = new Host();
		host.launch(MainActivity.class, LaunchTest.LAUNCHER);
		// checkDistribAndRun is private, so reflection calls it on the launched screen, which is
		// screens.getLast(), the bottom of the deque, while the server is down.
		Method check = MainActivity.class.getDeclaredMethod("checkDistribAndRun");
		check.setAccessible(true);
		check.invoke(host.screens.getLast());
		host.settle();
		// After settle lets the failed check finish, the first yes must open ErrorReportActivity
		// with the resource-update message and an ignore label on its yes button.
		Activity report = host.click("yes");
		assertEquals(ErrorReportActivity.class, report.getClass());
		assertEquals("Error while checking for resource updates", text(report, R.id.message));
		assertEquals("ignore", text(report, R.id.yes));
		// Returns the Host with the error report on top, for the two tests that press its buttons.
		return host;
	}

	@Test
	public void debuggableReportIgnoreRunsDebugMethod() throws Exception {
		Host host = debuggableUpdateError();
		host.click("yes");
		// Ignore lets the launched screen go on, so its content view must become the NativeView.
		assertTrue(shadowOf(host.screens.getLast()).getContentView() instanceof NativeView);
	}

	@Test
	public void debuggableReportExitFinishes() throws Exception {
		Host host = debuggableUpdateError();
		host.click("no");
		// After no, Host.step hands the report's result to the launched screen, and that screen
		// must then finish too.
		assertTrue(host.screens.getLast().isFinishing());
	}

	@Test
	public void plainReportShowsItsText() {
		// Built directly with the REPORT extra, the report must show that exact text in its
		// errorReport view.
		Activity report = Robolectric.buildActivity(ErrorReportActivity.class,
				new Intent().putExtra(ErrorReportActivity.REPORT, "text")).setup().get();
		assertEquals("text", text(report, R.id.errorReport));
	}

	@Test
	public void installationModeSizeAndResults() {
		// Three rows of one table give the byte count, the text the message must show and, below,
		// the expected result. 2048 B shows as 2KB and 3145728 B as 3MB, which fits steps of 1024.
		long[] sizes = { 500, 2048, 3 * 1024 * 1024 };
		String[] shown = { "approx. 500B.", "approx. 2KB.", "approx. 3MB." };
		for (int i = 0; i < sizes.length; i++) {
			Activity screen = Robolectric.buildActivity(InstallationModeSelector.class,
					new Intent().putExtra(InstallationModeSelector.CONTENT_SIZE, sizes[i])).setup().get();
			assertEquals("Map resources will be downloaded, " + shown[i] + " Start the download?", text(screen, R.id.message));
			((CheckBox) screen.findViewById(R.id.wifiCheck)).setChecked(i == 0);
			// Row 0 ticks the Wi-Fi box and presses yes, giving RESULT_OK. Row 1 presses yes with
			// the box unticked, giving RESULT_FIRST_USER. Row 2 presses no, giving
			// RESULT_CANCELED.
			screen.findViewById(i == 2 ? R.id.no : R.id.yes).performClick();
			assertEquals(new int[] { Activity.RESULT_OK, Activity.RESULT_FIRST_USER, Activity.RESULT_CANCELED }[i], shadowOf(screen).getResultCode());
		}
	}

	@Test
	public void wifiOnlyOnMobileNetworkIsReported() throws Exception {
		Host host = new Host();
		host.launch(MainActivity.class, LaunchTest.LAUNCHER);
		// Host.network sets mobile connected and Wi-Fi disconnected, then broadcasts
		// CONNECTIVITY_ACTION.
		Host.network(ConnectivityManager.TYPE_MOBILE);
		// Hands the launched screen RESULT_OK for request code 3, as if a screen it started had
		// answered. With only mobile up, the run that follows must end on a report naming both the
		// missing Wi-Fi and the missing internet.
		shadowOf(host.screens.getLast()).callOnActivityResult(3, Activity.RESULT_OK, null);
		Activity report = host.settle();
		assertEquals("No Wi-Fi connection.\nNo internet connection", text(report, R.id.errorReport));
	}

	@Test
	public void versionUpdateQuery() {
		Activity screen = Robolectric.setupActivity(VersionUpdateQuery.class);
		assertEquals("An update of the application is needed. Update now?", text(screen, R.id.message));
		screen.findViewById(R.id.yes).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// A fresh instance is built for the no case because the first one has already set
		// RESULT_OK.
		screen = Robolectric.setupActivity(VersionUpdateQuery.class);
		screen.findViewById(R.id.no).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void statusBarServiceGoesForeground() {
		// startCommand passes flags 0 and start id 1, after which the service must be in the
		// foreground with a notification.
		StatusBarService service = Robolectric.buildService(StatusBarService.class).create().startCommand(0, 1).get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The notification's RemoteViews are inflated into a throwaway FrameLayout so that its
		// title and text can be read like any other view.
		View view = notification.contentView.apply(service, new FrameLayout(service));
		assertEquals("Quaratec Navigator", ((TextView) view.findViewById(R.id.title)).getText().toString());
		assertEquals("in background", ((TextView) view.findViewById(R.id.text)).getText().toString());
		// A tap on the notification must open MainActivity, so the saved intent of its
		// PendingIntent names that class.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void logDumpTakesNextNumberAndCloses() throws Exception {
		Host host = new Host();
		File dir = new File(Host.sdcard(), "logdump");
		dir.mkdirs();
		// An existing logdump_03.log means the next dump must be numbered 04.
		new File(dir, "logdump_03.log").createNewFile();
		Activity screen = Robolectric.setupActivity(LogActivity.class);
		screen.findViewById(R.id.dumplog).performClick();
		// The screen is pushed onto the Host so that await runs the main thread until it finishes
		// and can name it if it times out.
		host.screens.push(screen);
		host.await(() -> screen.isFinishing());
		assertTrue(new File(dir, "logdump_04.log").exists());
	}

	@Test
	public void logDumpWithoutCardSaysSo() throws Exception {
		new Host();
		// Removing the card after new Host(), which mounts it, makes the dump fail. The toast must
		// say so, and the dump button stays enabled.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity screen = Robolectric.setupActivity(LogActivity.class);
		screen.findViewById(R.id.dumplog).performClick();
		assertEquals("No SD card found", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.findViewById(R.id.dumplog).isEnabled());
	}
}
