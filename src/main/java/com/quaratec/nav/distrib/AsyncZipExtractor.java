/*
 * Unpacks every archive in one directory into another on a worker thread and deletes each archive
 * once it is fully extracted. Parameters are the archive directory, the target directory and the
 * expected total entry count as a string. Progress is published per entry as percent, archive path
 * and entry name, and the delegate finally gets true, or false after any exception.
 */
package com.quaratec.nav.distrib;

import android.os.AsyncTask;

import com.quaratec.nav.utils.LogWrap;
import com.quaratec.nav.utils.Streamer;
import com.quaratec.nav.utils.ZipContentsWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class AsyncZipExtractor extends AsyncTask<String, String, Boolean> {

    private AsyncZipExtractorDelegate delegate;

    public AsyncZipExtractor(AsyncZipExtractorDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        delegate.filesExtractFinished(result);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Progress travels as strings, so the percent is parsed back here.
        final int percents = Integer.valueOf(values[0]);
        delegate.filesExtractProgress(percents, values[1], values[2]);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            String rootPath = params[0];
            String extractDir = params[1];
            int totalEntries = Integer.valueOf(params[2]);
            int entriesProceed = 0;

            File inDir = new File(rootPath);
            File outDir = new File(extractDir);
            // A missing directory gives null here, and the resulting exception ends the task with
            // false.
            File[] listOfFiles = inDir.listFiles();

            for (File file : listOfFiles) {
                ZipFile zip = new ZipFile(file);
                try {
                    ZipEntry entry;
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        // Counted across all archives, so the percent covers the whole batch:
                        // entry 30 of 120 gives 25.
                        entriesProceed++;
                        entry = entries.nextElement();
                        if (entry.isDirectory()) {
                            ZipContentsWriter.entryFile(outDir, entry.getName()).mkdirs();
                        }
                        else {
                            File outFile = ZipContentsWriter.entryFile(outDir, entry.getName());
                            // Parent directories are made first because an archive may list a file
                            // without its directory entry.
                            outFile.getParentFile().mkdirs();
                            FileOutputStream fileStream = new FileOutputStream(outFile, false);
                            InputStream in  = zip.getInputStream(entry);
                            try {
                                Streamer.copy(in, fileStream);
                            } finally {
                                in.close();
                                fileStream.close();
                            }
                        }
                        int percents = (int) ((float)entriesProceed/totalEntries * 100f);
                        publishProgress(String.valueOf(percents), file.getAbsolutePath(), entry.getName());
                    }
                } finally {
                    zip.close();
                }
                // Reached only after the archive closed without error; a failure leaves this
                // archive and the later ones in place.
                file.delete();
            }
            return true;
        } catch (Exception ex) {
            LogWrap.e("ZIP", "", ex);
            return false;
        }
    }
}
