/*
 * Holds process-wide device and app facts in static fields. OS, OS version and model come from
 * Build at class load, and the rest are filled by initContextParams from resources, the window
 * manager, the telephony service and the application flags. Until that call runs, app version,
 * resolution, map type and device id read as null and the sizes as 0. getExternalMedia checks the
 * external storage state and returns a named directory under its root, creating it if needed.
 */
package com.quaratec.nav.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.quaratec.license.R;

import java.io.File;
import java.io.IOException;

public class SystemConfig {
	
	private static final String m_os = "Android";
	/**
	 * Build.VERSION.SDK is the API level as a string.
	 */
	private static final String m_os_ver = android.os.Build.VERSION.SDK;
	private static String m_app_ver = null;
	private static String m_screen = null;
	/**
	 * Spaces become underscores so the model fits inside the space-separated text built in
	 * ShNetQuery.
	 */
	private static String m_deviice = android.os.Build.MODEL.replaceAll(" ", "_");
	private static String m_map_type = null;
	private static int m_width = 0;
	private static int m_height = 0;
	private static int m_app_ver_int =0;
	private static boolean m_app_debuggable =false;
	
	public static String getOs() { return m_os; }
	public static String getOsVer() { return m_os_ver; }
	public static String getAppVer() { return m_app_ver; }
	public static String getModel() { return m_deviice; }
	public static String getResolution() { return m_screen; }
	public static String getMapType() { return m_map_type; }
	public static int getWidth() { return m_width; }
	public static int getHeight() { return m_height; }
	public static String getApplication() { return m_application; }
	public static String getLicenseName() { return m_license_name; }
	public static int getAppVerInt() { return m_app_ver_int; }
	public static boolean isAppDebuggable() { return m_app_debuggable; }
	
	private static String m_device_id;
	
	public static String getIMEI()
	{
		return m_device_id;
	}
		
/**
 * Must run with a Context before the getters give real values. Each call overwrites every field,
 * and synchronization keeps two calls from interleaving.
 */
public static synchronized void initContextParams(Context ctx) {
		
		m_app_ver_int = ctx.getResources().getInteger( R.integer.app_ver );
					
		m_app_ver = "" + m_app_ver_int;
		m_map_type = ctx.getResources().getString( R.string.app_mod );
		
		
		
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// The longer side is stored as width whatever the orientation: a 480x800 portrait display
		// gives m_width 800, m_height 480 and m_screen "800x480".
		m_width = Math.max(disp.getHeight(), disp.getWidth());
		m_height = Math.min(disp.getHeight(), disp.getWidth());
		m_screen = m_width + "x" + m_height;
		
		TelephonyManager telephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE); 
		// The value from TelephonyManager is stored as returned and is exposed through getIMEI.
		m_device_id = telephonyMgr.getDeviceId(); 
			
		// True only when FLAG_DEBUGGABLE is set in the application flags.
		m_app_debuggable = 
			   (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) ==
		           ApplicationInfo.FLAG_DEBUGGABLE;
			   
		
	}
	
	/**
	 * Checked exception thrown by getExternalMedia when external storage is read-only or not
	 * mounted.
	 */
	public static class StorageCardNotFound extends Exception {
		private static final long serialVersionUID = 1L;

		public StorageCardNotFound() { super(); }
		public StorageCardNotFound(String detailMessage) { super(detailMessage); }
	}
	
	/**
	 * Read-only storage gets its own message, and any state other than mounted counts as absent. A
	 * directory that already exists is returned as is, and IOException is thrown if it cannot be
	 * created.
	 */
	public static File getExternalMedia(String dirname) throws StorageCardNotFound, IOException{
		final String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		    throw new StorageCardNotFound("External media is in read-only mode");
		else if  (!Environment.MEDIA_MOUNTED.equals(state))
		    throw new StorageCardNotFound("No external media present");

		final File root = Environment.getExternalStorageDirectory();
		if (root == null) throw new StorageCardNotFound("No external media present");

		final File dir = new File(root, dirname);
		if (!dir.exists() && !dir.mkdirs())
			throw new IOException("Can't create dir: " + dir.getAbsolutePath());
		
		return dir;
	}
	
	/**
	 * Uses the fixed application directory name as the subdirectory.
	 */
	public static File getExternalMedia() throws StorageCardNotFound, IOException{
	    return getExternalMedia(m_application);
	}
	
	private static final String m_application = "Quaratec";
	private static final String m_license_name = "syterix.lic";
	public static final String the_public_key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo+Io0EUYPjJd1xxU1qfLv0fSgNH0HGCoWpnytXwR3evOxmuzsLsoYirqmY9ddxJaX2FOzwLiq1Em91X4956Cn4NCajkONrqF/wledRuST6JeKCWkxtZ/wfRkopp3UocgTP9PjCYK6Pc1PdNiNi2wb3E0f7xg6qihtFq1X8EDK16Q7bKZPioW8BOC+k28Wd2tlHha9k+hnl4f9gozLTArSN810MMPBgKCtuIS8BaTFO3KOZp5SLXWq4xx6TJa+Gy3HuPK1ZxkP7Arz6CW55DDnUR1X7Fk8xYcIVYSBaUaiYsRbKOJNygWmbXSpfmQBc0boTbPgBDNEVoyRIS8HUUT3QIDAQAB";
}
