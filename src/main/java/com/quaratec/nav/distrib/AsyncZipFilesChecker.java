/*
 * Checks on a worker thread that every file in a directory opens as a zip and that each entry has
 * a known CRC, counting entries across all archives. Progress is published per archive, and the
 * delegate finally gets the result and the entry count.
 */
package com.quaratec.nav.distrib;

import android.os.AsyncTask;

import com.quaratec.nav.utils.LogWrap;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class AsyncZipFilesChecker extends AsyncTask<String, Integer, Boolean> {

    /**
     * Passed to the delegate even on failure, when it holds only the entries counted so far.
     */
    private int entriesCount = 0;
    private AsyncZipFilesCheckerDelegate delegate;

    public AsyncZipFilesChecker(AsyncZipFilesCheckerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        File file = null;
        try {
            String rootPath = params[0];
            File dir = new File(rootPath);
            File[] listOfFiles = dir.listFiles();
            int totalfiles = listOfFiles.length;
            for (int i=0; i<totalfiles; i++) {
                file = listOfFiles[i];
                ZipFile zip = new ZipFile(file);
                try {
                    ZipEntry entry;
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        entriesCount++;
                        entry = entries.nextElement();
                        long crc = entry.getCrc();
                        // -1 is ZipEntry's value for an unknown CRC; one such entry fails the
                        // whole check.
                        if (crc == -1) {
                            throw new IOException(String.format("Incorrect zip crc %d", crc));
                        }
                    }
                } finally {
                    zip.close();
                }
                // Counted per archive: with 3 files this gives 33, 66 and 100.
                publishProgress( (int) (((float)i+1)/totalfiles * 100f) );
            }
            return true;
        } catch (IOException ex) {
            LogWrap.e("ZIP", "", ex);
            if (file != null) {
                file.delete();
            }
        } catch (Exception ex) {
            LogWrap.e("ZIP", "", ex);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        delegate.filesCheckFinished(result, entriesCount);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        delegate.filesCheckProgress(progress[0]);
    }
}
