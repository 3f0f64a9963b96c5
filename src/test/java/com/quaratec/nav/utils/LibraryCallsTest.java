package com.quaratec.nav.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaratec.license.utils.CountingInputStream;
import com.quaratec.nav.nt_rus_plus_kaz_rn201103.ResourcesFlowTest;
import com.quaratec.nav.start.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void batchMovesOverridesAndDeletes() throws Exception {
		// from holds maps/a.dat with new and to holds maps/a.dat with old. The list names a
		// folder, its file and a name that from doesn't have.
		File from = dir.newFolder("from"), to = new File(dir.getRoot(), "to");
		ResourcesFlowTest.write(new File(from, "maps/a.dat"), "new");
		ResourcesFlowTest.write(new File(to, "maps/a.dat"), "old");
		List<String> files = Arrays.asList("maps", "maps/a.dat", "none");
		try {
			// With overriding off, the existing target file must raise an IOException and keep its
			// old content.
			BatchFileProcessor.moveFiles(from, to, files, false, null);
			fail("overrode a file");
		} catch (IOException expected) {
		}
		assertEquals("old", read(new File(to, "maps/a.dat")));
		File blocked = new File(dir.getRoot(), "blocked");
		// A file named maps where the folder must go makes the move impossible, and that must
		// raise an IOException even with overriding on.
		ResourcesFlowTest.write(new File(blocked, "maps"), "a file where the folder goes");
		try {
			BatchFileProcessor.moveFiles(from, blocked, Arrays.asList("maps/a.dat"), true, null);
			fail("reported a failed move as done");
		} catch (IOException expected) {
		}
		final List<String> moved = new ArrayList<String>();
		// The callback hears each moved name in list order. The name none is absent from from, so
		// it is skipped without an error and isn't reported.
		BatchFileProcessor.moveFiles(from, to, files, true, file -> moved.add(file));
		assertEquals(Arrays.asList("maps", "maps/a.dat"), moved);
		assertEquals("new", read(new File(to, "maps/a.dat")));
		assertFalse(new File(from, "maps").exists());
		BatchFileProcessor.deleteFiles(to, Arrays.asList("maps/a.dat"), null);
		assertFalse(new File(to, "maps/a.dat").exists());
		// delete removes the to folder itself, not only the files in it.
		BatchFileProcessor.delete(to, null);
		assertFalse(to.exists());
	}

	/**
	 * STORED entries need their size and CRC set before putNextEntry, and both come from the
	 * caller here.
	 */
	static byte[] zip(String name, String text, long crc) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		ZipEntry entry = new ZipEntry(name);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(text.length());
		entry.setCrc(crc);
		out.putNextEntry(entry);
		out.write(text.getBytes());
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Computes the CRC-32 of the text's bytes in the platform charset, the same bytes zip writes.
	 */
	static long crc(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes());
		return crc.getValue();
	}

	/**
	 * The notifier answers goOn to every file and data callback, so false asks the writer to stop
	 * at the first one.
	 */
	static ZipContentsWriter writer(byte[] zip, boolean goOn) {
		return new ZipContentsWriter(new CountingInputStream(new ByteArrayInputStream(zip)), new ZipContentsWriter.ProcessingNotifier() {
			public boolean onNextFile(String filename) { return goOn; }
			public boolean onDataReceived(long position) { return goOn; }
		});
	}

	@Test
	public void zipWriterChecksEntries() throws Exception {
		File target = dir.newFolder("target");
		assertTrue(writer(zip("quaratec/a.dat", "aaaa", crc("aaaa")), true).writeTo(target));
		assertEquals("aaaa", read(new File(target, "quaratec/a.dat")));
		// Stopping at the first callback must make writeTo return false and leave no file behind.
		assertFalse(writer(zip("quaratec/b.dat", "bb", crc("bb")), false).writeTo(target));
		assertFalse(new File(target, "quaratec/b.dat").exists());
		try {
			// An entry name that climbs out of target with ../ must raise an IOException and
			// create nothing in the folder above.
			writer(zip("../outside.dat", "x", crc("x")), true).writeTo(target);
			fail("wrote outside the target");
		} catch (IOException expected) {
		}
		assertFalse(new File(dir.getRoot(), "outside.dat").exists());
		try {
			// An entry whose CRC is one off from its data must end in an IOException.
			writer(zip("quaratec/c.dat", "cc", crc("cc") + 1), true).writeTo(target);
			fail("took a wrong CRC");
		} catch (IOException expected) {
		}
	}

	@Test
	public void zipStreamedOverHttp() throws Exception {
		File archives = dir.newFolder("archives");
		ResourcesFlowTest.archive(archives, "maps-3", "quaratec/a.dat", "aaaa");
		StandInServer.start(archives);
		File target = dir.newFolder("target");
		final long[] size = { 0 };
		ZipOverHttpStreamer streamer = new ZipOverHttpStreamer("http://distrib.example:15123/files/maps-3.zip", target,
				new ZipOverHttpStreamer.ProcessingNotifier() {
					// Records the length reported when the archive is opened, which must equal the
					// size of the served file.
					public boolean onZipOppened(long length) { size[0] = length; return true; }
					public boolean onNextFile(String filename) { return true; }
					public boolean onDataReceived(long position) { return true; }
				});
		assertTrue(streamer.stream());
		assertEquals(new File(archives, "maps-3.zip").length(), size[0]);
		assertEquals("aaaa", read(new File(target, "quaratec/a.dat")));
		try {
			// A missing archive must raise an IOException whose message carries HTTP status 404.
			new ZipOverHttpStreamer("http://distrib.example:15123/files/none.zip", target, null).stream();
			fail("streamed a missing file");
		} catch (IOException expected) {
			assertEquals("HTTP status: 404", expected.getMessage());
		}
		StandInServer.start(null);
	}
}
