/*
 * Shows the progress of the job run by the DownloadManager service and lets the user pause, resume
 * or cancel it. onStart binds to the service and starts a polling timer; when the binder arrives
 * it is kept as a DataProxy and the activity attaches itself to it. Every 300 ms the timer calls
 * updateView, which maps the status stage to the label, bar and buttons, or swaps in a finished or
 * error layout and stops polling. onStop releases the binding and, after an error, stops the
 * service and finishes; the result stays RESULT_CANCELED unless launch is pressed on the finished
 * layout.
 */
package com.quaratec.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaratec.license.R;
import com.quaratec.nav.services.DownloadService.DataProxy;
import com.quaratec.nav.services.DownloadService.DownloadManager;
import com.quaratec.nav.utils.LogWrap;

/**
 * Basic activity to view download status
 */
public final class DownloadStatusActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "DownloadStatusActivity";

	/**
	 * Status title label
	 */
	private TextView jobStatus;

	/**
	 * Percents label
	 */
	private TextView percents;

	/**
	 * Progress bar
	 */
	private ProgressBar progress;

	/**
	 * Cancel Button
	 */
	private Button btCancel;
	/**
	 * Pause Button
	 */
	private Button btPause;
	
	/**
	 * Wake lock
	 */
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * A SCREEN_BRIGHT wake lock keeps the display on while the status is visible; its tag is the
	 * app name string.
	 */
	private void initWakeLock()
	{
		final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,getResources().getString(R.string.app_name));
	}
	
	/**
	 * The isHeld checks keep acquire and release balanced across repeated onStart/onStop pairs,
	 * and the null check covers calls made before initWakeLock.
	 */
	private void acquireWakeLock()
	{
		if (mWakeLock!=null && !mWakeLock.isHeld())
		{
			mWakeLock.acquire();
		}
	}
	
	private void releaseWakeLock()
	{
		if (mWakeLock!=null && mWakeLock.isHeld())
		{
			mWakeLock.release();
		}
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_list_row);

		jobStatus = (TextView)findViewById(R.id.job_name);
		percents = (TextView)findViewById(R.id.job_percents);
		progress = (ProgressBar)findViewById(R.id.job_progress_bar);
		btCancel = (Button)findViewById(R.id.cancel);
		btPause = (Button)findViewById(R.id.pause);
		
		btCancel.setOnClickListener(this);
		btPause.setOnClickListener(this);

		btCancel.setEnabled(true);
		btPause.setEnabled(true);
		
		// The default result is cancelled, so every exit except the launch button on the finished
		// layout reports cancellation.
		setResult(Activity.RESULT_CANCELED);
		
		initWakeLock();
		// data is still null at this point, so this call changes nothing; real updates begin once
		// the service is bound and the timer ticks.
		updateView();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		releaseWakeLock();
		// Cancelling the timer stops further updateView calls while the activity is not visible.
		timer.cancel();
		// data is null when the binding never completed, and then unbindService is skipped.
		if (data != null) {
			data.dettachActivity();
			unbindService(connection);
			data = null;
		}
		// After any error layout, the service is stopped and the activity closes instead of
		// staying on the error screen.
		if (installationWithError) {
			stopService(new Intent(this, DownloadManager.class));
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		super.onStop();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		acquireWakeLock();
		
		// The timer is restarted on each start because onStop cancelled it.
		timer.start();

		Intent intent = new Intent(this, DownloadManager.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the boolean is only logged,
		// and data remains null until onServiceConnected runs.
		final boolean res=bindService(intent, connection,
				Context.BIND_AUTO_CREATE);
		LogWrap.d(TAG, String.format("binding service %s", res?"done":"failed"));
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
	    finish();
	}
	
	/**
	 * Called when the activity is finished.
	 */
	@Override
	protected void onDestroy() {
		if (data != null)
			data.dettachActivity();

		super.onDestroy();
	}

	private DataProxy data = null;

	/**
	 * Serves for periodically updating view
	 */
	private CountDownTimer timer = new CountDownTimer(10000, 300) { 

		public void onTick(long millisUntilFinished) {
			
			if (!installationComplete && !installationWithError){
				updateView();
			}
		}

		public void onFinish() {
			
			if (!installationComplete && !installationWithError){
				start();
			}
		}
	};

	/**
	 * Updates screen depending on current status data
	 */
	protected void updateView() {

		if (data != null) {
			String statusText = null;
			DataProxy.DownloadStatus status = data.getStatus();
			if (status != null) {
				setPausedState(status.paused);
				// Error and FINISHED stages cancel the timer and replace the layout; statusText
				// stays null there, so setStatusText leaves the label alone.
				switch (status.stage) {
				case WAITING:
					statusText = getString(R.string.wait_download_start);
					break;
				case DOWNLOADING:
					onDownloading(status);
					statusText = getString(R.string.downloading);
					break;
				case CHECKING:
					onCheckingFiles(status);
					statusText = getString(R.string.checking_zip);
					break;
				case EXTRACTING:
					onExtractingFiles(status);
					statusText = getString(R.string.extracting_zip);
					break;
				case ERROR_CHECKING_FILES:
					timer.cancel();
					reportErrorCheckingFiles();
					break;
				case ERROR_NOSPACE:
					timer.cancel();
					reportThereIsNoSpace();
					break;
				case ERROR_WHILE_CLEANUP:
					timer.cancel();
					reportErrorWhileCleanUp();
					break;
				case FINISHED:
					timer.cancel();
					installationComplete();
					break;
				}
				// The paused flag just set from the status overrides the stage text.
				if (paused) {
					statusText = getString(R.string.download_paused);
				}
				setStatusText(statusText);
			}
		}
	}

	/**
	 * Updates screen for extracting files
	 * @param status Current status data
	 */
	private void onExtractingFiles(DataProxy.DownloadStatus status) {
		int pc = 0;
		// A NaN percentage is shown as 0, and the cast truncates, so 42.9 becomes 42.
		if (!Float.isNaN(status.cachedPercents)) {
			pc = (int) status.cachedPercents;
		}
		disableButtons();
		progress.setProgress(pc);
		percents.setText(String.format("%d%%", pc));
	}

	/**
	 * Updates screen for checking files
	 * @param status Current status data
	 */
	private void onCheckingFiles(DataProxy.DownloadStatus status) {
		int pc = 0;
		if (!Float.isNaN(status.cachedPercents)) {
			pc = (int) status.cachedPercents;
		}
		disableButtons();
		progress.setProgress(pc);
		percents.setText(String.format("%d%%", pc));
	}

	/**
	 * Updates screen for downloading files
	 * @param status Current status data
	 */
	private void onDownloading(DataProxy.DownloadStatus status) {
		int pc = 0;
		if (!Float.isNaN(status.cachedPercents)) {
			pc = (int) status.cachedPercents;
		}
		// NaN compares false here, so the buttons stay enabled until the percentage reaches 100;
		// after that, pausing or cancelling is no longer offered.
		if (status.cachedPercents >= 100) {
			disableButtons();
		}
		progress.setProgress(pc);
		final String pcs = String.format("%d%%", pc);
		// For example, 52.0 percent with 3145728 of 10485760 bytes gives "52% (3 mb from 10 mb)",
		// using the localized unit and "from" strings.
		final String bts = getBytes(status.cachedDownloadedBytes,
				status.cachedTotalBytes);
		if (bts != null) {
			final String txt = String.format("%s (%s)", pcs, bts);
			percents.setText(txt);
		} else {
			percents.setText(pcs);
		}
	}

	/**
	 * Converts bytes to human readable values like Kbytes( KiloByte, etc), uses
	 * localized constants
	 * 
	 * @param bytes bytes to convert
	 * @return Human readable string
	 */
	public String getHumanReadableSize(long bytes) {
		long userSize = bytes;
		String units;
		// Integer division truncates: 1572864 bytes gives 1 with the mb unit, 1536 gives 1 with
		// the kb unit, and 500 stays 500 with the byte unit.
		if (bytes >= 1024 * 1024) {
			userSize = bytes / (1024 * 1024);
			units = String.format("%d%s", userSize,
					getString(R.string.mb));
		} else if (bytes >= 1024) {
			userSize = bytes / 1024;
			units = String.format("%d%s", userSize,
					getString(R.string.kb));
		} else {
			units = String.format("%d%s", userSize,
					getString(R.string.bt));
		}
		return units;
	}

	public void setStatusText(String string) {
		if (string != null)
			jobStatus.setText(string);
	}

	/**
	 * Converts bytes to human readable form
	 * 
	 * @param downloaded downloaded bytes
	 * @param totalBytes total size to download, bytes
	 * @return Human readable form string
	 */
	public String getBytes(long downloaded, long totalBytes) {
		String result = null;
		// A zero or negative size on either side yields null, and onDownloading then shows only
		// the percentage.
		if (downloaded>0 && totalBytes>0) {
			try
			{
				// Any exception from formatting or string lookup is swallowed, leaving result
				// null.
				result = String.format("%s %s %s",
						getHumanReadableSize(downloaded),
						getString(R.string.from),
						getHumanReadableSize(totalBytes));
			}
			catch (Exception e)
			{
			}
		}
		return result;
	}

	/**
	 * Binds to service
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The service's binder must be a DataProxy; any other binder makes this cast throw
			// ClassCastException.
			data = (DataProxy) service;
			data.attachActivity(DownloadStatusActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			data.dettachActivity();
			data = null;
		}
	};

	/**
	 * paused is taken from the service on each update by setPausedState and toggled locally by
	 * onPauseJobs; installationComplete and installationWithError stop the timer from restarting,
	 * and onStop reads the error flag.
	 */
	private boolean paused = false;
	private boolean installationComplete = false;
	private boolean installationWithError;

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		final int id = v.getId();
		switch (id) {
		case R.id.cancel:
			onCancelJobs();
			break;
		case R.id.pause:
			onPauseJobs();
			break;
		}
	}

	/**
	 * Toggles pause state of the download jobs
	 */
	private void onPauseJobs() {
		if (data != null) {
			// This toggle is provisional: the next updateView overwrites paused with the state
			// reported by the service.
			if (!paused) {
				data.pauseJobs();
				paused = true;
				btPause.setText(getString(R.string.resume));
			} else {
				data.resumeJobs();
				paused = false;
				btPause.setText(getString(R.string.pause));
			}
		}
	}

	/**
	 * Cancels downloading
	 */
	private void onCancelJobs() {
		if (data != null) {
			// The dialog is only offered while bound and cannot be dismissed without choosing; yes
			// cancels the jobs and closes the activity.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.shure_to_cancel_download))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									data.cancelJobs();
									setResult(Activity.RESULT_CANCELED);
									finish();
								}
							});
			builder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Installation with error handler
	 */
	public void reportErrorWhileCleanUp() {
		installationWithError = true;
		setContentView(R.layout.error_report);
		((TextView) findViewById(R.id.errorReport))
				.setText(R.string.installation_error);
	}

	/**
	 * Installation complete handler
	 */
	public void installationComplete() {
		// Setting the flag stops further timer restarts; the launch button is the only path that
		// returns RESULT_OK, and it also stops the service.
		installationComplete = true;
		setContentView(R.layout.installation_complete);
		Button launch = (Button) findViewById(R.id.launch);
		launch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				stopService(new Intent(DownloadStatusActivity.this,
						DownloadManager.class));
				finish();
			}
		});

	}

	/**
	 * Error checking files handler
	 */
	public void reportErrorCheckingFiles() {
		// Like the other error handlers, this sets the flag that makes onStop stop the service and
		// finish.
		installationWithError = true;
		setContentView(R.layout.error_report);
		((TextView) findViewById(R.id.errorReport))
				.setText(R.string.installation_error);
	}

	/**
	 * Report there is no space handler
	 */
	public void reportThereIsNoSpace() {
		installationWithError = true;
		setContentView(R.layout.error_report);
		((TextView) findViewById(R.id.errorReport))
				.setText(R.string.installation_error);
	}

	/**
	 * Disables pause and cancel buttons
	 */
	public void disableButtons() {
		btPause.setEnabled(false);
		btCancel.setEnabled(false);
	}

	/**
	 * Stores paused state and sets pause button text
	 * @param state paused state
	 */
	public void setPausedState(boolean state) {
		// Called on each status update, so the button text follows the service's paused state.
		paused = state;
		if (paused) {
			btPause.setText(getString(R.string.resume));
		} else {
			btPause.setText(getString(R.string.pause));
		}
	}
}
