/*
 * Drives app start-up as a chain of child activities, then hosts a native navigation view and
 * answers its queries about the device. Each gate (license agreement, activation, screen check,
 * resource and update download) is started with startActivityForResult, and onActivityResult picks
 * the next step from its request code until startNavigation runs. startNavigation sets up native
 * state, the wake lock, broadcast receivers, the telephony listener and the NativeView, and sets
 * naviStarted, which regLocationListner needs before it registers anything. Location callbacks and
 * getFixData share mFixData under mFixDataLock. Remote route and show-point intents are queued as
 * messages, and their view events wait until globalNCinitComplete runs.
 */
package com.quaratec.nav.nt_rus_plus_kaz_rn201103;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.syterix.android.wrapper.BndNav;
import com.quaratec.license.LicenseActivationDelegate;
import com.quaratec.license.LicenseCheckerWrapper;
import com.quaratec.nav.BadScreenResolution;
import com.quaratec.nav.CoordsMessage;
import com.quaratec.nav.DownloadStatusActivity;
import com.quaratec.nav.LocationFixData;
import com.quaratec.nav.NativeSerializedMessage;
import com.quaratec.nav.NativeTransferStream;
import com.quaratec.nav.NavSettingsConfig;
import com.quaratec.nav.RemoteCallsExecutor;
import com.quaratec.nav.StatusBarService;
import com.quaratec.nav.distrib.AsyncDistribChecker;
import com.quaratec.nav.distrib.AsyncDistribCheckerDelegate;
import com.quaratec.nav.distrib.DistribConfigFile;
import com.quaratec.nav.distrib.ErrorReportActivity;
import com.quaratec.nav.distrib.InstallationModeSelector;
import com.quaratec.nav.distrib.RequestResourcesDownload;
import com.quaratec.nav.license.SyteRixLicenseMgr;
import com.quaratec.nav.license.QuaratecLicense;
import com.quaratec.nav.services.DownloadService.DataProxy;
import com.quaratec.nav.services.DownloadService.DownloadManager;
import com.quaratec.nav.services.DownloadService.Job;
import com.quaratec.nav.utils.BatchFileProcessor;
import com.quaratec.nav.utils.ConnectionManager;
import com.quaratec.nav.utils.LogWrap;
import com.quaratec.nav.utils.ResolutionSupport;
import com.quaratec.nav.utils.ShNetQuery;
import com.quaratec.nav.utils.StringUtils;
import com.quaratec.nav.utils.SystemConfig;
import com.quaratec.sdl.NativeView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends Activity implements NativeView.Callback
{
	private static final String 				TAG				= "com.quaratec.nav.MainActivity";
	private NativeView 							mView;
	Syterix										mSyterix;
	/**
	 * Set by initDisplayMetrics from ResolutionSupport, then passed to the NativeView and to
	 * generateConfigurationFiles in startNavigation.
	 */
	private int									mFramebufferWidth;
	private int									mFramebufferHeight;
	private PowerManager.WakeLock 				mWakeLock;
	private BroadcastReceiver					mScreenReceiver;
	private BroadcastReceiver					mPowerReceiver;
	private PhoneStateListener					mPhoneStateListener;
	
	/**
	 * Operator names are read once in initCellOperator; signal strength and battery fields are
	 * then updated by listeners and returned as-is by the public getters.
	 */
	private String								mNetworkOperator;
	private String								mSimOperator;
	private int									mCellSignalStrength;
	/**
	 * Keeps the last valid level; a battery broadcast without a usable level/scale pair leaves it
	 * unchanged.
	 */
	private int									mBatteryLevel;
	private boolean								mBatteryIsCharging;
	Handler 									mHandler;
	/**
	 * Accumulates the current fix from location and GPS status callbacks; getFixData hands this
	 * object out and replaces it with a copy.
	 */
	LocationFixData								mFixData;
	/**
	 * Held around every access to mFixData, because the location callbacks and the caller of
	 * getFixData can run on different threads.
	 */
	ReentrantLock 								mFixDataLock  = new ReentrantLock();

	/**
	 * Non-null only while the download service is bound; onDestroy uses it to decide whether to
	 * unbind.
	 */
	private DataProxy 							data;
	/**
	 * Jobs found by checkForUpdates, handed to the download service once the binding connects.
	 */
	private List<Job> 							updateList;
	/**
	 * Passed unchanged to LicenseCheckerWrapper when activation is requested.
	 */
	private static final String 				the_pubKey = 
			    						"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo+I"
										+ "o0EUYPjJd1xxU1qfLv0fSgNH0HGCoWpnytXwR3evOxmuz"
										+ "sLsoYirqmY9ddxJaX2FOzwLiq1Em91X4956Cn4NCajkONr"
										+ "qF/wledRuST6JeKCWkxtZ/wfRkopp3UocgTP9PjCYK6Pc1"
										+ "PdNiNi2wb3E0f7xg6qihtFq1X8EDK16Q7bKZPioW8BOC+k"
										+ "28Wd2tlHha9k+hnl4f9gozLTArSN810MMPBgKCtuIS8BaT"
										+ "FO3KOZp5SLXWq4xx6TJa+Gy3HuPK1ZxkP7Arz6CW55DDnU"
										+ "R1X7Fk8xYcIVYSBaUaiYsRbKOJNygWmbXSpfmQBc0boTbP"
										+ "gBDNEVoyRIS8HUUT3QIDAQAB";
	/**
	 * Set by the update checker's removeComponents callback and read later by removeOldComponents
	 * in a background task.
	 */
	protected List<String> 						componentsToRemove;
	
	/**
	 * Request codes matched in onActivityResult to choose the next start-up step.
	 */
	private static final int 					ERROR_REPORT_REQUEST 		= 1;
	private static final int 					DOWNLOAD_STATUS_REQUEST 	= 2;
	private static final int 					DOWNLOAD_MODE_REQUEST 		= 3;
	private static final int 					LICENSE_REQUEST 			= 4;
	private static final int 					DOWNLOAD_RESOURCES_REQUEST  = 5;
	private static final int 					DOWNLOAD_STATUS_ACTIVITY  	= 6;
	private static final int 					BAD_SCREEN_QUERY			= 7;
	
	public static final String 					ROUTE_TO_ACTION 		= "com.quaratec.nav.ROUTE_TO";
	public static final String 					SHOW_POINT_ACTION 		= "com.quaratec.nav.SHOW_POINT";

	/**
	 * Event codes delivered to the native side through NativeView.sendEvent.
	 */
	private final int 							EVENT_RESUME 			= 1;
	private final int 							EVENT_PAUSE 			= 2;
	private final int 							EVENT_POWER_CONNECTED 	= 3;
	private final int 							EVENT_POWER_DISCONNECTED= 4;
	private final int 							EVENT_REMOTE_ROUTE_TO 	= 101;
	private final int 							EVENT_REMOTE_SHOW_POINT = 102;
	
	/**
	 * messages holds payloads for the native side in arrival order; sdlevents holds event codes
	 * raised before globalNCinitComplete, replayed in the same order once it is called.
	 */
	private Queue<NativeSerializedMessage> 		messages           		= new LinkedList<NativeSerializedMessage>();
	private Queue<Integer> 						sdlevents           	= new LinkedList<Integer>();
	
	private	boolean								globalncInitComplete	= false;
    private boolean 							naviStarted          	= false;
    private boolean 							mFirstStart           	= true;
	private LocationManager 					mLocationManager 		= null;
	/**
	 * Set after the first verifyGPSSettings call, so the GPS-disabled dialog appears at most once
	 * per activity instance.
	 */
	private boolean 							gpsProviderStatusChecked= false;
	private boolean 							gpsSimulatorEnabled	    = false;
	
	/**
	 * Name of a no-argument method on this class that invokeDebugMethod runs when the error report
	 * returns RESULT_OK.
	 */
	private String								debugMethod 			= null;

	
	public class ScreenSizeError extends Exception
	{
		private static final long serialVersionUID = 4437826340728946232L;
	}
	
    /**
     * BndNav subclass whose createGpsDisabledAlert override has an empty body; the GPS prompt in
     * this activity comes from verifyGPSSettings.
     */
    private static class Syterix extends BndNav	{
        public Syterix(Context ctx)	{
            super(ctx);
        }
        
        @Override
        protected void createGpsDisabledAlert() {

        }
    }
    
	/**
	 * Runs once at class initialisation, loading the native libraries in this fixed order between
	 * NativeView's first and last library hooks, before any native method below can be called.
	 */
	static
	{
		NativeView.loadFirstLibraries();
		System.loadLibrary("log");
		System.loadLibrary("freetype");
		System.loadLibrary("png14");
		System.loadLibrary("sivl3-mt");
		System.loadLibrary("bnd_wrapper");
		System.loadLibrary("system");
		System.loadLibrary("sdl_mixer");
		System.loadLibrary("nav");
		NativeView.loadLastLibraries();
	}
	
	public static native String nativeStrVersion();
	public static native int 	nativeHexVersion();
	public static native int 	nativeIntVersion();
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   // No Title bar
		SystemConfig.initContextParams(this); // setup internal library params 
		mHandler = new Handler();
		mSyterix 	= new Syterix(this);
		mFixData	= new LocationFixData();
		setContentView(R.layout.wait_view);
		regLocationListner();
		startService(new Intent( this , StatusBarService.class ));
		// Runs before verifyBndLicense so a license file found on external storage is already in
		// private storage when it is checked.
		copyDevLicIfNeeded();

		try {// Initializing BNAPI
			// First start means no license file in private storage or a stored license version
			// older than the app.
			mFirstStart = !verifyBndLicense();
			boolean bad_screen = false;
			// When the resolution check fails, initDisplayMetrics has already launched
			// BadScreenResolution, and its BAD_SCREEN_QUERY result shows the license agreement
			// later.
			if (!initDisplayMetrics()){
				bad_screen = true;
			}
			if (mFirstStart){
				if (! bad_screen) showLicenseAgreement();	
			}else if ( !isDownloadManagerRunning() )
				checkDistribAndRun();
		}catch (SyteRixLicenseMgr.LicensingException	e)	{
			reportLicensingException();
		}
	}

	/**
	 * Returns true and, as a side effect, opens DownloadStatusActivity when the download service
	 * is already running.
	 */
	private boolean isDownloadManagerRunning()
	{
		boolean res = false;
		if (DownloadManager.isServiceRunning()){
			Intent intent = new Intent(MainActivity.this,DownloadStatusActivity.class);
			startActivityForResult(intent, DOWNLOAD_STATUS_ACTIVITY);
			res = true;
		}
		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Start-up chain: license OK leads to activateApp; successful activation to
		// checkDistribAndRun; resources OK to checkForUpdates; a mode choice to
		// removeOldComponents and the download; download status OK to startNavigation.
		// RESULT_CANCELED at any step closes the activity.
		switch (requestCode)
		{
		case ERROR_REPORT_REQUEST:
			if (resultCode == RESULT_CANCELED)
			{
				finish();
			}else if (resultCode == RESULT_OK)
			{
				// Only reached from an error report; runs the method named in debugMethod, if one
				// was set.
				invokeDebugMethod();
			}
			break;
		case DOWNLOAD_STATUS_ACTIVITY:
			if (resultCode == RESULT_CANCELED)
			{
				// The status bar service is stopped explicitly, because onDestroy leaves it
				// running while the download service is still active.
				Intent stopServIntent = new Intent(this,StatusBarService.class);
				stopService(stopServIntent);
				finish();
			}else if (resultCode == RESULT_OK){
				startNavigation();
			}
			break;
		case DOWNLOAD_MODE_REQUEST:
			if (resultCode == RESULT_CANCELED)
			{
				finish();
			}else if (resultCode == RESULT_OK) // wifi check
			{
				ConnectionManager.getInstance().setUseonlywifi(true);
				removeOldComponents();
			}else if (resultCode == RESULT_FIRST_USER) // any connection
			{
				ConnectionManager.getInstance().setUseonlywifi(false);
				removeOldComponents();
			}
			break;
		case BAD_SCREEN_QUERY:
			if (resultCode == RESULT_CANCELED)
			{
				finish();
			}else if (resultCode == RESULT_OK)
			{
				showLicenseAgreement();	
			}
			break;
		case LICENSE_REQUEST:
			if (resultCode == RESULT_CANCELED)
			{
				finish();
			}else if (resultCode == RESULT_OK) 
			{
				activateApp();
			}
			break;
		case DOWNLOAD_RESOURCES_REQUEST:
			if (resultCode == RESULT_CANCELED){
				finish();
			}else if (resultCode == RESULT_OK) 
			{
				checkForUpdates();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Looks the method up by name with no parameters on this class and invokes it on this
	 * instance; any failure, such as no method of that name, is only logged.
	 */
	private void invokeDebugMethod() {
		if (debugMethod != null){
			Class<?>[] noparams = new Class<?>[0];
			Object[] params = new Object[0];
			@SuppressWarnings("rawtypes")
			Class cls;
			try {
				cls = Class.forName("com.quaratec.nav.nt_rus_plus_kaz_rn201103.MainActivity");
				Method meth = cls.getDeclaredMethod (debugMethod, noparams);
				meth.invoke (this, params);
			} catch (Exception e) {
				LogWrap.w("Quaratec" , "",e);
			}
		}
	}

	/**
	 * Needs a ready connection. A background task deletes each listed component's files under the
	 * external storage root, rewrites the .version file, and onPostExecute starts the download
	 * even when the task logged an exception. If componentsToRemove was never set, the loop
	 * throws, the error is logged and .version is not rewritten.
	 */
	private void removeOldComponents() {
		if (ConnectionManager.getInstance().ready())
		{
			new AsyncTask<String, Void, Void>()
			{
				@Override
				protected Void doInBackground(String... params)
				{
					try
					{
						DistribConfigFile config = AsyncDistribChecker.getConfig();
						for (String in : componentsToRemove){
							List<String> files = config.deleteComponent(in);
							File root = Environment.getExternalStorageDirectory();
							if ( root != null )
								BatchFileProcessor.deleteFiles(root, files , null);
						}
						File root = SystemConfig.getExternalMedia("quaratec");
						FileOutputStream out = new FileOutputStream(new File(root, ".version"));
						config.writeConfig( out , false );
					} catch (Exception e) {
						LogWrap.e("AsyncDistribChecker","error writing config file",e);
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result){
					startDownload();
				}
			}.execute("");
		}else{
			// Without a connection, the two messages are joined as "first.\nsecond" and shown
			// through the error report.
			String msg = StringUtils.join(new ArrayList<String>(){{
						add(getString(R.string.no_wif_connection)); 
						add(getString(R.string.no_internet_connection)); }},".\n");
			reportError(msg);
		}
	}

	/**
	 * The service is both started and bound, so a started service remains after the activity
	 * unbinds in onDestroy; the job list is handed over in the connection callback.
	 */
	private void startDownload() {
		Intent startService = new Intent(this, DownloadManager.class);
		startService(startService);
		Intent intent = new Intent(this, DownloadManager.class);
		boolean res = bindService(intent, connection, Context.BIND_AUTO_CREATE);
		LogWrap.d(TAG, String.format("binding service %s",res ? "done" : "failed"));
	}

	/**
	 * Adds a one-third margin with integer division before comparing, e.g. needed 3,000,000
	 * becomes 4,000,000, and free space is available blocks times block size.
	 */
	private boolean haveFreeSpace( long needed, String path )
	{
		needed = needed + needed / 3;
		StatFs stat = new StatFs(path);
		@SuppressWarnings("deprecation")
		long blocks = stat.getAvailableBlocks();
		@SuppressWarnings("deprecation")
		long blocksize = stat.getBlockSize();
		long freespace = blocks * blocksize;
		return freespace >= needed;
	}

	/**
	 * getExternalMedia throwing, or any other exception while starting the check, is reported as a
	 * missing SD card.
	 */
	private void checkForUpdates()
	{
		try
		{
			final File dir = SystemConfig.getExternalMedia("quaratec");
			new AsyncDistribChecker(new AsyncDistribCheckerDelegate()
			{
				@Override
				public void onSuccess(List<Job> joblist)
				{
					// Sums content sizes of all jobs; the no-space message passes size/3 + size,
					// the same margin haveFreeSpace applied, e.g. 300 becomes 400.
					if (joblist.size() > 0 )
					{
						long size = 0;
						for (Job job : joblist)
							size += job.getContentSize();
						updateList = joblist;
						if( haveFreeSpace(size, dir.getAbsolutePath()) )
							showDownloadUpdateAgreement(size);
						else
							showDownloadUpdateErrorNoSpace(size/3 + size );
					}else{
						// Nothing to download: .version is rewritten with the single-argument
						// writeConfig, and navigation starts even if that write fails.
						try {
							DistribConfigFile config = AsyncDistribChecker.getConfig();
							File root = SystemConfig.getExternalMedia("quaratec");
							FileOutputStream out = new FileOutputStream(new File(root, ".version"));
							config.writeConfig( out );
						} catch (Exception e) {
							LogWrap.w(TAG, "Error updating version in config file");
						}
						startNavigation();
					}
				}

				@Override
				public void removeComponents(List<String> components)
				{
					componentsToRemove = components;
				}

				@Override
				public void onFail(int error)
				{
					// Debuggable builds attach "startNavigation", so confirming the error report
					// continues into navigation anyway.
					if (SystemConfig.isAppDebuggable()){
						reportError(getMessageForUpdateError(error),"startNavigation");
					}else{
						reportError(getMessageForUpdateError(error));
					}
				}
			}).execute(dir);
		}catch (Exception e){
			reportError(getString(R.string.no_sdcard_found));
		}
	}

	/**
	 * Chooses units by threshold with integer division, e.g. 5,500,000 bytes gives 5 MB and 1,500
	 * bytes gives 1 KB; the report then returns through ERROR_REPORT_REQUEST.
	 */
	protected void showDownloadUpdateErrorNoSpace(long size) {
		String space_for_installation = getString(R.string.space_needed_for_install);
		long userSize; String units; 
		if ( size >= 1024*1024){
			userSize = size/(1024*1024);units = String.format(" %s %d%s.",getString(R.string.aprox),userSize,getString(R.string.mb));
		}else if ( size >= 1024){
			userSize = size/1024;units = String.format(" %s %d%s.",getString(R.string.aprox),userSize,getString(R.string.kb));
		}else{
			userSize = size;units = String.format(" %s %d%s.",getString(R.string.aprox),userSize,getString(R.string.bt));
		}
		String msg = getString(R.string.nospace_error) + "\n" + space_for_installation + units;
		Intent intent = new Intent(this, ErrorReportActivity.class);
		intent.putExtra(ErrorReportActivity.REPORT, msg);
		startActivityForResult(intent, ERROR_REPORT_REQUEST);
	}

	/**
	 * Any connection type is allowed for the request, and the Wi-Fi-only flag is set back to true
	 * when this method returns, whatever the outcome.
	 */
	private void activateApp() {
		ConnectionManager.getInstance().setUseonlywifi(false);
		if (ConnectionManager.getInstance().connected()){
			try{
				final LicenseCheckerWrapper licChecker = new LicenseCheckerWrapper( this, the_pubKey );
				final String devinfo = ShNetQuery.formatTestDeviceInfo();
				licChecker.requestLicense( new LicenseActivationDelegate()
				{
					@Override
					public OutputStream getOutputStream()
					{
						// Opens the license file in private storage for the checker to write;
						// returns null if opening fails.
						FileOutputStream stream = null;
						try {
							stream = openFileOutput(SystemConfig.getLicenseName() , Context.MODE_PRIVATE );
						} catch (Exception e) {
						}
						return stream;
					}
					
					@Override
					public LicenseCheckerWrapper getLicenseChecker()
					{
						return licChecker;
					}
					
					@Override
					public void onActivationSuccess()
					{	
						// Records the current app version as the license version first, so
						// verifyBndLicense can pass; if loading still fails, the
						// activation-failure report is shown instead of continuing.
						boolean licloaded = false;	
						try {
							writeSettingsInt("licver", SystemConfig.getAppVerInt());
							licloaded = verifyBndLicense();
						} catch (SyteRixLicenseMgr.LicensingException e) {
						}
						if( licloaded ){
							checkDistribAndRun();
						}else{
							onActivationFail(5);
						}
					}
					
					@Override
					public void onActivationFailed(int error)
					{
						// Deleting the partial license file makes the next start a first start
						// again.
						File lic = getFileStreamPath(SystemConfig.getLicenseName());
						lic.delete();
						String msg  = getMessageForActivationError(error);
						reportError(msg);
					}
				},devinfo);
			}catch (Exception e){
			}		
		}else{
			String msg = StringUtils.join(new ArrayList<CharSequence>(){{
				add(getString(R.string.activation_error)); 
				add(getString(R.string.no_internet_connection)); }},".\n");
			reportError( msg );
		}
		ConnectionManager.getInstance().setUseonlywifi(true);
	}
	
	/**
	 * Builds the message for a known activation error code and returns null for any other code;
	 * the device-id message lines are joined with "\n", the others with ".\n".
	 */
	private	String getMessageForActivationError(int error){
		String msg = null;
		switch( error ){
			case LicenseActivationDelegate.ERROR_NO_CONNECTION: 
				msg  = StringUtils.join(new ArrayList<String>(){{
					add(getString(R.string.activation_error)); 
					add(getString(R.string.no_internet_connection)); }},".\n");
				break;
			case LicenseActivationDelegate.ERROR_NOT_MARKET_APP: 
				msg = StringUtils.join(new ArrayList<String>(){{
				add(getString(R.string.activation_error)); 
				add(getString(R.string.not_market_app));}},".\n");
				break;
			case LicenseActivationDelegate.ERROR_REQUEST_ERROR: 
				msg = StringUtils.join(new ArrayList<String>(){{
				add(getString(R.string.activation_error)); 
				add(getString(R.string.license_get_error));}},".\n");
				break;
			case LicenseActivationDelegate.ERROR_ACTIVATION_FAILED: 
				msg = StringUtils.join(new ArrayList<String>(){{
				add(getString(R.string.license_error));
				add(getString(R.string.device_id));
				add(SystemConfig.getIMEI()); }},"\n");
				break;
			default: break;
		}
		return msg;
	}
	/**
	 * Only a connection error has a message; other codes give null.
	 */
	private	String getMessageForUpdateError(int error){
		String msg = null;
		switch( error ){
			case AsyncDistribCheckerDelegate.CONNECTION_ERROR: 
				msg  = getString(R.string.distr_update_error);
				break;
			default: break;
		}
		return msg;
	}
	
	private	void onActivationFail(int error)
	{
		reportError(getMessageForActivationError(error));
	}


	private void reportError(String msg)
	{
		Intent intent = new Intent(this, ErrorReportActivity.class);
		intent.putExtra(ErrorReportActivity.REPORT, msg);
		startActivityForResult(intent, ERROR_REPORT_REQUEST);
	}

	/**
	 * Same as reportError(String), but also stores the method that invokeDebugMethod runs on
	 * RESULT_OK and sets the "debuggable" extra on the report.
	 */
	private void reportError(String msg,String method)
	{
		debugMethod = method;
		Intent intent = new Intent(this, ErrorReportActivity.class);
		intent.putExtra(ErrorReportActivity.REPORT, msg);
		intent.putExtra("debuggable", true );
		startActivityForResult(intent, ERROR_REPORT_REQUEST);
	}

	/**
	 * Skips the resource download prompt when AsyncDistribChecker reports that no version check is
	 * needed.
	 */
	private void checkDistribAndRun() {
		if(!AsyncDistribChecker.needVersionCheck()){
			startNavigation();
		}else
			showDownloadResourcesAgreement();		
	}

	private void showDownloadUpdateAgreement( long size )
	{
		Intent intent = new Intent( this , InstallationModeSelector.class );
		intent.putExtra(InstallationModeSelector.CONTENT_SIZE, size);
		startActivityForResult(intent, DOWNLOAD_MODE_REQUEST );
	}
	
	private void showDownloadResourcesAgreement()
	{
		Intent intent = new Intent( this , RequestResourcesDownload.class );
		startActivityForResult(intent, DOWNLOAD_RESOURCES_REQUEST );
	}

	private void showLicenseAgreement()
	{
		Intent intent = new Intent( this , QuaratecLicense.class );
		startActivityForResult(intent, LICENSE_REQUEST);
	}
		
	/**
	 * Message lines: license error text, device id label, then the value from
	 * SystemConfig.getIMEI, joined by newlines.
	 */
	private void reportLicensingException()
	{
		String msg = StringUtils.join(new ArrayList<String>(){{
			add(getString(R.string.license_error));
			add(getString(R.string.device_id));
			add(SystemConfig.getIMEI()); }},"\n");
		Intent intent = new Intent(this, ErrorReportActivity.class);
		intent.putExtra(ErrorReportActivity.REPORT, msg);
		startActivityForResult(intent, ERROR_REPORT_REQUEST);
	}

	/**
	 * If a license file exists at external media path + separator + license name, it is copied
	 * over the private copy and the stored license version is set to the current app version. This
	 * repeats on every onCreate while the file stays on the card.
	 */
	private void copyDevLicIfNeeded(){

		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			String licPath = StringUtils.join(new ArrayList<String>(){{
				add(SystemConfig.getExternalMedia().getAbsolutePath());add(SystemConfig.getLicenseName());
			}},File.separator);
			File lic = new File(licPath);
			if (lic.exists()){
				inChannel  = new FileInputStream(lic).getChannel();
				outChannel = this.openFileOutput(SystemConfig.getLicenseName() , MODE_PRIVATE).getChannel();
				inChannel.transferTo(0, inChannel.size(), outChannel);
				writeSettingsInt("licver", SystemConfig.getAppVerInt());
			} 
		}
		catch (Exception e){
			LogWrap.d(TAG, "Error while checking lic on card " + e.toString() );
		}
		finally {
			try {
		        if (inChannel != null) inChannel.close();
		        if (outChannel != null) outChannel.close();
		   } catch (IOException e) {
				LogWrap.d(TAG, "Error copying lic from storage into internal mem " + e.toString() );
		   }
		}         
	}
	
	/**
	 * Order matters: naviStarted must be set before regLocationListner at the end, nativeInit runs
	 * before the view is created, and the view gets the framebuffer size computed by
	 * initDisplayMetrics.
	 */
	void startNavigation()
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		naviStarted = true;

		switchToFullscreenMode();
		nativeInit();
		initWakeLock();
		initScreenListener();
		initPowerListener();
		initCellOperator();

		mView = new NativeView(this);
		mView.setCallback(this);
		mView.setWorkingDirectory(getResourcesDir().getAbsolutePath());
		mView.setFpsCounterEnabled(true);
		mView.setFramebufferSize(mFramebufferWidth, mFramebufferHeight);
		mView.ignoreKey(KeyEvent.KEYCODE_CALL);

		setContentView(mView);

	/*
	 * Write active configuration files.
	 */
		generateConfigurationFiles();
		acquireWakeLock();
		regLocationListner();
	}

	/**
	 * Loads the license from private storage and returns false when the file is missing. It
	 * returns true only when the stored version is at least the app's, so a default of 0 fails for
	 * any positive app version.
	 */
	private boolean verifyBndLicense() throws SyteRixLicenseMgr.LicensingException
	{
		int licver = readSettingsInt("licver", 0);
		SyteRixLicenseMgr.initialize(this);		
		try {
			SyteRixLicenseMgr.loadLicense(openFileInput(SystemConfig.getLicenseName()));
		} catch (FileNotFoundException ex) {
			return false;
		}
		return  (licver >= SystemConfig.getAppVerInt()) ? true : false;
	}

	/**
	 * Shows the dialog only when a location manager is registered, the check has not run yet, and
	 * the GPS provider is disabled; the flag is set either way, so later registrations never ask
	 * again.
	 */
	private void verifyGPSSettings() {
		if (mLocationManager!=null && !gpsProviderStatusChecked && !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.gps_disabled)
				.setCancelable(false)
				.setPositiveButton(R.string.gps_goto_location_settings, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
					Intent LocationDialog = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(LocationDialog);
					} 
				});
			builder.setNegativeButton(R.string.gps_skip, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				} });
			final AlertDialog alert = builder.create();
			alert.show();
		}
		gpsProviderStatusChecked = true;
	}

	/**
	 * NativeView callback after its main thread ends; closing the activity leads to onDestroy and
	 * native cleanup.
	 */
	@Override
	public void mainThreadFinished(NativeView view)
	{
		finish();
	}

	/**
	 * Teardown order: unbind the download service, release the wake lock, unregister receivers and
	 * the phone listener, stop the view with a one-minute wait plus one second, then free native
	 * state. With no download running the process exits, so super.onDestroy is not reached on that
	 * path.
	 */
	@Override
	protected void onDestroy()
	{
		if (data != null){
	        unbindService( connection );
	        data = null;
		}
	    	
		releaseWakeLock();
		if (mScreenReceiver != null) unregisterReceiver(mScreenReceiver);
		if (mPowerReceiver != null) unregisterReceiver(mPowerReceiver);
		if (mPhoneStateListener != null)
			((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		if (mView != null) 
		{ 
			mView.finishSyncronized(60 * 1000);  //TODO: behavior when timeout is reached?
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {e.printStackTrace();	}
		}
		
		nativeFree();
		if ( !DownloadManager.isServiceRunning()) {
			Intent stopServIntent = new Intent(this,StatusBarService.class);
			stopService(stopServIntent);
			System.exit(0);
		}
		super.onDestroy();
	}

	@Override
	public void onStart()
	{	
		super.onStart();
		ConnectionManager.getInstance().startNetworkMonitoring(this);
		acquireWakeLock();
		Intent intent = this.getIntent();
		this.onRemoteCall(intent);
		// Clearing the action stops the same remote call being queued again on the next onStart.
		intent.setAction(null);
		regLocationListner();
	}

	/**
	 * Counterpart of onStop: audio and the resume event are restored only when a view exists.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (mView != null) 
		{ 
			mView.audioResume();
			mView.sendEvent(EVENT_RESUME);
		}
	}

	/**
	 * Listeners and network monitoring are removed before the view is paused; onStart registers
	 * them again.
	 */
	@Override
	public void onStop()
	{
		unregLocationListner();
		ConnectionManager.getInstance().stopNetworkMonitoring(this);
		if (mView != null) 
		{ 
			mView.sendEvent(EVENT_PAUSE);
			mView.audioStop(); 
		}
		
		releaseWakeLock();
		
		super.onStop();
	}


	public void onNewIntent(Intent intent)
	{
		onRemoteCall(intent);
	}
	
	/**
	 * Only the two remote actions are handled; a missing coordinate extra becomes 0. Each call
	 * queues a CoordsMessage along with its event code.
	 */
	private void onRemoteCall( Intent intent ){
		if (intent.getAction() != null){
			if (intent.getAction().equals(ROUTE_TO_ACTION))
			{
				float lon = intent.getFloatExtra(RemoteCallsExecutor.getLonParamName(), 0f);
				float lat = intent.getFloatExtra(RemoteCallsExecutor.getLatParamName(), 0f);
				addMessage(new CoordsMessage(lon, lat), EVENT_REMOTE_ROUTE_TO );
				LogWrap.i("Quaratec", String.format("remote_to %f %f", lat, lon));
			}else if (intent.getAction().equals(SHOW_POINT_ACTION)){
				float lon = intent.getFloatExtra(RemoteCallsExecutor.getLonParamName(), 0f);
				float lat = intent.getFloatExtra(RemoteCallsExecutor.getLatParamName(), 0f);
				addMessage(new CoordsMessage(lon, lat), EVENT_REMOTE_SHOW_POINT);
				LogWrap.i("Quaratec", String.format("show point %f %f", lat, lon));
			}
		}
	}
	
	private void switchToFullscreenMode()
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	/**
	 * Called only from startNavigation, so acquireWakeLock calls before that find a null lock and
	 * do nothing; SCREEN_BRIGHT keeps the screen fully on while held.
	 */
	private void initWakeLock()
	{
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getResources().getString(R.string.app_name));
	}
	
	private void initScreenListener()
	{
		registerReceiver(mScreenReceiver = new BroadcastReceiver()
		{
			@Override
            public void onReceive(Context context, Intent intent)
			{
				// Redraws at once on screen-on and again 3000 ms later from a Timer thread.
				if (mView != null) 
				{ 
					mView.fullRedraw(); 
				}
				new Timer().schedule(new TimerTask() {
									@Override
        							public void run() {
										if (mView != null) 
										{ 
											mView.fullRedraw(); 
										}
									}
							}, 3000L);
			}
		}, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}
	
	/**
	 * Battery level is a percentage, e.g. level 45 at scale 50 gives 90; a missing extra gives -1
	 * and the old value is kept. Any non-zero plugged value counts as charging.
	 */
	private void initPowerListener()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mBatteryLevel = 0;
		mBatteryIsCharging = false;
		registerReceiver(mPowerReceiver = new BroadcastReceiver()
		{
			@Override
            public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED))
				{
					if (mView != null) { mView.sendEvent(EVENT_POWER_CONNECTED); }
				}
				else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED))
				{
					if (mView != null) { mView.sendEvent(EVENT_POWER_DISCONNECTED); }
				}
				else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
				{
					int rawlevel = intent.getIntExtra("level", -1);
					int scale = intent.getIntExtra("scale", -1);
					int level = -1;
					if (rawlevel >= 0 && scale > 0)
					{
						level = (rawlevel * 100) / scale;
					}			
					if (level != -1) {mBatteryLevel = level;}
					mBatteryIsCharging = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
				}
			}
		}, filter);
	}

	/**
	 * Operator names are read once; only signal strength keeps updating, as the GSM value from
	 * each callback.
	 */
	private void initCellOperator()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		mNetworkOperator = tm.getNetworkOperatorName();
		mSimOperator = tm.getSimOperatorName();
		mPhoneStateListener = new PhoneStateListener()
		{
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) 
			{
				mCellSignalStrength = signalStrength.getGsmSignalStrength();
			}
		};
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}
		
	/**
	 * Registers only after navigation has started and when nothing is registered yet. Debuggable
	 * builds switch to the simulator provider named here if it is enabled. Updates are requested
	 * every 100 ms and 0.1 m.
	 */
	private void regLocationListner() {
		if (naviStarted && mLocationManager == null) {
			String gpsProvider = LocationManager.GPS_PROVIDER;
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (SystemConfig.isAppDebuggable()){
				try {
					if (mLocationManager.isProviderEnabled("QuaratecGPS")){
						gpsSimulatorEnabled = true;
						gpsProvider = "QuaratecGPS";
					}
				}catch (Exception ex){
					gpsSimulatorEnabled = false;
				}
			}
			mLocationManager.requestLocationUpdates( gpsProvider , 100, 0.1f, mLocationListener);
			if ( mLocationManager.addGpsStatusListener(mGpsStatusListener) ){
					LogWrap.i("Quaratec","GpsStatusListner successfully added");
			}else LogWrap.w("Quaratec","Failed to add GpsStatusListner");
			
			LogWrap.i("Quaratec","Location listner registred");
			verifyGPSSettings();
		}
	}

	/**
	 * Clearing mLocationManager lets the next regLocationListner register again.
	 */
	private void unregLocationListner() {
		if (naviStarted && mLocationManager != null) {
			mLocationManager.removeGpsStatusListener(mGpsStatusListener);
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager = null;
			LogWrap.i("Quaratec","Location listner unregistered");
		}
	}
	
	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			LogWrap.v("Quaratec",String.format(
					"LocationListener.onStatusChanged(`%s`, `%s`, `%s`)",
					provider,
					status == LocationProvider.OUT_OF_SERVICE ? "OUT_OF_SERVICE"
							: status == LocationProvider.TEMPORARILY_UNAVAILABLE ? "TEMPORARILY_UNAVAILABLE"
							: status == LocationProvider.AVAILABLE ? "AVAILABLE"
							: "<unknown>",
					extras.toString()));
			// The satellite count in extras is only logged; mFixData is not changed here.
			if (extras.containsKey("satellites")) {
				try {
									mFixDataLock.lock();
				} finally {
									mFixDataLock.unlock();
				}
				LogWrap.v("Quaratec",String.format("extras field contains: `satellites = %d`", extras.getInt("satellites")));
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			LogWrap.i("Quaratec",String.format("LocationListener.onProviderEnabled(`%s`)", provider));
		}

		@Override
		public void onProviderDisabled(String provider) {
			LogWrap.i("Quaratec",String.format("LocationListener.onProviderDisabled(`%s`)", provider));
		}

		@Override
		public void onLocationChanged(Location location) {
			// Each new location is merged into the shared fix under the lock.
			LogWrap.v("Quaratec",String.format("LocationListener.onLocationChanged(`%s`)", location.toString()));
			try {
				mFixDataLock.lock();
				mFixData.UpdateFix(location);
			} finally {
				mFixDataLock.unlock();
			}
		}

	};
	
	private GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {
		
		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
				case GpsStatus.GPS_EVENT_STARTED:
					onGpsSubsystemStarted();
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					onGpsSubsystemStopped();
					break;
				// The time to first fix is read from the manager and stored in mFixData.
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					if (mLocationManager != null) {
						int ttff = mLocationManager.getGpsStatus(null).getTimeToFirstFix();
						LogWrap.v("Quaratec", String.format("Gps time-to-first-fix: %d (msec)", ttff));
					try {
						mFixDataLock.lock();
						mFixData.UpdateTTFF(ttff);
					} finally {
								mFixDataLock.unlock();
					}
					}
					break;
				// The satellite list from the current GpsStatus replaces the one held in mFixData.
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					if (mLocationManager != null) {
						GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
						LogWrap.v("Quaratec","GpsStatus.Listener.onGpsStatusChanged(SATELLITES)");
					try {
									mFixDataLock.lock();
						mFixData.updateSats(gpsStatus.getSatellites());
					} finally {
									mFixDataLock.unlock();
					}
					}
					break;
				default: break;
			}
		}
	};
	

	/**
	 * Enables fix collection only when a location manager is registered and returns whether it
	 * did.
	 */
	public boolean startLocationListening()
	{
		LogWrap.i("Quaratec","Starting location listner");
		boolean started = false;
		if  (mLocationManager != null)
		{
			mFixData.Enable(true);
			started = true;
		}
		return started;
	}

	public void hideApplication()
	{
		Intent homeScreenIntent = new Intent(Intent.ACTION_MAIN);
		homeScreenIntent.addCategory(Intent.CATEGORY_HOME);
		startActivity(homeScreenIntent); 
	}
	
	public void makePhoneCall(String number)
	{
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + number));
		startActivity(intent); 
	}
	
	private void acquireWakeLock()
	{
		if (mWakeLock != null && !mWakeLock.isHeld())
		{
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock()
	{
		if (mWakeLock != null && mWakeLock.isHeld())
		{
			mWakeLock.release();
		}
	}

	/**
	 * Scales the percentage to the stream's range with integer division, e.g. max 15 at 50 percent
	 * gives 7.
	 */
	public void setSoundVolume(int percent)
	{
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int volume = (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent) / 100;
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
	
	/**
	 * Inverse of setSoundVolume, rounded down: volume 7 of 15 gives 46.
	 */
	public int getSoundVolume()
	{
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int percent = (volume * 100) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return percent;
	}
	
	public int getBatteryLevel()
	{
		return mBatteryLevel;
	}
	
	public boolean getBatteryIsCharging()
	{
		return mBatteryIsCharging;
	}

	public int getCellSignalStrength()
	{
		return mCellSignalStrength;
	}
	
	public String getSimOperatorName()
	{
		return mSimOperator;
	}
	
	public String getNetworkOperatorName()
	{
		return mNetworkOperator;
	}

	public boolean isGpsSimulatorEnabled()
	{
		return gpsSimulatorEnabled;
	}
	
	/**
	 * Returns the current fix object after Touch and installs a copy for later updates, so the
	 * caller keeps a snapshot that callbacks no longer change. On an exception it returns an empty
	 * fix instead.
	 */
	public  LocationFixData getFixData()
	{
				LogWrap.i("Quaratec","Fix data requested");
		LocationFixData tmp;
		try {
					mFixDataLock.lock();
			mFixData.Touch(); // refresh current fix data
	        tmp = mFixData;
	        mFixData = new LocationFixData (tmp);
		} catch(Exception e) {
			LogWrap.w("Shtumann", "",e);
			tmp = new LocationFixData ();
        } finally {
					mFixDataLock.unlock();
        }
		return tmp;
	}

	private void onGpsSubsystemStarted() {
		LogWrap.i("Quaratec","Gps status updated: `Gps subsystem has started`.");
	}

	private void onGpsSubsystemStopped() {
		LogWrap.i("Quaratec","Gps status updated: `Gps subsystem has stopped`.");
	}

	public String getIMEI() {
		return SystemConfig.getIMEI();
	}
	
	/**
	 * Takes the oldest queued message out of the queue and serializes it into the stream; does
	 * nothing when the queue is empty.
	 */
	public void peekMessage(NativeTransferStream stream)
	{
		NativeSerializedMessage message = getLastMessage();
		if (message != null){
			message.Serialize(stream);
		}
	}
	
	public boolean isFirstRun()	{
		return mFirstStart;
	}

	/**
	 * Stores the optimal framebuffer size. A fatal result, or a bad one on first start, opens
	 * BadScreenResolution and returns false.
	 */
	private boolean initDisplayMetrics()
	{
		ResolutionSupport res = new ResolutionSupport(SystemConfig.getWidth(), SystemConfig.getHeight());
		mFramebufferWidth = res.optimalWidth();
		mFramebufferHeight = res.optimalHeight();
		if ( res.fatal() || ( res.bad() && mFirstStart ) ){
			Intent intent = new Intent(this, BadScreenResolution.class);
			startActivityForResult(intent, BAD_SCREEN_QUERY);
			return false;
		}else 
			return true;
	}

	/**
	 * A missing template is ignored, and the generated file is written with missing values filled
	 * from the framebuffer size; other errors are only printed.
	 */
	private void generateConfigurationFiles() {
		try {
			NavSettingsConfig cfg = new NavSettingsConfig();
			try{ cfg.readConfigTemplate(); }catch (IOException ignored){}
			cfg.generateMissing( mFramebufferWidth,mFramebufferHeight )
			.writeConfigApplication();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private native void nativeInit();
	private native void nativeFree();

	// Resource files are located in the "quaratec" directory on external storage
	private File getResourcesDir()
	{
		File sdcard = Environment.getExternalStorageDirectory();
		return new File(sdcard, "quaratec");
	}
	
	/**
	 * Stored in the "license" preferences and committed synchronously, so verifyBndLicense reads
	 * the new value straight away.
	 */
	public void writeSettingsInt(String name,int val){
		SharedPreferences prefs = getSharedPreferences("license", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(name,val);
		editor.commit();
	}
	
	public int readSettingsInt(String name,int defaultVal){
		SharedPreferences prefs = getSharedPreferences("license",Activity.MODE_PRIVATE);
		return prefs != null ? prefs.getInt(name,defaultVal) : defaultVal;
	}
	
	
	/**
	 * Synchronized with globalNCinitComplete, so an event is either sent at once or buffered, and
	 * never lost between the flag check and the drain.
	 */
	private synchronized void addMessage (NativeSerializedMessage msg,int sdlevent) {
		messages.offer(msg);
		if( globalncInitComplete ){
			mView.sendEvent(sdlevent);
		}else{
			sdlevents.offer(Integer.valueOf(sdlevent));
		}
	}
	
	/**
	 * FIFO poll: returns the oldest message, or null when none is queued.
	 */
	private synchronized NativeSerializedMessage getLastMessage() {
		NativeSerializedMessage msg = null;
		try{
			msg = messages.poll();
		}catch (Exception e){}
		return msg;
	}
	
	/**
	 * Called only from the synchronized globalNCinitComplete, so it drains under the same monitor
	 * that addMessage uses.
	 */
	private void pollSdlEvents(){
		while (!sdlevents.isEmpty()){
			Integer event = sdlevents.poll();
			if (event != null){
				mView.sendEvent(event.intValue());
			}
		}
	}

	public synchronized void globalNCinitComplete(){
		LogWrap.i(TAG,"globalNCinitCompelete");
		// The flag is set before draining, so events added afterwards go straight to the view.
		globalncInitComplete = true;
        pollSdlEvents();
	}
	
	/**
	 * Posts to mHandler, which was created on the main thread in onCreate, so the toast can be
	 * requested from any thread.
	 */
	private void showToast(final String text) {
		mHandler.post(new Runnable() { public void run() {
			Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
			toast.show(); } });
	}

	private void showToast(int id) {
		showToast(getString(id));
	}

	private void showExitToast() { showToast(R.string.confirm_exit); }

	/**
	 * On connect, stores the binder as DataProxy and, if checkForUpdates found jobs, queues them
	 * and opens DownloadStatusActivity; its result decides whether navigation starts.
	 */
	private ServiceConnection connection = new ServiceConnection()
	{
	    public void onServiceConnected(ComponentName className, IBinder service)
	    {
	        data = ((DataProxy) service);
	        if (updateList != null){
	        	data.addJobs(updateList);
	        	Intent intent = new Intent(MainActivity.this,DownloadStatusActivity.class);
	        	startActivityForResult(intent, DOWNLOAD_STATUS_ACTIVITY);
	        }
	    }

	    public void onServiceDisconnected(ComponentName className)
	    {
	        data = null;
	    }
	};
}
