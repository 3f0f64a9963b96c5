/*
 * Drives MainActivity through the resource check and download screens against StandInServer, which
 * serves zip archives from a temporary folder. setUp launches the app, clears components
 * remembered from earlier runs and writes a .version with version 0, so every test starts with an
 * out-of-date install. The tests continue past the licence step by invoking the private
 * checkDistribAndRun through reflection. They then cover a matching version, size reporting, lack
 * of space, a server that is down, a full download, pausing and cancelling.
 */
package com.quaratec.nav.nt_rus_plus_kaz_rn201103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.quaratec.license.R;
import com.quaratec.nav.DownloadStatusActivity;
import com.quaratec.nav.distrib.AsyncDistribChecker;
import com.quaratec.nav.distrib.DistribConfigFile;
import com.quaratec.nav.distrib.ErrorReportActivity;
import com.quaratec.nav.distrib.InstallationModeSelector;
import com.quaratec.nav.distrib.RequestResourcesDownload;
import com.quaratec.nav.services.DownloadService.DownloadManager;
import com.quaratec.nav.start.Host;
import com.quaratec.nav.start.StandInServer;
import com.quaratec.sdl.NativeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ResourcesFlowTest {
	@Rule
	public TemporaryFolder archives = new TemporaryFolder();
	Host host;
	MainActivity main;

	/** Writes an archive of component name-version with the files given (name, text, ...) */
	public static File archive(File dir, String component, String... files) throws IOException {
		File zip = new File(dir, component + ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (int i = 0; i < files.length; i += 2) {
			out.putNextEntry(new ZipEntry(files[i]));
			out.write(files[i + 1].getBytes());
		}
		out.close();
		return zip;
	}

	public static void write(File file, String text) throws IOException {
		// Creates missing parent folders so the .version file can be written on an empty card.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	@Before
	public void setUp() throws Exception {
		// The server reads from the folder, and the archives the tests add after setUp are still
		// expected to be offered.
		StandInServer.start(archives.getRoot());
		host = new Host();
		host.launch(MainActivity.class, LaunchTest.LAUNCHER);
		main = (MainActivity) host.screens.getLast();
		forgetComponents();
		// Version 0 differs from the app version 201103, so the check runs.
		// sameVersionStartsNavigationWithoutCheck overwrites the file to skip it.
		write(new File(Host.sdcard(), "quaratec/.version"), "0\n");
	}

	/** The app reads its components once a run: forgets those of an earlier test's run */
	public static void forgetComponents() {
		DistribConfigFile config = AsyncDistribChecker.getConfig();
		// Walks a copy of the names so that deleting does not alter the collection being iterated.
		for (String component : new ArrayList<String>(config.getComponents()))
			config.deleteComponent(component);
	}

	@After
	public void tearDown() throws Exception {
		// Restarts the server without an archive folder so that later tests do not see this test's
		// archives.
		StandInServer.start(null);
	}

	/** Goes on behind the licence check, as MainActivity does once the licence is verified */
	Activity checkDistribAndRun() throws Exception {
		// The method is reached through reflection and made accessible, then host.settle() returns
		// the screen the flow ends on.
		Method method = MainActivity.class.getDeclaredMethod("checkDistribAndRun");
		method.setAccessible(true);
		method.invoke(main);
		return host.settle();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void sameVersionStartsNavigationWithoutCheck() throws Exception {
		// A .version equal to the app version skips the check and goes straight to the native
		// view.
		write(new File(Host.sdcard(), "quaratec/.version"), "201103\n");
		checkDistribAndRun();
		assertTrue(shadowOf(main).getContentView() instanceof NativeView);
	}

	@Test
	public void newComponentsReachInstallationMode() throws Exception {
		// The expected size is the sum of both zip lengths, and both the size extra and the
		// message must report exactly that sum.
		long size = archive(archives.getRoot(), "maps-3", "quaratec/maps/a.dat", "aaaa").length()
				+ archive(archives.getRoot(), "voice-2", "quaratec/voice/b.dat", "bb").length();
		assertEquals(RequestResourcesDownload.class, checkDistribAndRun().getClass());
		// Yes on the download prompt leads to the installation mode screen, which carries the
		// total size.
		Activity screen = host.click("yes");
		assertEquals(InstallationModeSelector.class, screen.getClass());
		assertEquals(size, screen.getIntent().getLongExtra(InstallationModeSelector.CONTENT_SIZE, 0));
		assertEquals("Map resources will be downloaded, approx. " + size + "B. Start the download?", text(screen, R.id.message));
	}

	@Test
	public void notEnoughSpaceIsReported() throws Exception {
		archive(archives.getRoot(), "maps-3", "quaratec/maps/a.dat", "aaaa");
		// With no free space, answering yes leads to the space error instead of the installation
		// mode screen.
		Host.freeSpace(0);
		checkDistribAndRun();
		Activity screen = host.click("yes");
		assertEquals(ErrorReportActivity.class, screen.getClass());
		assertTrue(text(screen, R.id.errorReport).startsWith("Not enough free space on the SD card\nSpace needed for installation: approx. "));
	}

	@Test
	public void serverDownIsReported() throws Exception {
		// With the server stopped before the check, the prompt still appears and yes leads to the
		// update check error.
		StandInServer.stop();
		checkDistribAndRun();
		Activity screen = host.click("yes");
		assertEquals(ErrorReportActivity.class, screen.getClass());
		assertEquals("Error while checking for resource updates", text(screen, R.id.errorReport));
	}

	@Test
	public void fullDownloadInstallsComponents() throws Exception {
		archive(archives.getRoot(), "maps-3", "quaratec/maps/a.dat", "aaaa");
		archive(archives.getRoot(), "voice-2", "quaratec/voice/b.dat", "bb");
		checkDistribAndRun();
		host.click("yes");
		// The second yes, on the installation mode screen, starts the download and opens the
		// status screen.
		final Activity status = host.click("yes");
		assertEquals(DownloadStatusActivity.class, status.getClass());
		// The launch button only appears when the status screen is done, so the test waits for it
		// before reading files.
		host.await(() -> status.findViewById(R.id.launch) != null);
		assertEquals("aaaa", new String(Files.readAllBytes(new File(Host.sdcard(), "quaratec/maps/a.dat").toPath())));
		assertEquals("bb", new String(Files.readAllBytes(new File(Host.sdcard(), "quaratec/voice/b.dat").toPath())));
		// After installing, .version starts with the app version and lists each component's
		// section with its files.
		String version = new String(Files.readAllBytes(new File(Host.sdcard(), "quaratec/.version").toPath()));
		assertTrue(version, version.startsWith("201103\n"));
		assertTrue(version, version.contains("[maps=3]\nquaratec/maps/a.dat\n"));
		assertTrue(version, version.contains("[voice=2]\nquaratec/voice/b.dat\n"));
		host.click("launch");
		// Launch closes the status screen with RESULT_OK, and MainActivity then shows the native
		// view.
		assertEquals(Activity.RESULT_OK, shadowOf(status).getResultCode());
		assertTrue(shadowOf(main).getContentView() instanceof NativeView);
	}

	/** Reaches the status screen with the jobs waiting, the server gone after the catalog */
	Activity statusWithServerDown() throws Exception {
		archive(archives.getRoot(), "maps-3", "quaratec/maps/a.dat", "aaaa");
		checkDistribAndRun();
		host.click("yes");
		// Stopped after the first yes, when the archive listing has already been read, so the
		// download jobs cannot proceed.
		StandInServer.stop();
		Activity status = host.click("yes");
		assertEquals(DownloadStatusActivity.class, status.getClass());
		return status;
	}

	@Test
	public void pauseAndResumeFromStatusScreen() throws Exception {
		final Activity status = statusWithServerDown();
		// Pausing shows the paused state and renames the button to Resume. After the server is
		// back, a second click resumes and the download completes.
		host.click("pause");
		assertEquals("Download paused", text(status, R.id.job_name));
		assertEquals("Resume", text(status, R.id.pause));
		StandInServer.start(archives.getRoot());
		host.click("pause");
		host.await(() -> status.findViewById(R.id.launch) != null);
		assertTrue(new File(Host.sdcard(), "quaratec/maps/a.dat").exists());
	}

	@Test
	public void cancelFromStatusScreen() throws Exception {
		statusWithServerDown();
		host.click("cancel");
		// Cancel asks for confirmation. Confirming finishes MainActivity and leaves no folder at
		// the download manager's default path.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(main.isFinishing());
		assertFalse(new File(DownloadManager.getDefaultPath()).exists());
	}
}
