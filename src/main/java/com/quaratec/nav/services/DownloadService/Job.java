/*
 * Describes one download: its URL, target folder, derived local file name, name, version and
 * record id, plus a Status block guarded by dataLock. analyze and execute each set PENDING and
 * submit a JobAnalyzer or JobWorker to the given executor, keeping the Future so that cancel or
 * stop can interrupt it. Every setStatus and setDownloadedBytes call reports back to a weakly held
 * listener on the calling thread. Equality uses only the URL and the local path.
 */
package com.quaratec.nav.services.DownloadService;

import com.quaratec.nav.utils.LogWrap;
import com.quaratec.nav.utils.url.UrlToFs;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

public final class Job {

	/**
	 * Lifecycle states that listeners switch on.
	 */
	public final static int NEW 		= 0;
	public final static int PENDING 	= 1;
	public final static int RUNNING 	= 2;
	public final static int DELAYED 	= 3;
	public final static int CANCELED 	= 4;
	public final static int RESTART 	= 5;
	public final static int DONE 		= 6;
	public final static int ANALYZED	= 7;
	
	/**
	 * Reason codes, read by listeners when the status is DELAYED.
	 */
	public final static int UNKNOWN		= 0;
	public final static int NO_CONNECTION = 1;
	public final static int NO_SPACE 	= 2;
	public final static int FILE_EXIST	= 3;
	public final static int INVALID_URL	= 4;
	public final static int SERVER_ERROR = 5;
	
	private static final String TAG = "DownloadService.Job";
	
	/**
	 * Mutable progress fields. Most accessors read and write them under dataLock, except modified.
	 */
	private class Status{
		
		private int status = NEW;
		private int reason = UNKNOWN;
		private long contentsize = 0;
		private long downloaded = 0;
		private long modified = 0;
		
	}

	/**
	 * Wraps the submitted Future; cancel(true) interrupts the running analyzer or worker.
	 */
	private class Task{
		
		private Future<?> task;
		
		Task(Future<?> tsk) {
			this.task = tsk;
		}
		
		public void cancel(){
			this.task.cancel(true);
		}
	}
	
	private String url;
	private String localPath;
	private long recordId;
	private String version;
	private String name;
	private String localFileName;
	
	/**
	 * A weak reference, so a queued job does not keep the listening service alive.
	 */
	private WeakReference<JobListener> listener;
	private Status status = new Status();
	private Task task;
	private ReentrantLock dataLock = new ReentrantLock();
	
	private Job() {
	}
	
	/**
	 * All the create overloads end in the seven-argument form; a missing name, file name or
	 * version becomes "", and a missing id becomes 0.
	 */
	public static Job create(String path, String localPath, long id){
		return Job.create(path, localPath, "", "", 0, id);
	}
	
	public static Job create(String path, String localPath, String name, String version, long contentSize){
		return Job.create(path, localPath, name, version, contentSize, 0);
	}
	
	public static Job create(String path, String localPath){
		return Job.create(path, localPath,"","",0,0);
	}
	
	public static Job create(String path, String localPath, String name, String version, long contentSize
						   , long id){
		return Job.create(path, localPath, name, "", version, contentSize, id); 
	}
	
	public static Job create(String path, String localPath, String name, String fileName, String version, long contentSize
			   				   , long id){
		Job newJob = new Job();
		newJob.setUrl(path).setLocalPaht(localPath).setStatus(Job.NEW);
		newJob.setName(name);
		newJob.setFileName(fileName);
		newJob.setVersion(version);
		newJob.setContentSize(contentSize);
		newJob.setId(id);
		// An explicit file name is kept as given. Otherwise the name is derived from the URL
		// relative to the local path, and an unparseable URL leaves it null.
		if(fileName != null && fileName.length() > 0)
			return newJob;
		URI uri = null;
		try {
			uri = new URI(newJob.getUrl());
		} catch (URISyntaxException e) {
			LogWrap.w("Job", "", e);
		}
		if(uri != null){
			UrlToFs url2fs = new UrlToFs(uri, newJob.getLocalPath());
			newJob.setFileName(url2fs.getLocalFilePath());
		}	else	newJob.setFileName(null);
		return newJob;
	}

