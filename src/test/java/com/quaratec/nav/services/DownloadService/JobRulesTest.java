package com.quaratec.nav.services.DownloadService;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quaratec.nav.start.Host;
import com.quaratec.nav.start.StandInServer;
import com.quaratec.nav.utils.ConnectionManager;
import com.quaratec.nav.utils.SystemConfig;
import com.quaratec.nav.utils.url.UrlToFs;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobRulesTest {
	/**
	 * Calls the worker's run directly, so the job runs to its end on the calling thread and its
	 * status and reason can be read at once.
	 */
	static Job run(String url) throws Exception {
		Job job = Job.create(url, DownloadManager.getDefaultPath());
		new JobWorker(job).run();
		return job;
	}

	@Test
	public void workerStatusCodes() throws Exception {
		new Host();
		Context app = RuntimeEnvironment.getApplication();
		SystemConfig.initContextParams(app);
		StandInServer.start(null);
		ConnectionManager.getInstance().startNetworkMonitoring(app);
		ConnectionManager.getInstance().setUseonlywifi(false);

		// A URL the server doesn't have must cancel the job as INVALID_URL, and the pooled HTTP
		// connection must be given back, with none still leased.
		Job missing = run("http://distrib.example:15123/files/none.zip");
		assertEquals(Job.CANCELED, missing.getStatus());
		assertEquals(Job.INVALID_URL, missing.getReason());
		PoolingClientConnectionManager pool = (PoolingClientConnectionManager) ConnectionManager.getInstance().getHttpClient().getConnectionManager();
		assertEquals(0, pool.getTotalStats().getLeased());

		File done = new File(DownloadManager.getDefaultPath(), "done.zip");
		done.getParentFile().mkdirs();
		// An existing done.zip in the download directory must make the job DONE.
		done.createNewFile();
		assertEquals(Job.DONE, run("http://distrib.example:15123/files/done.zip").getStatus());

		// Host.network() with no types takes both networks down, so the same missing URL is now
		// only delayed, with NO_CONNECTION, instead of canceled.
		Host.network();
		Job offline = run("http://distrib.example:15123/files/none.zip");
		assertEquals(Job.DELAYED, offline.getStatus());
		assertEquals(Job.NO_CONNECTION, offline.getReason());
		ConnectionManager.getInstance().stopNetworkMonitoring(app);
	}

	@Test
	public void outletSkipsJobsOfAnotherAppVersion() throws Exception {
		JobsOutlet outlet = new JobsOutlet(RuntimeEnvironment.getApplication());
		outlet.encodeJob(Job.create("http://h/old.zip", "/sdcard/d", "old", "1", 10));
		// Every stored row is set to appver 1 before the second job goes in, so only the second
		// job has the current app version and decodeJobs must return it alone.
		outlet.getWritableDatabase().execSQL("UPDATE JOBS SET appver=1");
		outlet.encodeJob(Job.create("http://h/maps-3.zip", "/sdcard/d", "maps", "3", 20));
		List<Job> jobs = outlet.decodeJobs();
		assertEquals(1, jobs.size());
		Job job = jobs.get(0);
		assertEquals("maps", job.getName());
		assertEquals("3", job.getVersion());
		assertEquals(20, job.getContentSize());
		// Without an explicit file name, the file is the URL's last segment inside the given
		// folder. The seven-argument create keeps the file name it is given.
		assertEquals("/sdcard/d/maps-3.zip", job.getFileName());
		assertEquals("/sdcard/e/maps.zip", Job.create("http://h/maps-3.zip", "/sdcard/d", "maps", "/sdcard/e/maps.zip", "3", 20, 1).getFileName());
	}

	@Test
	public void urlToFsPaths() throws Exception {
		// Only the last path segment of the URL is kept, and a trailing slash on the folder is
		// dropped from both the file path and getLocalDir.
		UrlToFs plain = new UrlToFs(new URI("http://h/files/maps-3.zip"), "/sdcard/d");
		assertEquals("/sdcard/d/maps-3.zip", plain.getLocalFilePath());
		assertEquals("/sdcard/d/maps-3.zip.part", plain.getLocalFilePathWithPart(".part"));
		assertEquals("/sdcard/d", plain.getLocalDir());
		UrlToFs slash = new UrlToFs(new URI("http://h/maps-3.zip"), "/sdcard/d/");
		assertEquals("/sdcard/d/maps-3.zip", slash.getLocalFilePath());
		assertEquals("/sdcard/d", slash.getLocalDir());
	}
}
