/*
 * Binder that lets a download status screen drive a DownloadManager and read its progress. It
 * holds both through weak references, so it keeps neither of them alive. Pause, resume and cancel
 * act only while both are still reachable. Manager-side callbacks write one shared DownloadStatus
 * under the object lock. getStatus hands out a copy taken under the same lock, so a reader gets a
 * snapshot that later updates do not change.
 */
package com.quaratec.nav.services.DownloadService;

import android.os.Binder;

import com.quaratec.nav.DownloadStatusActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public final class DataProxy extends Binder {
	public static final class DownloadStatus {
		public static enum Stage {
			WAITING,
			DOWNLOADING,
			CHECKING,
			EXTRACTING,
			FINISHED,
			ERROR_NOSPACE,
			ERROR_CHECKING_FILES,
			ERROR_WHILE_CLEANUP
		}

		public volatile long cachedTotalBytes = 0;
		public volatile long cachedDownloadedBytes = 0;
		public volatile float cachedPercents = 0;
		public String cachedStatus = "";
		public Stage stage = Stage.WAITING;
		public boolean paused = false;
		
		public DownloadStatus() {
		}
		
		/**
		 * Copy constructor used by getStatus. The status string reference is copied, which is
		 * harmless because String is immutable.
		 */
		public DownloadStatus(DownloadStatus status) {
			this.cachedTotalBytes = status.cachedTotalBytes;
			this.cachedDownloadedBytes = status.cachedDownloadedBytes;
			this.cachedPercents = status.cachedPercents;
			this.cachedStatus = status.cachedStatus;
			this.stage = status.stage;
			this.paused = status.paused;
		}
	}
	
	private WeakReference<DownloadManager> manager;
	private WeakReference<DownloadStatusActivity> activity;
	private DownloadStatus status = new DownloadStatus();
	
	public DataProxy(DownloadManager manager) {
		this.manager = new WeakReference<DownloadManager>(manager);
	}
	
	public void attachActivity(DownloadStatusActivity activity) {
		this.activity = new WeakReference<DownloadStatusActivity>(activity);
	}
	
	public void dettachActivity() {
		this.activity = null;
	}
	
	/**
	 * True only while an activity is attached and neither weak reference has been cleared.
	 */
	public boolean bound() {
		return manager != null && manager.get() != null && activity != null && activity.get() != null;
	}
	
	/**
	 * Every progress report also sets the stage back to DOWNLOADING, whatever stage it had before.
	 */
	public synchronized void jobStatusUpdated(long cur, long total, float cached_percents) {
		status.cachedDownloadedBytes = cur;
		status.cachedTotalBytes = total;
		status.cachedPercents = cached_percents;
		status.stage = DownloadStatus.Stage.DOWNLOADING;
	}
	
	/**
	 * The int percentage widens to float, and the byte counters keep their last download values.
	 */
	public synchronized void zipAnalyzingStatusUpdate(int analizedPercent) {
		status.cachedPercents = analizedPercent;
		status.stage = DownloadStatus.Stage.CHECKING;
	}
	
	public synchronized void zipExtractStatusUpdate(int extractedPercents) {
		status.cachedPercents = extractedPercents;
		status.stage = DownloadStatus.Stage.EXTRACTING;
	}
	
	public void addJobs(String[] jobs) {
		manager.get().addJobs(jobs);
	}
	
	public void addJobs(List<Job> jobs) {
		manager.get().addJobs(jobs);
	}
	
	public void pauseJobs() {
		if (bound()) {
			status.paused = true;
			manager.get().pauseJobs();
		}
	}
	
	public void resumeJobs() {
		if (bound()) {
			status.paused = false;
			manager.get().resumeJobs();
		}
	}
	
	public void cancelJobs() {
		if (bound()) {
			manager.get().cancelJobs();
		}
	}
	
	public synchronized void reportErrorCleanup() {
		status.stage = DownloadStatus.Stage.ERROR_WHILE_CLEANUP;
	}

	public synchronized void reportAllDone() {
		status.stage = DownloadStatus.Stage.FINISHED;
	}
	
	public synchronized void reportErrorCheckingFiles() {
		status.stage = DownloadStatus.Stage.ERROR_CHECKING_FILES;
	}

	public synchronized void reportNoSpace() {
		status.stage = DownloadStatus.Stage.ERROR_NOSPACE;
	}
	
	/**
	 * Returns a fresh copy, so callers may read or keep it without holding this lock.
	 */
	public synchronized DownloadStatus getStatus() {
		return new DownloadStatus(status);
	}
}