	private void setFileName(String fileName) {
		localFileName = fileName;
	}
	
	public String getFileName(){
		return localFileName;
	}

	private void setVersion(String version){
		this.version = version;
	}
	
	private void setName(String name){
		this.name = name;
	}

	public void setId(long id){
		this.recordId = id;
	}
	
	public long getId(){
		return this.recordId;
	}

	public void execute(ExecutorService exec){
		execute(exec, null);
	}

	/**
	 * Each call replaces the listener, or clears it when given null, and replaces the task. The
	 * listener is set before PENDING is reported, so it sees PENDING before the worker starts.
	 */
	public void execute(ExecutorService exec, JobListener listener){
		this.listener = null;
		if(listener != null) this.listener = new WeakReference<JobListener>(listener);
		
		setStatus(Job.PENDING);
			
		this.task = new Task(exec.submit(new JobWorker(this)));
	}
	
	public void analyze(ExecutorService exec){
		analyze(exec, null);
	}

	public void analyze(ExecutorService exec, JobListener listener){
		this.listener = null;
		if(listener != null) this.listener = new WeakReference<JobListener>(listener);
		
		setStatus(Job.PENDING);
			
		this.task = new Task(exec.submit(new JobAnalyzer(this)));
	}
	
	private Job setUrl(String url){
		this.url = url;
		return this;
	}
	
	private Job setLocalPaht(String locPath){
		localPath = locPath;
		return this;
	}
	
	public String getLocalPath(){
		return localPath;
	}
	
	public String getUrl(){
		return url;
	}
		
	/**
	 * Tolerates a job that has never been analyzed or executed, because task is still null then.
	 */
	public void stop(){
		try{
			task.cancel();
		}   catch(NullPointerException e){
			LogWrap.w("DownloadService.Job", "Job was icorrect created", e);
		}
	}
	
	/**
	 * Runs after dataLock has been released, so the listener can call this job's getters from any
	 * thread.
	 */
	private void visitListener(){
		if(listener != null && listener.get() != null){
			listener.get().jobStatusUpdated(this);
		}
	}
	
	/**
	 * The state is written under the lock, and the listener is notified after the lock is
	 * released.
	 */
	public void setStatus(int status){
		dataLock.lock();
		this.status.status = status;
		dataLock.unlock();
		visitListener();
	}
	
	public int getStatus(){
		int st;
		dataLock.lock();
		st = status.status;
		dataLock.unlock();
		return st;
	}
	
	public void setReason(int reason){
		dataLock.lock();
		status.reason = reason;
		dataLock.unlock();
	}
	
	public int getReason(){
		int r;
		dataLock.lock();
		r = status.reason;
		dataLock.unlock();
		return r;
	}

	public long getLastModified() {
		return status.modified;
	}
	
	public long getDownloadedBytes(){
		long res;
		dataLock.lock();
		res = status.downloaded;
		dataLock.unlock();
		return res;
	}
	
	public void setDownloadedBytes(long downloaded){
		dataLock.lock();
		status.downloaded = downloaded;
		dataLock.unlock();
		visitListener();
	}
	
	public long getContentSize(){
		long res;
		dataLock.lock();
		res = status.contentsize;
		dataLock.unlock();
		return res;
	}
	
	public void setContentSize(long size){
		dataLock.lock();
		status.contentsize = size;
		dataLock.unlock();
	}
	
	/**
	 * Uses the same two fields as equals, so a set deduplicates jobs by URL and local path.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + ((localPath == null) ? 0 : localPath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Job other = (Job) obj;
		if (localPath == null) {
			if (other.localPath != null)
				return false;
		} else if (!localPath.equals(other.localPath))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	/**
	 * Precondition: analyze or execute must have run first, otherwise task is null.
	 */
	public void cancel() {
		task.cancel();
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
	
}
