package com.quaratec.nav.services.DownloadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.quaratec.nav.start.Host;
import com.quaratec.nav.start.StandInServer;
import com.quaratec.nav.utils.SystemConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static com.quaratec.nav.nt_rus_plus_kaz_rn201103.ResourcesFlowTest.archive;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/**
	 * The last path segment, maps-3.zip, is both the archive the server serves from the folder and
	 * the base of the local .part file name.
	 */
	static final String URL = "http://distrib.example:15123/files/maps-3.zip";
	@Rule
	public TemporaryFolder archives = new TemporaryFolder();
	Host host;
	StandInServer server;
	File zip;
	/**
	 * The first entry of the test archive. Its presence on the card shows that extraction got
	 * there.
	 */
	final File extracted = new File(Host.sdcard(), "quaratec/maps/a.dat");

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(archives.getRoot());
		host = new Host();
		SystemConfig.initContextParams(RuntimeEnvironment.getApplication());
		// Writes maps-3.zip with two entries of 4 and 8 bytes into the folder the server was just
		// started on.
		zip = archive(archives.getRoot(), "maps-3", "quaratec/maps/a.dat", "aaaa", "quaratec/maps/b.dat", "bbbbbbbb");
	}

	@After
	public void tearDown() throws Exception {
		StandInServer.start(null);
	}

	/**
	 * Puts the job URL into the url extra of an intent with that action and starts the service
	 * with it. A null action gives an intent that carries only the url extra.
	 */
	static ServiceController<DownloadManager> start(String action) {
		Intent intent = new Intent(action).putExtra("url", URL);
		return Robolectric.buildService(DownloadManager.class, intent).create().startCommand(0, 1);
	}

	void awaitExtracted() {
		// Extraction alone isn't enough here: the service must also have stopped before the tests
		// read what it left on the card.
		host.await(() -> extracted.exists() && !DownloadManager.isServiceRunning());
	}

	String version() throws Exception {
		// Reads quaratec/.version, which after a run must list each installed resource as
		// [name=version] followed by its entry paths.
		return new String(Files.readAllBytes(new File(Host.sdcard(), "quaratec/.version").toPath()));
	}

	@Test
	public void addJobIntentDownloadsAndExtracts() {
		start("com.quaratec.nav.ADD_DOWNLOAD_JOB");
		host.await(() -> extracted.exists());
	}

	@Test
	public void systemRestartResumesJobsFromDatabase() throws Exception {
		// The job is stored in the database before the service starts, and the SYSTEM_RESTART
		// start must pick it up from there.
		new JobsOutlet(RuntimeEnvironment.getApplication()).encodeJob(
				Job.create(URL, DownloadManager.getDefaultPath(), "maps", "3", 0));
		start("com.quaratec.nav.SYSTEM_RESTART");
		awaitExtracted();
		// The version file must record maps at version 3 and both entry paths, in archive order.
		assertTrue(version(), version().contains("[maps=3]\nquaratec/maps/a.dat\nquaratec/maps/b.dat\n"));
	}

	@Test
	public void delayedRestartRunsJobsDelayedByServerError() throws Exception {
		// With the server down, a job added to a running service must be put off with an alarm
		// rather than dropped.
		StandInServer.stop();
		ServiceController<DownloadManager> service = start(null);
		Job job = Job.create(URL, DownloadManager.getDefaultPath(), "maps", "3", 0);
		service.get().addJobs(Arrays.asList(job));
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		host.await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		assertEquals(Job.DELAYED, job.getStatus());
		assertEquals(Job.SERVER_ERROR, job.getReason());
		// The alarm's PendingIntent carries DELAYED_RESTART. After the server is back, feeding
		// that intent to the same service as start id 2 must finish the job.
		Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("com.quaratec.nav.DELAYED_RESTART", alarm.getAction());
		StandInServer.start(archives.getRoot());
		service.withIntent(alarm).startCommand(0, 2);
		awaitExtracted();
	}

	@Test
	public void failedJobIsDroppedAndJobsAddedLaterDownload() throws Exception {
		DownloadManager manager = start(null).get();
		// A plain file at the download directory's path blocks the job, which must be canceled
		// with reason UNKNOWN and leave the queue empty.
		File blocked = new File(DownloadManager.getDefaultPath());
		blocked.getParentFile().mkdirs();
		blocked.createNewFile();
		Job failed = Job.create(URL, blocked.getPath(), "maps", "3", 0);
		manager.addJobs(Arrays.asList(failed));
		host.await(() -> failed.getStatus() == Job.CANCELED && manager.getJobsCount() == 0);
		assertEquals(Job.UNKNOWN, failed.getReason());
		// Once the blocking file is gone, a job added to the same service must still download, so
		// a failed job doesn't stop later ones.
		blocked.delete();
		manager.addJobs(Arrays.asList(Job.create(URL, DownloadManager.getDefaultPath(), "maps", "3", 0)));
		awaitExtracted();
	}

	@Test
	public void archiveEntryOutsideTheCardIsNotExtracted() throws Exception {
		// Overwrites maps-3.zip with a single entry named ../outside.dat. The service must stop at
		// ERROR_CHECKING_FILES and write nothing next to the card folder.
		archive(archives.getRoot(), "maps-3", "../outside.dat", "x");
		// onBind hands back the DataProxy through which the status stage is polled.
		DataProxy bridge = (DataProxy) start("com.quaratec.nav.ADD_DOWNLOAD_JOB").get().onBind(null);
		host.await(() -> bridge.getStatus().stage == DataProxy.DownloadStatus.Stage.ERROR_CHECKING_FILES);
		assertFalse(new File(Host.sdcard().getParentFile(), "outside.dat").exists());
	}

	@Test
	public void partialDownloadIsResumedWithRange() throws Exception {
		File part = new File(DownloadManager.getDefaultPath(), "maps-3.zip.part");
		part.getParentFile().mkdirs();
		// A .part file holding the first 100 bytes of the archive must make the download ask only
		// for the rest. The asserted Range is bytes=100- followed by the archive's full length.
		byte[] head = Arrays.copyOf(Files.readAllBytes(zip.toPath()), 100);
		Files.write(part.toPath(), head);
		start("com.quaratec.nav.ADD_DOWNLOAD_JOB");
		host.await(() -> extracted.exists());
		assertEquals("bytes=100-" + zip.length(), server.range);
	}

	@Test
	public void modifiedArchiveIsDownloadedAgain() throws Exception {
		File part = new File(DownloadManager.getDefaultPath(), "maps-3.zip.part");
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), "stale".getBytes());
		// The .part file holds other bytes and is made 3600000 ms (one hour) older than the
		// archive, so the archive must be fetched again and b.dat gets its true eight bytes.
		part.setLastModified(zip.lastModified() - 3600000);
		start("com.quaratec.nav.ADD_DOWNLOAD_JOB");
		host.await(() -> extracted.exists());
		assertEquals("bbbbbbbb", new String(Files.readAllBytes(new File(Host.sdcard(), "quaratec/maps/b.dat").toPath())));
	}
}
