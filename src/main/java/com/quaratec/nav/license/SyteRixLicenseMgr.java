/*
 * Wraps a native licensing library behind static methods. A static block loads the native
 * libraries when the class is first used. initialize must run before any other public method,
 * since each of them calls checkBnd, which throws RuntimeException otherwise. The native calls
 * report failure by returning a non-null message string, which the load and open methods turn into
 * LicensingException; a null reply means success.
 */
package com.quaratec.nav.license;

import android.content.Context;

import com.quaratec.nav.utils.LogWrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Works with library and license/map file
 */
public class SyteRixLicenseMgr {
	public static class LicensingException extends Exception {
		private static final long serialVersionUID = 2902948885296445571L;
		
		public LicensingException(String msg) {
			super(msg);
		}
	}
	
	private static native void initCrypto(Context ctx);
	private static native String genHSUID();
	private static native String loadLicenseFile(String filePath);
	private static native String loadLicenseData(byte[] data, int data_len);
	private static native String tryOpenSvs(String filePath);
	
	static {
		System.loadLibrary("log");
		System.loadLibrary("freetype");
		System.loadLibrary("png14");
		System.loadLibrary("sivl3-mt");
		System.loadLibrary("bnd_wrapper");
	}
	
	private static boolean g_context_initialized = false;
	private static String g_HSUID = null;
	
	/**
	 * Runs initCrypto and then genHSUID only on the first call; later calls return at once. If
	 * genHSUID replies "ERROR", a RuntimeException is raised.
	 */
	public static synchronized void initialize(Context ctx) {
		if (!g_context_initialized) {
			g_context_initialized = true;
			
			initCrypto(ctx);
			g_HSUID = genHSUID();
			if (g_HSUID.equals("ERROR"))
			{
				throw new RuntimeException("Can't generate HSUID");
			}
		}
	}
	
	private static void checkBnd() {
		if (!g_context_initialized) {
			throw new RuntimeException("SyteRix library is not initialized"); 
		}
	}

	public static String getHSUID() {
		checkBnd();
		return g_HSUID;
	}
	
	public static synchronized void loadLicense(File file) throws LicensingException {
		checkBnd();
		String resp = loadLicenseFile(file.getAbsolutePath());
		if (resp != null) {
			throw new LicensingException("Can't load license: " + resp);
		}
	}
	
	/**
	 * Makes a single read call into a 256-byte buffer, so only the bytes that call returns, at
	 * most 256, reach loadLicenseData along with the count read.
	 */
	public static synchronized void loadLicense(FileInputStream input_file) throws LicensingException {
		checkBnd();
		byte[] buffer = new byte[256];
		int readed = 0;
		try {
			readed = input_file.read(buffer);
		} catch (IOException e) {
			LogWrap.w("LIC", "Can't load license", e);
			e.printStackTrace();
			throw new LicensingException("Can't load license: IO error " + e.getMessage());
		}
		String resp = loadLicenseData(buffer, readed);
		if (resp != null) {
			throw new LicensingException("Can't load license: " + resp);
		}
		
	}

	public static synchronized void tryOpenSvs(File svsFile) throws LicensingException {
		checkBnd();
		String resp = tryOpenSvs(svsFile.getAbsolutePath());
		if (resp != null) {
			throw new LicensingException("Can't open SVS: " + resp);
		}
	}
}
