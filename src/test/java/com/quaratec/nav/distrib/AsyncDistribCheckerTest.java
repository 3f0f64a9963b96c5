/*
 * Runs AsyncDistribChecker against archives served by StandInServer and checks which components it
 * schedules and which it removes. The server offers maps 3, voice 2, new 1 and nav 5, while the
 * local .version lists maps 3, voice 1, old 1 and nav -1. The test expects new and voice to be
 * downloaded and old and voice to be removed. Maps is left alone because its versions match, and
 * nav, with its negative version, is neither updated nor removed.
 */
package com.quaratec.nav.distrib;

import static org.junit.Assert.assertEquals;

import com.quaratec.nav.nt_rus_plus_kaz_rn201103.ResourcesFlowTest;
import com.quaratec.nav.services.DownloadService.Job;
import com.quaratec.nav.start.Host;
import com.quaratec.nav.start.StandInServer;
import com.quaratec.nav.utils.SystemConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncDistribCheckerTest {
	@Rule
	public TemporaryFolder archives = new TemporaryFolder();

	@Test
	public void installsNewUpdatesChangedRemovesGoneKeepsNegative() throws Exception {
		Host host = new Host();
		SystemConfig.initContextParams(RuntimeEnvironment.getApplication());
		for (String name : new String[] { "maps-3", "voice-2", "new-1", "nav-5" })
			ResourcesFlowTest.archive(archives.getRoot(), name, "quaratec/" + name, "x");
		StandInServer.start(archives.getRoot());
		ResourcesFlowTest.forgetComponents();
		// The first line "0" differs from the app version, so the checker compares every
		// component.
		File dir = SystemConfig.getExternalMedia("quaratec");
		ResourcesFlowTest.write(new File(dir, ".version"), "0\n[maps=3]\na\n[voice=1]\nb\n[old=1]\nc\n[nav=-1]\nd\n");
		// Drops any cached configuration so the checker reads the .version file just written.
		AsyncDistribChecker.forceConfigReread();
		final List<String> removed = new ArrayList<String>();
		final List<String> jobs = new ArrayList<String>();
		new AsyncDistribChecker(new AsyncDistribCheckerDelegate() {
			public void onSuccess(List<Job> list) { for (Job job : list) jobs.add(job.getName()); }
			public void onFail(int errorCode) { jobs.add("failed " + errorCode); }
			public void removeComponents(List<String> names) { removed.addAll(names); }
		}).execute(dir);
		// onFail also adds an entry, so a failure ends the wait too and then fails the comparison.
		host.await(() -> !jobs.isEmpty());
		// The TreeSet sorts the names and removes repeats, so the checks do not depend on callback
		// order or duplicates.
		assertEquals(Arrays.asList("new", "voice"), new ArrayList<String>(new TreeSet<String>(jobs)));
		assertEquals(Arrays.asList("old", "voice"), new ArrayList<String>(new TreeSet<String>(removed)));
		StandInServer.start(null);
	}
}
