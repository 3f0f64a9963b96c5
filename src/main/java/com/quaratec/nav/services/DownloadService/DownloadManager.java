/*
 * A download service that gathers jobs from start intents, from bound callers and from records
 * kept by JobsOutlet, and has each job analyzed on a shared pool of three threads. Job state
 * changes come back through jobStatusUpdated. It adds up sizes, starts every download once all
 * jobs report ANALYZED, reports progress through the DataProxy binder, schedules a retry on server
 * errors and cancels everything when space runs out. When the last job is done, the archives are
 * checked, extracted to external storage and recorded in a ".version" config, then the service
 * stops itself. The job set and its counters are guarded by jobsLock.
 */
package com.quaratec.nav.services.DownloadService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import com.quaratec.license.R;
import com.quaratec.nav.distrib.AsyncZipExtractor;
import com.quaratec.nav.distrib.AsyncZipExtractorDelegate;
import com.quaratec.nav.distrib.AsyncZipFilesChecker;
import com.quaratec.nav.distrib.AsyncZipFilesCheckerDelegate;
import com.quaratec.nav.distrib.CleanupAfterUpdate;
import com.quaratec.nav.distrib.CleanupAfterUpdateDelegate;
import com.quaratec.nav.distrib.DistribConfigFile;
import com.quaratec.nav.utils.BatchFileProcessor;
import com.quaratec.nav.utils.ConnectionManager;
import com.quaratec.nav.utils.LogWrap;
import com.quaratec.nav.utils.StringUtils;
import com.quaratec.nav.utils.SystemConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class DownloadManager extends Service implements JobListener, ConnectionListener{
	
	private static final String TAG = "DownloadManager";
	public static final String PREFS_NAME = "service_settings";
	/**
	 * Intent actions handled by onStartCommand; DELAYED_RESTART is also the action that
	 * delayedRestart schedules through AlarmManager, so the alarm comes back into this service.
	 */
	private static final String ADD_ACTION = "com.quaratec.nav.ADD_DOWNLOAD_JOB";
	private static final String DELAYED_RESTART = "com.quaratec.nav.DELAYED_RESTART";
	private static final String SYSTEM_RESTART = "com.quaratec.nav.SYSTEM_RESTART";
	
	/**
	 * At most three analyses or downloads run at once. The pool is created lazily and built again
	 * after pauseJobs discards it.
	 */
	private static final int POOL_SIZE = 3;
	private static final String DEFAULT_PATH = "downloads";
	
	/**
	 * The set tolerates concurrent iteration, but compound updates still take jobsLock so the set
	 * and the counters change together.
	 */
	private final Set<Job> jobs = Collections.newSetFromMap(new ConcurrentHashMap<Job, Boolean>());
	private final ReentrantLock jobsLock = new ReentrantLock();
	
	private JobsOutlet db;
	/**
	 * totalDownloadSize sums the content sizes of analyzed jobs, and readyJobsCount counts
	 * ANALYZED reports. Downloads start when readyJobsCount reaches totalJobsCount.
	 */
	private long totalDownloadSize;
	private long currentDownloadSize;
	private int totalJobsCount;
	private int readyJobsCount;

	private ExecutorService executor = null;
	private DataProxy bridge;

	@Override
	public void onCreate() {
		super.onCreate();
		bridge = new DataProxy(this);
		db = new JobsOutlet(this);
		totalDownloadSize = 0;
		currentDownloadSize = 0;
		totalJobsCount = 0;
		readyJobsCount = 0;
		
		// Registers for network callbacks; onNetworkUp then re-executes jobs delayed for
		// NO_CONNECTION.
		ConnectionManager.getInstance().startNetworkMonitoring(this);
		ConnectionManager.getInstance().notifyMeOnConnectionChanges(this);
		setServiceRunning(true);
	}
	
	/**
	 * Static, so other components can check the state without binding; it is set on create, start
	 * and bind, and cleared on cancel, finish and destroy.
	 */
	private static boolean running = false;

	public static boolean isServiceRunning(){
		return running;
	}
	
	private static void setServiceRunning(boolean status){
		running = status;
	}
	
	/**
	 * Linear search that matches on URL only, ignoring the local path. addJob uses it to skip URLs
	 * that are already queued.
	 */
	public Job getJob(String path){
		try{
			jobsLock.lock();
			for(Job curr : jobs){
				if(curr.getUrl().equals(path)){
					return curr;
				}
			}
			return null;
		}	finally{
			jobsLock.unlock();
		}
	}
	
	public int getJobsCount(){
		int ret = 0;
		if(jobs != null){
			jobsLock.lock();
			ret = jobs.size();
			jobsLock.unlock();
		}
		return ret;
	}

	/**
	 * Runs on a fresh thread so the caller is not blocked by storage lookups. One failing URL ends
	 * the loop, and the URLs after it are not added.
	 */
	public void addJobs(final String[] urls){
		new Thread(new Runnable() {

			@Override
			public void run() {
				try{
					for(String url : urls){
						addJob(url);
					}
				}	catch(Throwable e){
					LogWrap.w(TAG, "Error adding new job", e);
				}
			}
			
		}).start();
	}
	
	public void addJobs(final List<Job> jobList){
		new Thread(new Runnable() {

			@Override
			public void run() {
				try{
					jobsLock.lock();
					jobs.addAll(jobList);
					// Example: with 2 jobs already analyzed and 3 new ones, the total becomes 5,
					// so startDownload waits for five ANALYZED reports in all.
					totalJobsCount = readyJobsCount + jobList.size();
					for(Job newJob : jobList){
						db.encodeJob(newJob);
						newJob.analyze(getExecutor(), DownloadManager.this);
					}
				}	catch(Throwable e){
					LogWrap.w(TAG, "Error adding jobs " + jobs.toString(), e);
				}	finally{
					jobsLock.unlock();
				}
			}
			
		}).start();
	}
	
	/**
	 * Synchronized so that threads racing here share a single pool rather than each creating one.
	 */
	private synchronized ExecutorService getExecutor(){
		if(executor == null){
			executor = Executors.newFixedThreadPool(POOL_SIZE);
		}
		return executor;
	}
	
	public void pauseJobs(){
		try{
			jobsLock.lock();
			try{
				for(Job j : jobs){
					j.cancel();
				}
				// shutdownNow interrupts running workers, and the pool waits up to two seconds for
				// them. The field is then nulled because a shut-down pool rejects new work, so the
				// next getExecutor builds a fresh one.
				getExecutor().shutdownNow();
				getExecutor().awaitTermination(2, TimeUnit.SECONDS); 
				executor = null;
			}	catch(Exception e){
				LogWrap.w("DW","",e);
			}
		}	finally{
			jobsLock.unlock();
		}
	}
	
	public void resumeJobs(){
		startDownload();
	}
	
	/**
	 * Pauses first so that no worker writes into the download folder while the records, the folder
	 * and the counters are being wiped. After that the service stops itself.
	 */
	public void cancelJobs(){
		pauseJobs();
		try{
			jobsLock.lock();
			jobs.clear();
			db.cleanUp();
			BatchFileProcessor.delete(new File(getDefaultPath()), null);
			totalDownloadSize = 0;
			currentDownloadSize = 0;
			totalJobsCount = 0;
			readyJobsCount = 0;
			stopSelf();
			setServiceRunning(false);
		}	catch(Exception e){
			LogWrap.w(TAG, "Error cancelling all jobs " + e.toString(), e);
		}	finally{
			jobsLock.unlock();
		}
	}

	/**
	 * Returns "<external media path>" + separator + "downloads". It throws when no storage card is
	 * available, and callers rely on that to abort.
	 */
	public static String getDefaultPath() throws IOException, SystemConfig.StorageCardNotFound{
		return StringUtils.join(new ArrayList<String>(){{
					   this.add(SystemConfig.getExternalMedia().getAbsolutePath());
				       this.add(DEFAULT_PATH);
				     }
				   }, File.separator);	
	}
	
	private void addJob(String path) throws IOException, SystemConfig.StorageCardNotFound{
		addJob(path, getDefaultPath());
	}
	
	/**
	 * The duplicate check runs before the lock is taken. The analysis is submitted after the lock
	 * is released, so the listener callbacks it triggers never wait on this method.
	 */
	private void addJob(String path, String localPath){
		if(getJob(path) != null){
			return;
		}
		Job newJob = Job.create(path, localPath);
		try{
			jobsLock.lock();
			db.encodeJob(newJob);
			jobs.add(newJob);
			totalJobsCount++;
		}	catch(Exception e){
			LogWrap.w(TAG, e.toString());
		}	finally{
			jobsLock.unlock();
		}
		newJob.analyze(getExecutor(), this);
		LogWrap.d(TAG, "new job " + path + " " + localPath);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		running = true;
		if(intent != null){
			if(ADD_ACTION.equals(intent.getAction())) startWithNewJobs(intent);
			if(DELAYED_RESTART.equals(intent.getAction())) checkDelayedJobs();
			if(SYSTEM_RESTART.equals(intent.getAction())) checkOldJobs();
		}
		return START_STICKY;
	}

	private void startWithNewJobs(Intent intent){
		// Several URLs arrive in one "url" extra, separated by ';'; for example "a;b" yields two
		// jobs. The optional "path" extra overrides the default download folder.
		final String[] urls = intent.getStringExtra("url").split(";");
		if(jobs == null || urls == null) return;
		String path = intent.getStringExtra("path");
		for(String job : urls){
			try{
				if(path != null){
					addJob(job, path);
				}	else{
					addJob(job);
				}
			}	catch(Exception e){
				LogWrap.w(TAG, "Error adding new job " + job + e.toString());
			}
		}
	}
	
	/**
	 * Reloads the persisted jobs after a system restart, merges them into the set, recounts
	 * totalJobsCount over the whole set and starts analysis of each one.
	 */
	private void checkOldJobs(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				try{
					jobsLock.lock();
					totalJobsCount = 0;
					jobs.addAll(db.decodeJobs());
					for(Job newJob : jobs){
						totalJobsCount++;
						newJob.analyze(getExecutor(), DownloadManager.this);
					}
				}	catch(Throwable e){
					LogWrap.w(TAG, "Error decoding jobs frop database " + e.toString());
				}	finally{
					jobsLock.unlock();
				}
			}
			
		}).start();
	}
	
	private void checkDelayedJobs(){
		restartJobsDelayedBy(Job.SERVER_ERROR);
	}

	@Override
	public synchronized void jobStatusUpdated(Job job) {
		float percents = 0;
		switch(job.getStatus()){
		case Job.ANALYZED:
			totalDownloadSize = totalDownloadSize + job.getContentSize();
			readyJobsCount++;
			// Example: with three jobs, the third ANALYZED report makes readyJobsCount equal 3 and
			// starts all the downloads.
			if(readyJobsCount == totalJobsCount){
				startDownload();
			}
			break;
		case Job.PENDING :
			break;
		case Job.RUNNING:
			// Adds the job's currently reported byte count to the running total and forwards the
			// total as a percentage.
			currentDownloadSize = currentDownloadSize + job.getDownloadedBytes();
			percents = percents(currentDownloadSize, totalDownloadSize);
			bridge.jobStatusUpdated(currentDownloadSize, totalDownloadSize, percents);
			break;
		case Job.CANCELED:
			removeJob(job);
			percents = percents(currentDownloadSize, totalDownloadSize);
			bridge.jobStatusUpdated(currentDownloadSize, totalDownloadSize, percents);
			break;
		case Job.DELAYED:
			// SERVER_ERROR schedules a retry 30 seconds later; NO_SPACE abandons every job and
			// tells the UI.
			if(Job.SERVER_ERROR == job.getReason()){
				delayedRestart();
			}	else if(Job.NO_SPACE == job.getReason()){
				cancelJobs();
				notifyNoSpace();
			}
			break;
		case Job.RESTART:
			job.execute(getExecutor(), this);
			break;
		case Job.DONE:
			// When the set becomes empty after a job finishes, the post-processing of the
			// downloaded archives begins.
			jobs.remove(job);
			if(jobs.size() == 0){
				proceedDownloadedFiles();
			}
			break;
		}
	}
	
	private void removeJob(Job job){
		try{
			jobsLock.lock();
			jobs.remove(job);
			// The total is lowered so that the ANALYZED threshold still matches the jobs that
			// remain.
			totalJobsCount--;
		}	finally{
			jobsLock.unlock();
		}
	}

	private void notifyNoSpace(){
		bridge.reportNoSpace();
	}

	/**
	 * Sets a one-shot ELAPSED_REALTIME alarm 30000 ms ahead that delivers DELAYED_RESTART to this
	 * service, and that restarts only the jobs delayed by SERVER_ERROR.
	 */
	private void delayedRestart(){
		Intent intent = new Intent();
		intent.setAction(DELAYED_RESTART);
		PendingIntent newPending = 
				PendingIntent.getService(this, 
										   0,
										   intent,
										   PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+30000, newPending);
	}
	
	/**
	 * Each execute call marks its job PENDING and submits a worker to the pool.
	 */
	private void startDownload(){
		jobsLock.lock();
		for(Job job : this.jobs){
			job.execute(getExecutor(), this);
		}
		jobsLock.unlock();
	}

	/**
	 * Reports 100% first, then checks the archives in the download folder. A good check leads to
	 * extraction with the counted entries; a failed check reports an error.
	 */
	private void proceedDownloadedFiles(){
		bridge.jobStatusUpdated(totalDownloadSize, totalDownloadSize, 100);
		try{
			new AsyncZipFilesChecker(new AsyncZipFilesCheckerDelegate(){

				@Override
				public void filesCheckProgress(int progress) {
					bridge.zipAnalyzingStatusUpdate(progress);
				}

				@Override
				public void filesCheckFinished(boolean result, int entries) {
					if(result){
						extractDownloadedFiles(entries);
					}	else{
						reportErrorCheckingFiles();
					}
				}}).execute(getDefaultPath());
		}	catch(Exception e){
			LogWrap.w(TAG, "Nothing to procced no external drive");
		}
	}

	protected void reportErrorCheckingFiles() {
		bridge.reportErrorCheckingFiles();
	}

	/**
	 * Maps each persisted job's archive file name to a component entry. Extraction progress then
	 * appends every extracted file to the entry of its archive, and success hands all the entries
	 * to updateConfig.
	 */
	private void extractDownloadedFiles(int entries){
		final Map<String, DistribConfigFile.ComponentEntry> newcomps = new HashMap<String, DistribConfigFile.ComponentEntry>();
		jobsLock.lock();
		try{
			List<Job> store = db.decodeJobs();
			for(Job j : store){
				DistribConfigFile.ComponentEntry entry = new DistribConfigFile.ComponentEntry(j.getName(), j.getVersion());
				newcomps.put(j.getFileName(), entry);
			}
			File root = Environment.getExternalStorageDirectory();
			if(root != null){
				new AsyncZipExtractor(new AsyncZipExtractorDelegate(){

					@Override
					public void filesExtractProgress(int progress,
							String archiveName, String filename) {
						DistribConfigFile.ComponentEntry entry = newcomps.get(archiveName);
						if(entry != null){
							entry.files.add(filename);
						}
						bridge.zipExtractStatusUpdate(progress);
					}

					@Override
					public void filesExtractFinished(boolean result) {
						if(result){
							updateConfig(newcomps.values());
						}	else{
							reportErrorCheckingFiles();
						}
					}}).execute(getDefaultPath(), root.getAbsolutePath(), String.valueOf(entries));
			}
		}	catch(Exception e){
			LogWrap.w(TAG, "Nothing to extract no external drive");
		}	finally{
			jobsLock.unlock();
		}
	}
	
	/**
	 * Replaces each downloaded component in the config and writes it out. A version that does not
	 * parse as a long throws, which is caught, so the method returns false.
	 */
	private boolean writeConfigFile(DistribConfigFile config, Collection<DistribConfigFile.ComponentEntry> downloadedEntries){
		FileOutputStream stream = null;
		try{
			for(DistribConfigFile.ComponentEntry en : downloadedEntries){
				config.deleteComponent(en.name);
				// negative versions are stored as "0"
				if(Long.parseLong(en.version) < 0){
					config.insertComponent(en.name, "0", en.files);
				}	else{
					config.insertComponent(en.name, en.version, en.files);
				}
			}
			File root = SystemConfig.getExternalMedia("quaratec");
			stream = new FileOutputStream(new File(root, ".version"));
			config.writeConfig(stream);
		}	catch(Exception e){
			LogWrap.w("DW", "", e);
			return false;
		}	finally{
			try{
				stream.close();
			}	catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Loads the existing ".version" file if there is one. CleanupAfterUpdate then calls
	 * cleanupConfig to write the merged config and onFinish to end the service.
	 */
	private void updateConfig(final Collection<DistribConfigFile.ComponentEntry> downloadedEntries){
		final DistribConfigFile config = new DistribConfigFile(SystemConfig.getAppVer());
		try {
			File root = SystemConfig.getExternalMedia("quaratec");
			File cfg = new File(root, ".version");
			if(cfg.exists()){
				config.readConfig(new FileInputStream(cfg));
			}
				new CleanupAfterUpdate(new CleanupAfterUpdateDelegate(){

					@Override
					public boolean updateWithNew() {
						return true;
					}

					@Override
					public boolean cleanupConfig() {
						return writeConfigFile(config, downloadedEntries);
					}

					@Override
					public void onFinish(boolean res) {
						finishUpdate(res);
					}}).execute("");
			
		} catch (Exception e) {
			LogWrap.e(TAG, "Config file", e);
			finishUpdate(false);
		}
	}

	/**
	 * Clears the jobs and their stored records before reporting the result, then stops the
	 * service.
	 */
	private void finishUpdate(boolean res) {
		removeAllJobs();
		if(res){
			bridge.reportAllDone();
		}	else{
			bridge.reportErrorCleanup();
		}
		stopSelf();
		setServiceRunning(false);
	}

	private void removeAllJobs() {
		try{
			jobsLock.lock();
			totalJobsCount = 0;
			readyJobsCount = 0;
			db.cleanUp();
			jobs.clear();
		}	catch(Exception e){
			LogWrap.w(TAG, "clean up jobs", e);
		}	finally{
			jobsLock.unlock();
		}
	}
	
	@Override
	public void onDestroy() {
		ConnectionManager.getInstance().stopNetworkMonitoring(this);
		ConnectionManager.getInstance().destroy();
		if(executor != null){
			executor.shutdown();
		}
		setServiceRunning(false);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Callers interact with the service through the DataProxy binder.
		running = true;
		return bridge;
	}

	@Override
	public void onNetworkUp(int type) {
		restartJobsDelayedBy(Job.NO_CONNECTION);
	}

	/**
	 * Re-executes only the jobs that are both DELAYED and delayed for the given reason; the other
	 * jobs keep their state.
	 */
	private void restartJobsDelayedBy(int reason) {
		try{
			jobsLock.lock();
			for(Job job : jobs){
				if(job.getStatus() == Job.DELAYED && job.getReason() == reason){
					job.execute(getExecutor(), this);
				}
			}
		}	finally{
			jobsLock.unlock();
		}
	}

	@Override
	public void onNetworkDown(int type) {
	}

	public String getJobName(){
		return this.getString(R.string.downloading);
	}
	
	/**
	 * Example: 250 of 1000 bytes gives 25.0. A total of 0 returns 0 and avoids a division by zero.
	 */
	private static float percents(long downloaded, long total){
		return total == 0 ? 0 : ((float)downloaded/(float)total)*100;
	}

	public String getAnalyzeText() {
		return getString(R.string.checking_zip);
	}
	
	public String getExtractText() {
		return getString(R.string.extracting_zip);
	}
	
}
