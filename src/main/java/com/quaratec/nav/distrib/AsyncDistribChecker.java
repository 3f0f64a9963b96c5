/*
 * Works out, on a worker thread, which distribution components must be downloaded, updated or
 * removed. doInBackground takes the working directory, asks NetVersionQuery for the remote
 * component list using the file version from the shared static DistribConfigFile, and compares it
 * with the local entries. The result goes to the delegate: a job list through onSuccess, or an
 * error code through onFail when the list is null; names to drop are handed to removeComponents
 * earlier, from the worker thread. The static methods reread the local .version file and delete
 * components it marks faulty.
 */
package com.quaratec.nav.distrib;

import android.os.AsyncTask;

import com.quaratec.nav.services.DownloadService.DownloadManager;
import com.quaratec.nav.services.DownloadService.Job;
import com.quaratec.nav.utils.BatchFileProcessor;
import com.quaratec.nav.utils.SystemConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AsyncDistribChecker extends AsyncTask<File, Void, List<Job>> {

    private static final String RESOURCES_URL = "http://distrib.example:15123/android";

    /**
     * One config shared by all instances and the static methods; forceConfigReread refreshes it in
     * place.
     */
    private static final DistribConfigFile config = new DistribConfigFile(SystemConfig.getAppVer());

    private NetVersionQuery remote;
    private File workingDir;

    /**
     * Set in prepareDownloadList just before it returns null, then read in onPostExecute.
     */
    private int errorCode = 0;
    private AsyncDistribCheckerDelegate delegate;

    public AsyncDistribChecker(AsyncDistribCheckerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onPostExecute(List<Job> result) {
        if (result == null)
            delegate.onFail(errorCode);
        else
            delegate.onSuccess(result);
    }

    @Override
    protected List<Job> doInBackground(File... params) {
        workingDir = params[0];
        return prepareDownloadList();
    }

    private List<Job> prepareDownloadList() {
        List<Job> list;
        try {
            remote = new NetVersionQuery(RESOURCES_URL, config.getFileVersion());
            remote.requestRemoteComponents();
            // Without remote data no jobs are built; compareVersionSets is still called with
            // throwaway sets only so it throws IOException when the local components can't be
            // kept.
            if (!remote.isMissing()) {
                list = update(workingDir);
            } else {
                compareVersionSets(new HashSet<String>(), new HashSet<String>(), new HashSet<String>());
                list = new ArrayList<Job>();
            }
        } catch (IOException ex) {
            errorCode = AsyncDistribCheckerDelegate.CONNECTION_ERROR;
            list = null;
        } catch (SystemConfig.StorageCardNotFound ex) {
            errorCode = AsyncDistribCheckerDelegate.NO_STORAGE_CARD;
            list = null;
        }
        return list;
    }

    public static DistribConfigFile getConfig() {
        return config;
    }

    private static void readLocalComponents(String basepath) throws IOException {
        // An absent .version file leaves the config as it was.
        File cfg = new File(basepath + File.separatorChar + ".version");
        if (cfg.exists()) {
            config.readConfig(new FileInputStream(cfg));
        }
    }

    public static void forceConfigReread() throws IOException, SystemConfig.StorageCardNotFound {
        File workingDir = SystemConfig.getExternalMedia("quaratec");
        readLocalComponents(workingDir.getAbsolutePath());
        // Faulty components are deleted relative to the parent of the quaratec directory, using
        // the paths returned by deleteComponent.
        if (config.isDirty()) {
            for (String component : config.getFaultyComponents()) {
                BatchFileProcessor.deleteFiles(workingDir.getParentFile(), config.deleteComponent(component), null);
            }
        }
    }

    public static boolean needVersionCheck() {
        // Read errors are ignored, so the check uses whatever the config held before.
        try { AsyncDistribChecker.forceConfigReread(); } catch (Exception ex) {  }
        // True only when the config is neither ignoring updates nor already at the same version.
        return !config.isIgnoring() && !config.isSameVersion();
    }

    /**
     * A negative local version marks a component that is left alone. Example: local a=3, b=-1, c=2
     * and remote a=4, b=5, d=1 give toRemove {c}, toInstall {d} and toUpdate {a}; b is skipped
     * because its local version is negative. With no remote data, the call passes only when a
     * local config is present and none of its versions is zero or more.
     */
    private void compareVersionSets(Set<String> toRemove, Set<String> toInstall, Set<String> toUpdate) throws IOException {
        if (config.isDirty()) {
            throw new RuntimeException("Config is dirty");
        }
        if (remote.isMissing()) {
            if (config.isMissing()) {
                throw new IOException("Resources for this version are unavailable");
            }
            for (String val : config.getComponents()) {
                if (Long.parseLong(config.query(val).version) >= 0) {
                    throw new IOException("Resources for this version are unavailable");
                }
            }
        } else {
            for (String loc : config.getComponents()) {
                if (remote.query(loc) == null) {
                    toRemove.add(loc);
                }
            }
            for (String rem : remote.getComponents()) {
                NetVersionQuery.ComponentEntry remoteEntry = remote.query(rem);
                DistribConfigFile.ComponentEntry entry = config.query(rem);
                if (entry == null) {
                    toInstall.add(rem);
                } else if (Long.parseLong(entry.version) >= 0) {
                    if (Long.parseLong(remoteEntry.version) < 0) {
                        toUpdate.add(rem);
                    } else if (!remoteEntry.version.equals(entry.version)) {
                        toUpdate.add(rem);
                    }
                }
            }
        }
    }

    private List<Job> update(File dir) throws IOException, SystemConfig.StorageCardNotFound {

        Set<String> toRemove = new HashSet<String>();
        Set<String> toInstall = new HashSet<String>();
        Set<String> toUpdate = new HashSet<String>();
        List<String> removeOld = new ArrayList<String>(toUpdate.size() + toRemove.size());

        compareVersionSets(toRemove, toInstall, toUpdate);

        int jobsSize = toInstall.size() + toUpdate.size();

        // Installs come first, then updates; the order within each group follows HashSet iteration
        // and is unspecified.
        List<Job> jobs = new ArrayList<Job>(jobsSize);
        for (String in : toInstall) {
            NetVersionQuery.ComponentEntry entry = remote.query(in);
            // Each job takes the remote URL, version and size and targets DownloadManager's
            // default path.
            Job job = Job.create(entry.url, DownloadManager.getDefaultPath(), in, entry.version, entry.size, 0L);
            jobs.add(job);
        }
        for (String in : toUpdate) {
            removeOld.add(in);
            NetVersionQuery.ComponentEntry entry = remote.query(in);
            Job job = Job.create(entry.url, DownloadManager.getDefaultPath(), in, entry.version, entry.size, 0L);
            jobs.add(job);
        }
        for (String in : toRemove) {
            removeOld.add(in);
        }

        // Runs on the worker thread, unlike onSuccess and onFail; updated components are listed
        // along with removed ones.
        delegate.removeComponents(removeOld);

        return jobs;
    }



}
