/*
 * Extracts each entry of a zip stream into a destination directory, calling the notifier with
 * every entry name and periodically with a byte count; either callback can stop extraction by
 * returning false. writeTo walks entries in stream order, creates directories, copies file data
 * through a CRC32 checksum and compares it with the entry's stored CRC. entryFile resolves every
 * entry name and rejects paths that land outside the root. The byte count comes from the
 * CountingInputStream only when the first constructor was used; otherwise 0 is reported.
 */
package com.quaratec.nav.utils;

import com.quaratec.license.utils.CountingInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipContentsWriter {
	public interface ProcessingNotifier {
		boolean onNextFile(String filename);
		boolean onDataReceived(long position);
	}

	CountingInputStream m_cnt;
	ZipInputStream m_zip;
	ProcessingNotifier m_notify;
	
	public ZipContentsWriter(CountingInputStream cstream, ProcessingNotifier ntf) {
		m_cnt = cstream;
		m_zip = new ZipInputStream(m_cnt);
		m_notify = ntf;
	}
	
	public ZipContentsWriter(ZipInputStream zip, ProcessingNotifier ntf) {
		m_cnt = null;
		m_zip = zip;
		m_notify = ntf;
	}
	public boolean writeTo(File dest) throws IOException  {
		byte[] ioBuffer = new byte[16384];
	    // Entries are consumed strictly in order; after getNextEntry the stream's read returns
	    // only that entry's data until it reaches -1.
	    ZipEntry entry = m_zip.getNextEntry();
	    boolean done = false;
	    while (entry != null && !done) {
	    	if(!m_notify.onNextFile(entry.getName())) {
	    		done = true;
	    		break;
	    	}
    		if(!entry.isDirectory()) {
	    		File f = entryFile(dest, entry.getName());
	    		f.getParentFile().mkdirs();
        		FileOutputStream fileStream = new FileOutputStream(f);
        		CheckedOutputStream check = new CheckedOutputStream(fileStream, new CRC32());
        		try {
        			int len = m_zip.read(ioBuffer);
        			int notifyCounter = 0;
        			while (len >= 0 ) {
        				// A zero-length read is not end of data, so the loop waits 100 ms and
        				// reads again; an interrupt during the wait aborts with an IOException.
        				if(len == 0) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								LogWrap.e("ZIP", "", e);
								throw new IOException("interrupted");
							}
		        			len = m_zip.read(ioBuffer);
		        			continue;
		        		}
        				check.write(ioBuffer, 0, len);
        				len = m_zip.read(ioBuffer);
        				// The counter is checked before incrementing, so progress is first
        				// reported after the 101st chunk (counter 0 to 100) and then every 101
        				// chunks. With 16384-byte chunks that is about 1.6 MB between reports.
        				if(notifyCounter++ == 100) {
        					if(!m_notify.onDataReceived((m_cnt != null ? m_cnt.getBytesRead() : 0))) {
        						done = true;
        						// This only leaves the copy loop; the finally block still closes
        						// the partial file, and done then ends the outer entry loop.
        						break;
        					}
        					notifyCounter = 0;
        				}
        			}
        		} finally {
        			check.close();
        			fileStream.close();
        		}
        		// A cancelled entry is only partly written, so its checksum is not compared.
        		if(!done) {
	        		if (check.getChecksum().getValue() != entry.getCrc()) {
	        			throw new IOException("CRC failed on " + entry.getName());
	        		}
        		}
    		}
    		else {
    			entryFile(dest, entry.getName()).mkdirs();
    		}
		    entry = m_zip.getNextEntry();
	    }

	    // Returns false when a notifier callback cancelled, and true when all entries were
	    // written.
	    return !done; // not interrupted
	}

	// Rejects entries whose path would resolve outside of the destination directory
	public static File entryFile(File root, String name) throws IOException {
		File f = new File(root, name);
		String rootPath = root.getCanonicalPath();
		String path = f.getCanonicalPath();
		// A trailing separator is added so a sibling such as root "/data/out" does not accept
		// "/data/out2/x" through a plain prefix match; "a/../../x" canonicalizes above the root
		// and is rejected.
		String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		if (!path.equals(rootPath) && !path.startsWith(prefix)) {
			throw new IOException("Entry outside of target dir: " + name);
		}
		return f;
	}
}
